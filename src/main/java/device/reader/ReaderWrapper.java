/*
 * Wraps a CardReader built in the constructor with debug mode turned off, and forwards each call
 * to it unchanged. Every method checks the reader for null first: boolean queries then answer
 * false, and the other calls do nothing.
 */
package device.reader;

import android.content.Context;

public class ReaderWrapper {
	
	/**
	 * transient leaves the reader out of Java serialization of this wrapper.
	 */
	private transient CardReader reader = null;
	public ReaderWrapper(ReaderListener listener, Context context){
		
		if(reader == null) reader = new CardReader(listener,context);

		if(reader!=null) {
		reader.setDebugMode(false);
		}
	}
	
	public final void release(){
		if(reader != null) reader.release();	
	}
	
	public final void reset(){
		if(reader != null) reader.reset(); 
	}
	
	public final boolean isReady() {
		return reader != null ? reader.isReady() : false;
	}
	
	
	public final void begin(){
		if (reader != null) reader.begin();
	}

	public final boolean probe(int duration) {
		return reader != null ? reader.probe(duration) : false;
	}

	public final void sendCommand(String command) {
		if (reader != null) reader.sendCommand(command);
	}

	public final boolean enable(boolean auto) {
		return reader != null ? reader.enable(auto) : false;
	}
	
	public final boolean isConnected(){
		return reader != null ? reader.isConnected() : false;
	}
	
	

}
