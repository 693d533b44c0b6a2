package device.reader;

/**
 * The command state shared by the reader's classes. A timer thread and the audio thread both
 * touch it, so every field is volatile.
 */
final class CommandController {
	/**
	 * 0 means no command is running; isIdle and endCommand rely on that.
	 */
	static volatile int commandId = 0;
	static volatile int requireType = 0;
	static volatile int readerType = 0;
	static volatile boolean ready = false;
	static volatile boolean confirmed = false;
	static volatile boolean pending = false;
}
