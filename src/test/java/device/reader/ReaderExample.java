/*
 * Drives ReaderWrapper through a whole session against ReaderDevice and prints each listener call:
 * detection, one swipe and one command.
 */
package device.reader;

import static java.nio.charset.StandardCharsets.US_ASCII;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: plays an app with the stand-in reader. Run it with
 * mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void run() throws Exception {
		ReaderDevice device = new ReaderDevice(RuntimeEnvironment.getApplication());
		// Set before begin(), since detection writes command 1 at once and ReaderDevice only
		// queues replies for a write whose hex matches a key.
		device.answer("01", "IDT SPP card reader".getBytes(US_ASCII));
		device.answer("0102", new byte[] {0x06}, new byte[] {0x06, 0x02, 'V', '1', '.', '2', 0x03, 0x0d});

		ReaderWrapper reader = new ReaderWrapper(new ReaderListener() {
			public void onReceive(int id, byte[] data) {
				System.out.println("onReceive(" + id + ", " + HexUtil.toHex(data) + ") \"" + new String(data, US_ASCII).trim() + "\"");
			}

			public void onTimeout() {
				System.out.println("onTimeout()");
			}
		}, RuntimeEnvironment.getApplication());

		reader.begin();
		// Waits at most 50 × 100 ms, five seconds, for the identity reply to make the reader
		// ready.
		for (int i = 0; i < 50 && !reader.isReady(); i++) Thread.sleep(100);
		System.out.println("connected " + reader.isConnected() + ", ready " + reader.isReady()
				+ ", reader type " + CommandController.readerType);

		reader.enable(false);
		device.swipe(("\0%B4111111111111111^CARD/HOLDER^2812?\r").getBytes(US_ASCII));
		Thread.sleep(500);

		// HexUtil.toBytes turns "0102" into bytes 01 02, matching the key set above; the two
		// replies are then read one at a time.
		reader.sendCommand("0102");
		Thread.sleep(500);
		reader.release();
	}
}
