/*
 * Runs each job end to end through ReaderWrapper, with ReaderDevice answering on the audio link
 * and Received queueing each listener call as a string. Each test sets ReaderDevice's replies
 * before the call that writes the command, then waits on Received.next with a bound in seconds.
 * CommandController's fields are static, so they outlive a single test.
 */
package device.reader;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test a job, through ReaderWrapper as an app uses it, with the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderWrapperTest {
	private static final byte[] CARD = "\0%B4111^CARD/HOLDER^2812?\r".getBytes(US_ASCII);
	/**
	 * The listener gets the card under id 0 without its leading zero byte, so the expected string
	 * is built from the text after "\0".
	 */
	private static final String DELIVERED = "0:" + HexUtil.toHex("%B4111^CARD/HOLDER^2812?\r".getBytes(US_ASCII));

	private final Received received = new Received();
	private ReaderDevice device = null;
	private ReaderWrapper reader = null;

	@Before
	public void plugIn() {
		Context context = RuntimeEnvironment.getApplication();
		device = new ReaderDevice(context);
		reader = new ReaderWrapper(received, context);
	}

	@After
	public void unplug() {
		reader.release();
	}

	private void awaitReady(int seconds) throws InterruptedException {
		// With 2 seconds this polls up to 20 times at 100 ms, stopping as soon as the reader is
		// ready.
		for (int i = 0; i < seconds * 10 && !reader.isReady(); i++) Thread.sleep(100);
		assertTrue(reader.isReady());
		// isReady turns true a few steps before the reply's handling cancels the detection timer.
		Thread.sleep(100);
	}

	private void connect() throws InterruptedException {
		// "IDT" in the identity reply gives reader type 2, as ResultHandlerTest also checks.
		device.answer("01", "IDT SPP reader".getBytes(US_ASCII));
		reader.begin();
		awaitReady(2);
	}

	@Test
	public void connectMakesTheReaderReadyWithItsType() throws Exception {
		connect();
		assertTrue(reader.isConnected());
		assertEquals(2, CommandController.readerType);
	}

	@Test
	public void connectTimesOutWhenNothingAnswers() throws Exception {
		reader.begin();
		// Up to 30 seconds, to cover both detection queries going unanswered.
		assertEquals("timeout", received.next(30));
		assertFalse(reader.isReady());
	}

	@Test
	public void autoSwipeStaysArmedUntilNoCardComes() throws Exception {
		// Before detection the reader is not ready, so enable refuses.
		assertFalse(reader.enable(true));
		connect();
		assertTrue(reader.enable(true));
		device.swipe(CARD);
		assertEquals(DELIVERED, received.next(2));
		device.swipe(CARD);
		assertEquals(DELIVERED, received.next(2));
		// No third card comes, so the swipe timer restarted by the second card runs out within 6
		// seconds.
		assertEquals("timeout", received.next(6));
	}

	@Test
	public void swipeDeliversNothingForAPowerUpBanner() throws Exception {
		connect();
		assertTrue(reader.enable(false));
		device.swipe("\0IDT 2.0\r".getBytes(US_ASCII));
		assertEquals("timeout", received.next(6));
	}

	@Test
	public void probeDeliversACard() throws Exception {
		connect();
		assertTrue(reader.probe(5));
		device.swipe(CARD);
		assertEquals(DELIVERED, received.next(2));
	}

	@Test
	public void probeWithoutACardTimesOutAfterItsSeconds() throws Exception {
		connect();
		assertTrue(reader.probe(1));
		assertEquals("timeout", received.next(3));
	}

	@Test
	public void commandDeliversTheFramedReply() throws Exception {
		connect();
		byte[] reply = {6, 2, 'O', 'K', 3, 0x0d};
		// Both replies are queued on the write of 01 02; only the second, whole, is expected under
		// id 102.
		device.answer("0102", new byte[] {6}, reply);
		reader.sendCommand("0102");
		assertEquals("102:" + HexUtil.toHex(reply), received.next(2));
	}

	@Test
	public void commandWithoutAnswerEndsWithZero() throws Exception {
		connect();
		reader.sendCommand("0a0b");
		assertEquals("102:00", received.next(6));
		// The zero result reaches the listener just before the command ends.
		Thread.sleep(100);
		// enable succeeds only when idle, so this shows the command id is back to 0.
		assertTrue(reader.enable(false));
	}

	@Test
	public void autoConfigurationFollowsTheAcknowledgement() throws Exception {
		// Command 1 stays unanswered, so detection moves on to the acknowledgement query, and this
		// reply leads to auto configuration with command 9.
		device.answer("02", new byte[] {6});
		device.answer("09", "IDT MSR3 reader".getBytes(US_ASCII));
		reader.begin();
		awaitReady(12);
		// "IDT MSR3 reader" has "MSR3" at index 4, above 0, so the type becomes 4; the
		// configuration reply reaches no listener, as next(0) checks.
		assertEquals(4, CommandController.readerType);
		assertNull(received.next(0));
	}

	@Test
	public void autoConfigurationTimesOutWhenItsQueryIsUnanswered() throws Exception {
		device.answer("02", new byte[] {6});
		reader.begin();
		// Command 9 gets no answer here, so configuration ends in a timeout and the reader stays
		// not ready.
		assertEquals("timeout", received.next(16));
		assertFalse(reader.isReady());
	}

	@Test
	public void unsolicitedCardIsDeliveredWhenWellFramed() throws Exception {
		connect();
		// This frame ends in 0x0d rather than 3 and is dropped, so next(2) sees only the
		// well-framed second one.
		device.swipe(new byte[] {4, 2, 'a', 0x0d});
		device.swipe(new byte[] {4, 2, 'a', 3});
		assertEquals("4:026103", received.next(2));
	}

	@Test
	public void resetClearsReadinessAndReleaseClosesTheLink() throws Exception {
		connect();
		assertTrue(reader.enable(false));
		reader.reset();
		assertFalse(reader.isReady());
		assertEquals(0, CommandController.commandId);
		reader.release();
		Thread.sleep(200);
		// Stopping the AudioRecord ends the ReaderInput thread's read loop, so after the 200 ms
		// wait no thread of that name remains.
		for (Thread thread : Thread.getAllStackTraces().keySet()) assertFalse(thread.getName().equals("ReaderInput"));
	}
}
