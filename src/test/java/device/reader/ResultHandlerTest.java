/*
 * Feeds replies straight to a ResultHandler with the command state set by hand, then reads
 * Received with next(0), which returns only what is already queued; so each assertion relies on
 * the result being delivered on the calling thread.
 */
package device.reader;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The rules that replies are routed by: card framings and their logging, reader types, command 24's count, command 26's id. */
@RunWith(RobolectricTestRunner.class)
public class ResultHandlerTest {
	private final Received received = new Received();
	private CardReader reader = null;
	private ResultHandler handler = null;

	@Before
	public void setUp() {
		reader = new CardReader(received, RuntimeEnvironment.getApplication());
		handler = new ResultHandler(reader, received);
		// Readiness is set here rather than by detection; the field is static.
		CommandController.ready = true;
	}

	@After
	public void tearDown() {
		reader.release();
	}

	private String swipe(byte... data) throws InterruptedException {
		// The same command state that enable(false) sends, set anew on each call.
		CommandController.commandId = 8;
		CommandController.requireType = 4;
		handler.processResult(data, false);
		return received.next(0);
	}

	private void identify(byte[] data) {
		// Clearing readiness and type first lets each assertion see only the effect of this one
		// reply.
		CommandController.ready = false;
		CommandController.readerType = 0;
		CommandController.commandId = 1;
		CommandController.requireType = 5;
		handler.processResult(data, false);
	}

	@Test
	public void cardFramings() throws Exception {
		// Id 0 frames must end in 0x0d; id 4 frames need 2 after the id and 3 at the end; the
		// leading id byte is dropped from what is delivered, and banner text is not delivered.
		assertEquals("0:610d", swipe(new byte[] {0, 'a', 0x0d}));
		assertEquals("4:026103", swipe(new byte[] {4, 2, 'a', 3}));
		assertNull(swipe(new byte[] {0, 'a', 'b'}));
		assertNull(swipe(new byte[] {4, 2, 'a', 0x0d}));
		assertNull(swipe(new byte[] {4, 'a', 3}));
		assertNull(swipe("\0TSPPMSR 1.0\r".getBytes(US_ASCII)));
	}

	@Test
	public void cardDataStaysOutOfTheLog() throws Exception {
		reader.setDebugMode(true);
		swipe(new byte[] {0, 'a', 'b', 'c', 0x0d});
		swipe(new byte[] {0, 'a', 'b', 'c'});
		swipe(new byte[] {4, 2, 'a', 'b', 'c', 0x0d});
		reader.setDebugMode(false);
		// "616263" is the hex of "abc", so no log line may carry the card bytes, whether the frame
		// was accepted or not; debug mode is static, so it is switched off again above.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("616263"));
	}

	@Test
	public void readerTypesFromTheIdentityReply() {
		identify("V100".getBytes(US_ASCII));
		assertTrue(CommandController.ready);
		assertEquals(1, CommandController.readerType);
		identify("100 reader".getBytes(US_ASCII));
		assertFalse(CommandController.ready);
		identify("IDT reader".getBytes(US_ASCII));
		assertEquals(2, CommandController.readerType);
		// The byte after "MSR3" decides readiness: 0x07 makes the reader ready as type 4, while
		// 0x08 below leaves it not ready.
		identify(new byte[] {'I', 'D', 'T', 'M', 'S', 'R', '3', 0x07, 0x0d});
		assertTrue(CommandController.ready);
		assertEquals(4, CommandController.readerType);
		identify(new byte[] {'I', 'D', 'T', 'M', 'S', 'R', '3', 0x08, 0x0d});
		assertFalse(CommandController.ready);
	}

	@Test
	public void commandReplyFollowsTheSecondCountedReply() throws Exception {
		CommandController.commandId = 24;
		handler.processResult(new byte[] {6}, false);
		handler.processResult(new byte[] {'x'}, false);
		assertNull(received.next(0));
		handler.processResult(new byte[] {6, 2, 'O', 'K', 3, 0x0d}, false);
		// The delivered reply keeps its leading 6, and delivering it ends the command.
		assertEquals("102:06024f4b030d", received.next(0));
		assertEquals(0, CommandController.commandId);
	}

	@Test
	public void replyToCommand26ComesUnderId6() throws Exception {
		CommandController.commandId = 26;
		CommandController.requireType = 2;
		handler.processResult(new byte[] {6}, false);
		assertEquals("6:06", received.next(0));
	}
}
