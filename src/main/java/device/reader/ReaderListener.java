package device.reader;

/**
 * Receives the reader's results: card data, command replies and timeouts.
 */
public interface ReaderListener {
	/**
	 * id 0 or 4 means card data, 102 a command reply.
	 */
	void onReceive(int id, byte[] data);

	void onTimeout();
}
