/*
 * Calls the timer's handlers directly rather than waiting on a timer thread, using a ReaderManager
 * of its own. Constructing ReaderDevice plugs the jack and sets the audio source, so any send
 * these handlers make has both.
 */
package device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A timer's first run is its tick and each later run an expiry; pause holds results back. */
@RunWith(RobolectricTestRunner.class)
public class TimeoutManagerTest {
	private final Received received = new Received();
	private ReaderManager manager = null;

	@Before
	public void setUp() {
		new ReaderDevice(RuntimeEnvironment.getApplication());
		manager = new ReaderManager(new CardReader(received, RuntimeEnvironment.getApplication()), received,
				RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		manager.timeoutManager.cancelTimer();
		manager.stop();
		manager.endCommand(true);
		// Command state is static, so each test's command id, readiness and reader type are
		// cleared here.
		manager.resetConnection(true);
	}

	@Test
	public void detectionTickResendsThenExpirySwitchesToTheAcknowledgementQuery() {
		CommandController.ready = false;
		CommandController.pending = false;
		CommandController.commandId = 1;
		TimeoutTask task = new TimeoutTask(manager.timeoutManager);
		// TimeoutTask treats this first run as the tick while the manager's state is 0 and sets
		// state to 1, so the second run is an expiry.
		task.run();
		assertEquals(1, CommandController.commandId);
		task.run();
		assertTrue(CommandController.pending);
		assertEquals(2, CommandController.commandId);
		// Command 2 with required type 2 is what connect(true) sends.
		assertEquals(2, CommandController.requireType);
	}

	@Test
	public void pausedTimeoutReachesNoListener() throws Exception {
		manager.timeoutManager.pause();
		CommandController.commandId = 24;
		TimeoutManager.handleTick(manager.timeoutManager);
		assertNull(received.next(0));
		manager.timeoutManager.resume();
		CommandController.commandId = 24;
		TimeoutManager.handleTick(manager.timeoutManager);
		// After resume the same tick reaches the listener as a zero result under id 102.
		assertEquals("102:00", received.next(0));
	}
}
