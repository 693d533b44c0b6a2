package device.reader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The tests' listener: keeps each result as "id:hex", and each timeout as "timeout". */
final class Received implements ReaderListener {
	/**
	 * Unbounded, and keeps events in the order they arrive.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	public void onReceive(int id, byte[] data) {
		events.add(id + ":" + HexUtil.toHex(data));
	}

	public void onTimeout() {
		events.add("timeout");
	}

	/** The next result within the given seconds, or null. */
	String next(double seconds) throws InterruptedException {
		// Seconds become milliseconds, truncated: 2.5 waits 2500 ms, and 0 returns at once.
		return events.poll((long) (seconds * 1000), TimeUnit.MILLISECONDS);
	}
}
