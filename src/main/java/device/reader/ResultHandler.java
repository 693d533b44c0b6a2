/*
 * Interprets each reply from the card reader according to the command recorded in the static
 * CommandController fields, checks its framing, and passes the result on to the ReaderListener or
 * back to the CardReader. processResult switches on CommandController.commandId and calls
 * checkFormat, which switches on CommandController.requireType and can itself reset commandId and
 * requireType. On success many cases call reader.onCommandComplete and clear commandId and
 * requireType to 0, so the next reply starts fresh. A reply that arrives with no command pending
 * is tested as card data and, if it is framed, routed into the swipe path. Commands 22 and 24 need
 * several replies and keep a count and the last counted reply in fields across calls;
 * processResult returns false when a reply's format is rejected and true otherwise.
 */
package device.reader;

import java.util.Calendar;

public final class ResultHandler {

    /**
     * Counts the replies accepted for commands 22 and 24. It persists across calls, is shared by
     * both commands, and goes back to 0 only when it reaches 2.
     */
    private int replyCount =0;
    /**
     * Keeps the last counted reply, which the listener gets.
     */
    private byte[] savedData =null;
    
 
    
	private  CardReader reader =null;
	private ReaderListener listener =null;
	 /**
	  * Both fields start null, so the checks always pass and the arguments are stored as given; a
	  * null argument is not rejected.
	  */
	 public ResultHandler(CardReader reader, ReaderListener listener) {
		 
		 if(this.reader==null){
			 this.reader=reader;
			 
		 }
		 if(this.listener==null){
			 this.listener = listener;
		 }
		
	 }	         
    /**
     * @param data return data from reader
     * @param notifySuspend report reader type 0 instead of failing when the reader type reply is not recognised
     */
    public final boolean processResult(byte[] data, boolean notifySuspend)
    {
        // Holds the result id given to the listener; in the no-command path below it only flags
        // that the reply looked like card data.
        int resultID=0;
        
        byte[] omittedData;
        if(CommandController.commandId==0){
    			// with no pending command, a well framed reply is taken as card data
    			if(data.length>=2) {
    				// Bit 0x04 of the first byte picks the framing. When it is clear, the
    				// remaining bytes must end with 0x0d; when it is set, they must start with
    				// 0x02 and end with 0x03. For example {0x04, 0x02, 0x31, 0x03} passes and
    				// {0x04, 0x02, 0x31, 0x0d} does not.
    				byte startChar = (byte) (data[0] & 0x04);
    				omittedData = new byte[data.length-1];
    				System.arraycopy(data, 1, omittedData, 0, omittedData.length);
    				String orginHex = HexUtil.toHex(omittedData);
          		  if(startChar==0 && orginHex.endsWith("0d"))
          		  {
          			  resultID=1;
          		  }
          		  treatDataAsCarData:
          		  if(startChar==4 && orginHex.startsWith("02"))
          		  {
          			  if (orginHex.endsWith("03"))
          			  {
          				  resultID=1;
          			  }
          			  else
          			  {
            			  CardReader.log("**Card Data**", "***Not end with 03***");
          				  // Leaving the labelled block keeps resultID at 0, so a reply opened with
          				  // 0x02 but not closed with 0x03 is not turned into card data.
          				  break treatDataAsCarData;
          			  }
          		  }
    			}
        	  if(resultID>0)
        	  {
        		  // Setting requireType 4 and commandId 8 makes the switch below run the swipe
        		  // case, where checkFormat checks the reply again under the card-data rules.
        		  CommandController.requireType=4;
        		  CommandController.commandId=8;
        	  }
        }        
        CardReader.log("DadaManage>>>>ProcessCommandResult:","******* ID="+CommandController.commandId);

        // Replies to the swipe commands 8 and 23 are kept out of logMessage and log, so card data
        // does not go there in full.
        if (8!= CommandController.commandId && 23!= CommandController.commandId) {
        	CardReader.logMessage("DadaManage>>>>ProcessCommandResult:ID="+CommandController.commandId+",data="+ HexUtil.toHex(data));

                CardReader.log("DadaManage>>>>ProcessCommandResult:","DadaManage>>>>ProcessCommandResult:"+"ID="+CommandController.commandId+",data="+HexUtil.toHex(data));
        }

        // commandId is read once here, but checkFormat inside a case can zero it. Each case that
        // needs a result id therefore reads it before calling checkFormat.
        switch (CommandController.commandId)
        {
        
        case 1:  
            CardReader.log("DadaManage>>>>ProcessCommandResult:", ""+HexUtil.toHex(data));
            // Only a valid reply that arrives while the reader is not ready is acted on; once the
            // reader is ready, this case only logs and returns true.
            if(!CommandController.ready){
	            if(checkFormat(data)){
		            	String result = new String(data);
		            	if(result.indexOf("100")>0)
		        		{
		        			// A reply containing "100" sets reader type 1 and finishes connecting:
		        			// ready is set and the command, require type and pending flag are
		        			// cleared before reader.onReady() runs, so onReady sees the final
		        			// state.
		        			CommandController.readerType=1;
		        			CommandController.ready=true;
		        			CommandController.commandId=0;
		        			CommandController.requireType=0;
		        			CommandController.pending=false;
		        			reader.onReady();
		        		}
		        		else if(result.startsWith("IDT") || result.indexOf("SPP")>0)
		        		{		        			
		        			// The reader type is 4 if the reply mentions "MSR3" and 2 otherwise;
		        			// only type 4 goes through the status check below.
		        			if (result.indexOf("MSR3")>0) {
		        				CommandController.readerType=4;
								
							} else {
								CommandController.readerType=2;
							}
		        			
		        			if(CommandController.readerType == 4){
		        				// Bits 0x38 of the next-to-last byte are compared with
		        				// reader.getExpectedStatus(); for example, a byte of 0x2A gives
		        				// 0x28. On a mismatch handleStatusMismatch runs and the break
		        				// skips the ready steps, so the reader stays not ready.
		        				byte status = (byte) (data[data.length-2] & 0x38);
		        				if(status != reader.getExpectedStatus()){
		        					reader.handleStatusMismatch();
		        					break;
		        				}
		        			}
		        			CommandController.ready=true;
		        			CommandController.commandId=0;
		        			CommandController.requireType=0;
		        			CommandController.pending=false;
		        			reader.onReady();
		        		}
		        		else{
		        			// Neither marker matched, so the state is left unchanged and
		        			// processResult still returns true.
		        			CardReader.log("DadaManage>>>>Connected :", "****failed***");
		        		}
	            }
	            else{CardReader.log("DadaManage>>>>checkForamt:", "****failed***"); return false;}

            }
            break;
          
        case 2:

            if(!CommandController.ready){
	            if(checkFormat(data)){
		            		// Only a reply starting with 0x06 moves things on; a reply that passes
		            		// checkFormat with another first byte changes nothing and still
		            		// returns true.
		            		if(data[0]==0x06){
		            			// canSkipInit chooses between going ready at once as reader type 0
		            			// and running configuration.
		            			if(reader.canSkipInit()){
		            				CommandController.readerType=0;
		                			CommandController.ready=true;
		                			CommandController.commandId=0;
		                			CommandController.requireType=0;
		                			CommandController.confirmed=true;
		                			reader.onReady();
		            			}
		            			else{
									// With reader type 0 the type is confirmed and configuration
									// starts, with prepareConfig called before beginConfig. ready
									// is not set on this path.
									if (CommandController.readerType == 0) {
										CommandController.requireType = 0;
										CommandController.confirmed = true;
				            			CommandController.readerType=0;
		                				reader.prepareConfig();
											reader.beginConfig();
									} else {
										CommandController.ready=true;
					        			CommandController.commandId=0;
					        			CommandController.requireType=0;
					        			CommandController.pending=false;
					        			reader.onReady();
									}

		            			}
		            		}
	            }
	            else{
	            	return false;
	            }
	            
            }
            
            break;

        case 3:
        case 4:
        case 6:
        case 7:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 26:
        {
        	// Each command id maps to the result id given to the listener; 26 maps to 6, the id
        	// that deliverResult gives it when the reader is not ready.
        	if(3 == CommandController.commandId){ resultID = 1; }
        	if(4 == CommandController.commandId){ resultID = 2; }
        	if(6 == CommandController.commandId){ resultID = 3; }
        	if(7 == CommandController.commandId){ resultID = 4; }
        	if(14 == CommandController.commandId){ resultID = 8; }
        	if(15 == CommandController.commandId){ resultID = 9; }
        	if(16 == CommandController.commandId){ resultID = 10; }
        	if(17 == CommandController.commandId){ resultID = 11; }
        	if(18 == CommandController.commandId){ resultID = 12; }
        	if(19 == CommandController.commandId){ resultID = 13; }
        	if(20 == CommandController.commandId){ resultID = 14; }
        	if(21 == CommandController.commandId){ resultID = 15; }
        	if(12 == CommandController.commandId){ resultID = 6; }
        	if(26 == CommandController.commandId){ resultID = 6; }
        	// When the reader is ready, a reply is delivered only if it passes checkFormat;
        	// otherwise false is returned and the command stays pending.
        	if(CommandController.ready)
        	{
        		if(checkFormat(data))
        		{
        			listener.onReceive(resultID, data);
        			CardReader.log("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
        			reader.onCommandComplete();
        			CardReader.log("DadaManage>>>>cmdUnknown", ">>>>>> data received");
        			CommandController.commandId = 0;
        			CommandController.requireType = 0;
        			break;
        		}
        		return false;
        	}
        	// While the reader is not ready, nothing goes to the listener. Commands 26 and 7 are
        	// handed back through reader.deliverResult with ids 6 and 4, after commandId and
        	// requireType are cleared so that the call sees no command pending; other ids are only
        	// completed and cleared.
        	if(26 == CommandController.commandId)
        	{
        		CardReader.log("DataManage>>>>", ">>>>>> ReceiveCommandReturn");
        		reader.onCommandComplete();
        		CardReader.log("DataManage>>>>cmdUnknown", ">>>>>> data received");
        		CommandController.commandId = 0;
        		CommandController.requireType = 0;
        		reader.deliverResult(6, data);
        		break;
        	}
        	if(7 == CommandController.commandId)
        	{
        		CardReader.log("DataManage>>>>", ">>>>>> ReceiveCommandReturn");
        		reader.onCommandComplete();
        		CardReader.log("DataManage>>>>cmdUnknown", ">>>>>> data received");
        		CommandController.commandId = 0;
        		CommandController.requireType = 0;
        		reader.deliverResult(4, data);
        		break;
        	}
        	int lastCommandId = CommandController.commandId;
        	CardReader.log("DataManage>>>>", ">>>>>> ReceiveCommandReturn");
        	reader.onCommandComplete();
        	CardReader.log("DataManage>>>>cmdUnknown", ">>>>>> data received");
        	CommandController.commandId = 0;
        	CommandController.requireType = 0;
        	if(26 == lastCommandId)
        	{
        		reader.deliverResult(6, data);
        	}
        	break;
        }

        case 8:{   
        	// Swipe data is used only when the reader is ready and the reply is framed per
        	// checkFormat. The first byte goes to the listener as the result id and the rest as
        	// data: {0x04, 0x02, 0x31, 0x03} gives id 4 with {0x02, 0x31, 0x03}. Because a byte
        	// widens with its sign, a first byte of 0x80 or more arrives as a negative id.
        	// commandId is not cleared here.
        	if(CommandController.ready)
        	{
	            if(checkFormat(data))
	            { 
        	        Calendar beginTime = Calendar.getInstance();
        	        beginTime.getTime();
        	        
        		    byte omittedType= data[0];
      		  		omittedData = new byte[data.length-1];
       		  		
      		  		System.arraycopy(data, 1, omittedData, 0, omittedData.length);
      		  		
              			reader.onCardRead();
	            		listener.onReceive(omittedType, omittedData);
	            }
	        
	            else{return false;}
        	}
        }    
        break;
          

        case 23:{
            // Splits the reply the same way as case 8 but without the ready check, so test swipe
            // data is handled whether or not the reader is ready.
            if(checkFormat(data)){
            	byte omittedType = data[0];
            	omittedData = new byte[data.length-1];
            	System.arraycopy(data, 1, omittedData, 0, omittedData.length);
        			reader.onCardRead();
        			listener.onReceive(omittedType, omittedData);
            }
        
            else{return false;}
        }
        break;

        case 13:  
        	 // The id is read before checkFormat, which can zero commandId. Unlike the block
        	 // above, command 13 is delivered whether or not the reader is ready.
        	 if(13== CommandController.commandId){
	    	        resultID = 7;
	    	 }
    		if(checkFormat(data)){
    			
                listener.onReceive(resultID, data);

    			CardReader.log("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
	            reader.onCommandComplete();
	            CardReader.log("DadaManage>>>>cmdUnknown", ">>>>>> data received");

	            CommandController.commandId = 0;
	            CommandController.requireType = 0;
    		}
            else{return false;}
        	break;
        	
        case 9:
            {

            	// Command 9 skips checkFormat: the reply text must start with "IDT" or contain
            	// "SPP" past its first character. It is then returned through deliverResult with
            	// id 3 instead of going to the listener.
            	String result = new String(data);
            	if(!result.startsWith("IDT") && result.indexOf("SPP")<=0){
            		      return false;
            	}
    			CardReader.log("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
	            CardReader.log("DadaManage>>>>cmdUnknown", ">>>>>> data received");
	            CommandController.commandId = 0;
	            CommandController.requireType = 0;
                reader.deliverResult(3, data);
            }
            break;
        	  
     case 25:   
    	 // Handles the reader-type query: the listener gets id 17 with a one-byte payload holding
    	 // the new reader type. "100" is tested first, so a reply containing it yields {1}; a
    	 // reply with an accepted marker and "MSR3" yields {4}.
    	 String strUniMag =new String(data);

    	if(strUniMag.indexOf("100")>0)
        {
            CommandController.readerType=1;
            CardReader.log("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
            reader.onCommandComplete();
            CardReader.log("DadaManage>>>>cmdUnknown", ">>>>>> data received");
            CommandController.commandId=0;
            CommandController.requireType=0;
            byte[] readerTypeData = new byte[1];
            readerTypeData[0] = (byte) CommandController.readerType;
            listener.onReceive(17, readerTypeData);
            break;
        }
    	if(!strUniMag.startsWith("IDT") && strUniMag.indexOf("SPP")<=0)
    	{
    		// With notifySuspend, an unrecognised reply sends id 0 carrying the current readerType
    		// byte, leaves commandId unchanged and returns true; without it, processResult returns
    		// false.
    		if(notifySuspend)
    		{
    			byte[] readerTypeData = new byte[1];
    			readerTypeData[0] = (byte) CommandController.readerType;
    			listener.onReceive(0, readerTypeData);
    			break;
    		}
    		CardReader.log("DadaManage>>>>GetAttachedReaderType :", "****failed***");
    		return false;
    	}
    	if (strUniMag.indexOf("MSR3")>0) {
    		CommandController.readerType=4;
    	} else {
    		CommandController.readerType=2;
    	}
    	CardReader.log("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
    	reader.onCommandComplete();
    	CardReader.log("DadaManage>>>>cmdUnknown", ">>>>>> data received");
    	CommandController.commandId=0;
    	CommandController.requireType=0;
    	byte[] readerTypeData = new byte[1];
    	readerTypeData[0] = (byte) CommandController.readerType;
    	listener.onReceive(17, readerTypeData);
        
   	 break;    
        
        case 22:
        	if(22 == CommandController.commandId){
        		resultID = 16;
        	}
        	// Counting happens only while the reader is ready. A reply received while the reader
        	// is not ready is dropped, and processResult returns true; while ready, replies with
        	// any other first byte are only logged.
        	if(CommandController.ready)
        	{
		  		if(data[0]==0x06 ||data[0]==0x15)
		  				{
		  			savedData = data;
		  			replyCount++;
		  				}

		  		CardReader.log("DadaManage>>>>ProcessCommandResult:","******* ID="+ CommandController.commandId+",data="+HexUtil.toHex(data));

		     // The command finishes on the second counted reply, and the listener gets that one.
		     if(replyCount>=2)
		     {
 			 replyCount = 0;
	  			listener.onReceive(resultID, savedData);
	  			
			    CardReader.log("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
		          reader.onCommandComplete();
		          CardReader.log("DadaManage>>>>cmdUnknown", ">>>>>> data received");

		          CommandController.commandId = 0;
		          CommandController.requireType = 0;
		     }
        	}
        	break;
        	
        case 30:
    			CardReader.log("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
    			CardReader.log("DadaManage>>>>cmdUnknown", ">>>>>> data received");
    			CommandController.commandId = 0;
    			CommandController.requireType = 0;
    			// The reply is returned through deliverResult with id 5, with no format check and
    			// no onCommandComplete call.
    			reader.deliverResult(5, data);
        		break;
        
        case 24:
        	if(24 == CommandController.commandId){
        		resultID = 102;
        	}
        	// Has no ready check. A one-byte 0x06 or 0x15 reply counts, and so does a longer reply
        	// framed 0x06, 0x02, then payload, 0x03 and one last byte. For {0x06, 0x02, 0x41,
        	// 0x42, 0x03, 0x10} the logged payload is {0x41, 0x42}, because data.length-4 drops
        	// two leading and two trailing bytes.
        	if(data.length==1)
        	{
	          		if(data[0]==0x06 || data[0]==0x15)
	          		{
	          			CardReader.logMessage("TestCommand: result = "+HexUtil.toHex(data));
	          			savedData = data;
			  			replyCount++;
	          		}

        	}
        	else if(data.length>1)
        	 {
        		if(data[0]==0x06 && data[1]==0x02 && data[data.length-2]==0x03)
        		{
        			try {
        				byte[] result = new byte[data.length-4];
        				System.arraycopy(data, 2, result, 0, data.length-4);
        				CardReader.logMessage("TestCommand: String Result = " + new String(result));
        				CardReader.logMessage("TestCommand: Hex Result = " + HexUtil.toHex(result));
					} catch (Exception e) {
					}
        			savedData = data;
    			  	replyCount++;
        		}
        	 }



		  		CardReader.log("DadaManage>>>>ProcessCommandResult:","******* ID="+ CommandController.commandId+",data="+HexUtil.toHex(data));

		     // As with command 22, the second counted reply completes the command. The listener
		     // gets id 102 with the whole saved reply, framing included.
		     if(replyCount>=2)
		     {
	  			 replyCount = 0;

                 listener.onReceive(resultID, savedData);

	  			 
	  			 CardReader.log("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
		          reader.onCommandComplete();
		          CardReader.log("DadaManage>>>>cmdUnknown", ">>>>>> data received");
		          CardReader.logMessage("TestCommand succeeded.");

		          CommandController.commandId = 0;
		          CommandController.requireType = 0;
		     }
        	 break;

        // Ids with no case, including 0 when the reply was not card data, ignore the reply and
        // return true.
        default:
        	break;
        }
        return true;
    }
    
    /**
     * Checks a reply against CommandController.requireType and returns true only for a recognised
     * frame. Types 1 and 6 also change command state, and any other type returns false.
     */
    private boolean checkFormat(byte[] data)
    {
        CardReader.log("DadaManage>>>>>>>>checkFormat", ":commandRequireType="+ CommandController.requireType);
    	
        switch (CommandController.requireType)
        {
       
			        case 1:
			            if (data.length >= 2 && data[data.length-1] == 0x0d)
			            {
			                // A 0x0d-terminated reply of two or more bytes ends the command here
			                // and moves requireType to 6. The timeout handlers skip their
			                // onTimeout call while requireType is 6.
			                CommandController.commandId = 0;
			                CommandController.requireType = 6;
			                return true;
			            }
			            else
			            {
			                return false;
			            }
       
			            
			            
			        case 2:
        		   		   
    	            		// Types 2 and 3 accept the same replies: any whose first byte is 0x06
    	            		// or 0x15.
    	            		if( data[0]==0x06 || data[0]==0x15)
    	            		{
    	            			  return true;
    	            		}
    	            		else
    	     	               {
    	     	                   return false;
    	     	               }
    	            		  
			        case 3:

    	            		if( data[0]==0x06 || data[0]==0x15)
    	            		{
    	            			  return true;
    	            		}
    	            		else
    	     	               {
    	     	                   return false;
    	     	               }
			            
			        case 4:
			            	
				            	if(data.length<2)
				                {
				                    return false;
				                }
			            		byte[] omittedData ;
				                byte startChar = (byte) (data[0] & 0x04);
				                omittedData = new byte[data.length-1];
				                System.arraycopy(data, 1, omittedData, 0, omittedData.length);
				                
				                String orginHex = HexUtil.toHex(omittedData);
			    			
				               String omittedString = new String(omittedData);
				               // Replies shorter than 15 characters that begin with "IDT", or
				               // contain "TSPPMSR" at index 0 to 2, are rejected as power-up text
				               // rather than card data.
				               int powerUpIndex = omittedString.indexOf("TSPPMSR");
					  		  if(((powerUpIndex>=0 && powerUpIndex<=2) || omittedString.startsWith("IDT")) && omittedString.length()<15)
					  		  {
				                CardReader.log("**Card Data**", "***Ignore the power up string***");
				                return false;
					  		  }
					            
					  		  // Uses the same framing rule as the no-command path in
					  		  // processResult, checked on the bytes after the first. Bit 0x04
					  		  // clear needs a trailing 0x0d; bit 0x04 set needs a leading 0x02 and
					  		  // a trailing 0x03.
					  		  if(startChar==0)
					  		  {
					  			  if(orginHex.endsWith("0d"))
					  			  {
					  				  return true;
					  			  }
					  			  CardReader.logMessage("DadaManage>>checkForamt>> Data Not ends with 0d");
					  			  CardReader.log("**Card Data**", "***Not end with 0d***");
					  		  }
					  		  
				                 if(startChar==4)
				                {
				                    if (orginHex.startsWith("02") && orginHex.endsWith("03"))
				                    {
				                    	return true;
				                    }
				                    CardReader.logMessage("DadaManage>>>> Data Not ends with 03");
				                    CardReader.log("**Card Data**", "***Not end with 03***");
				                }
				                
				                return false;
			              
			        case 5:
			            String str = new String(data);
			            // Type 5 accepts text of at least two characters that contains "100" or
			            // "SPP", or starts with "IDT".
			            if(str.length()<2 || (!str.contains("100") && !str.startsWith("IDT") && !str.contains("SPP") ))
			            {
			            	return false;
			            }
							                 
				                return true;

			        case 6:
			        	// Type 6 clears commandId but reports failure, so a reply checked in this
			        	// state is rejected.
			        	CommandController.commandId = 0;
			        	break;
				                
		        default:
		            break;
        }
        return false;
    }
}
