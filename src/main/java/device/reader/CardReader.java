package device.reader;

import android.content.Context;
import android.util.Log;

/**
 * Runs the reader's jobs for ReaderWrapper: detection and auto configuration, swipe, test swipe
 * and command, and passes their results on to the listener.
 */
public class CardReader {
	private static final String TAG = "CardReader";
	/**
	 * Static, so setDebugMode on any instance turns debug logging on or off for every instance.
	 */
	private static volatile boolean debugMode = false;

	private ReaderListener listener = null;
	private ReaderManager manager = null;
	private volatile boolean autoSwipe = false;
	private volatile boolean autoConfiguring = false;
	private volatile boolean configured = false;
	/** The status bits that a type 4 reader must report in its identity reply. */
	private int expectedStatus = 0;

	public CardReader(ReaderListener listener, Context context) {
		this.listener = listener;
		this.manager = new ReaderManager(this, listener, context);
	}

	static void log(String tag, String message) {
		// Debug lines are written only while debug mode is on; logMessage below always logs at
		// info level.
		if (debugMode) Log.d(tag, message);
	}

	static void logMessage(String message) {
		Log.i(TAG, message);
	}

	public final void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/**
	 * Starts detection: the identity query first, then the acknowledgement query when that is
	 * not answered.
	 */
	public final void begin() {
		// The running timer is cancelled before the shared state is cleared, so none of the
		// earlier state carries into the new detection.
		manager.timeoutManager.cancelTimer();
		CommandController.pending = false;
		CommandController.confirmed = false;
		// This also clears the reader type, so it must be set again by the identity or
		// configuration reply.
		manager.resetConnection(true);
		manager.finishDetection(false);
	}

	public final boolean isReady() {
		return CommandController.ready;
	}

	public final boolean isConnected() {
		return manager.isConnected();
	}

	private boolean isIdle() {
		// Ready, with no command running; commandId 0 marks that. enable and probe return false
		// otherwise, and sendCommand drops the command without notice.
		return CommandController.ready && CommandController.commandId == 0;
	}

	/**
	 * Arms a swipe; with auto it stays armed after each card until no card comes in time.
	 */
	public final boolean enable(boolean auto) {
		if (!isIdle()) return false;
		autoSwipe = auto;
		manager.timeoutManager.startTimeout(8);
		manager.send(8, 4, new byte[] {8});
		return true;
	}

	/**
	 * Arms a test swipe that ends after the given seconds.
	 */
	public final boolean probe(int seconds) {
		if (!isIdle()) return false;
		// The timer takes milliseconds, so probe(5) gives a 5000 ms test swipe.
		manager.timeoutManager.startTimeoutWithDelay(23, seconds * 1000);
		manager.send(23, 4, new byte[] {23});
		return true;
	}

	/**
	 * Sends the caller's command, given as hex; the reply reaches the listener under id 102.
	 */
	public final void sendCommand(String hex) {
		if (!isIdle()) return;
		manager.timeoutManager.startTimeout(24);
		// An odd-length string loses its last digit, and a pair that is not hex makes parseInt
		// throw.
		manager.send(24, 3, HexUtil.toBytes(hex));
	}

	public final void reset() {
		manager.timeoutManager.cancelTimer();
		manager.endCommand(true);
		manager.resetConnection(true);
	}

	public final void release() {
		// Reset first clears the command and readiness; stop then ends the recording, which ends
		// the input thread's loop.
		reset();
		manager.stop();
	}

	final void onReady() {
		autoConfiguring = false;
		manager.timeoutManager.cancelTimer();
	}

	final void onCommandComplete() {
		manager.timeoutManager.cancelTimer();
	}

	/**
	 * An armed auto swipe (command 8 with its timer running) restarts its timer; any other card
	 * ends the command.
	 */
	final void onCardRead() {
		// An auto swipe restarts only while its own timer still runs, giving a full wait for each
		// next card.
		if (autoSwipe && CommandController.commandId == 8 && manager.timeoutManager.timer != null) {
			manager.timeoutManager.startTimeout(8);
		} else {
			manager.timeoutManager.cancelTimer();
			manager.endCommand(true);
		}
	}

	final int getExpectedStatus() {
		return expectedStatus;
	}

	/**
	 * The reader stays not ready, and detection runs on to its timeout.
	 */
	final void handleStatusMismatch() {
		// Only logs; ready is left false, so detection runs on to its timeout.
		logMessage("Reader status does not match, expected " + expectedStatus);
	}

	final boolean canSkipInit() {
		// Set only after auto configuration succeeds, and nothing in this class clears it again.
		return configured;
	}

	final void prepareConfig() {
		autoConfiguring = true;
	}

	final void beginConfig() {
		manager.timeoutManager.startTimeout(9);
		manager.send(9, 5, new byte[] {9});
	}

	final boolean isAutoConfiguring() {
		return autoConfiguring;
	}

	/**
	 * While configuring, the reply to the configuration query (id 3) sets the reader type and
	 * makes the reader ready; any other result goes to the listener.
	 */
	final void deliverResult(int id, byte[] data) {
		if (autoConfiguring && id == 3) {
			// indexOf must be above 0, so "IDT MSR3 reader" gives 4, but a reply that starts with
			// "MSR3" gives 2.
			CommandController.readerType = new String(data).indexOf("MSR3") > 0 ? 4 : 2;
			CommandController.ready = true;
			configured = true;
			// onConfigured cancels the timer and clears autoConfiguring; the return keeps this
			// reply away from the listener.
			manager.onConfigured();
			return;
		}
		listener.onReceive(id, data);
	}

	final void notifyError(int id, String message) {
		logMessage(message + " (id " + id + ")");
		autoConfiguring = false;
		manager.endCommand(false);
		// The listener gets only onTimeout for any error; the message goes to the log.
		listener.onTimeout();
	}
}
