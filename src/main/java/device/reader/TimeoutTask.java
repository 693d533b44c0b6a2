package device.reader;

import java.util.TimerTask;

/**
 * One run of a TimeoutManager's timer: the first run is its tick, each later run an expiry.
 */
final class TimeoutTask extends TimerTask {
	private TimeoutManager manager = null;

	TimeoutTask(TimeoutManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		// Setting state to 1 before the tick makes every later run of this task an expiry.
		if (manager.state == 0) {
			manager.state = 1;
			TimeoutManager.handleTick(manager);
		} else {
			TimeoutManager.handleExpiry(manager);
		}
	}
}
