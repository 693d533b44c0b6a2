/*
 * Runs a java.util.Timer for the pending reader command and, through two static handlers, decides
 * what a timeout means for that command. startTimeout and startTimeoutWithDelay create or recreate
 * the timer, which runs a TimeoutTask bound to this manager; cancelTimer stops it. handleTick and
 * handleExpiry both switch on the shared CommandController.commandId. Depending on the command,
 * they stop or restart the reader through ReaderManager, report to the ReaderListener, or notify
 * the auto-config handler. The paused flag suppresses only the onReceive timeout results, not the
 * onTimeout calls.
 */
package device.reader;

import android.util.Log;

import java.util.Timer;

public final class TimeoutManager {
    String timerName = "Timer";
    Timer timer = null;
    ReaderManager controller = null;
    
    boolean paused = false;

    int state = 0;
    int commandId = 2;
    String noReaderMessage = "Timeout error. Can't detect UniMag reader, please check the device connection.";
    String swipeAgainMessage = "Timeout error. Please swipe card again.";
    String autoConfigTimeoutMessage = "Auto config command timeout.";
    
    public TimeoutManager(ReaderManager controller, 
    		ReaderListener listener) {
		this.controller = controller;
        this.listener = listener;
	}

    ReaderListener listener = null;
    
    /**
     * Starts the timer with a 4000 ms delay and a 5000 ms period.
     */
    final public void startTimeout(int commandId)
    {
    	this.commandId = commandId;
        scheduleTask(4000, 5000);
    }
    final public void startTimeoutWithDelay(int commandId, int delayms)
    {
    	this.commandId = commandId;
        // Uses the same value for the first delay and the period, so 3000 ms fires at 3 s, 6 s, 9
        // s and so on until cancelled.
        scheduleTask(delayms, delayms);
    }
    final public void cancelTimer()
    {      
    	state = 0;
        if (timer != null)
        {
            // A cancelled Timer cannot schedule again, so the reference is dropped and
            // scheduleTask builds a new one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Any running timer is cancelled first, so this manager keeps only one TimeoutTask scheduled
     * at a time.
     */
    private void scheduleTask(int delay, int periodTime) {
    	 state = 0;
    	 if (timer == null)
         {
             timer = new Timer(timerName);
             timer.schedule(new TimeoutTask(this), delay, periodTime);
             return;

         }
         this.cancelTimer();
         if (timer == null)
         {
             timer = new Timer(timerName);
             timer.schedule(new TimeoutTask(this), delay, periodTime);
         }
    }
    
    /**
     * Stops timeout results being passed on to the listener.
     */
    final public void pause() {
    	paused = true;
	}
    
    /**
     * Lets timeout results be passed on to the listener.
     */
	final public void resume() {
		paused = false;
	}

	static void handleTick(TimeoutManager manager) {
		switch (CommandController.commandId) {
		case 1:
			// While the reader is not ready, the connection is reset and a new connect is started.
			if (!CommandController.ready) {
				manager.controller.resetConnection(true);
				manager.controller.connect(false);
				return;
			}
			break;
		case 2:
			// An unconfirmed detection stops the reader and finishes detection as failed. Once
			// detection is confirmed, a live timer is stopped and the command is ended as failed.
			if (!CommandController.confirmed) {
				manager.controller.stop();
				manager.controller.finishDetection(false);
				return;
			}
			if (manager.timer != null) {
				manager.controller.stop();
				manager.cancelTimer();
				manager.state = 0;
				manager.controller.endCommand(false);
				return;
			}
			break;
		case 3:
		case 4:
		case 6:
		case 7:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 22:
		case 24:
		case 30:
		{
			int resultId = 0;
			// These ids match the ones ResultHandler gives a real reply to the same command, so
			// the listener gets the usual id, here with a one-byte zero payload.
			if (3 == CommandController.commandId) { resultId = 1; }
			if (4 == CommandController.commandId) { resultId = 2; }
			if (22 == CommandController.commandId) { resultId = 16; }
			if (24 == CommandController.commandId) { resultId = 102; }
			if (6 == CommandController.commandId) { resultId = 3; }
			if (7 == CommandController.commandId) { resultId = 4; }
			if (13 == CommandController.commandId) { resultId = 7; }
			if (14 == CommandController.commandId) { resultId = 8; }
			if (15 == CommandController.commandId) { resultId = 9; }
			if (16 == CommandController.commandId) { resultId = 10; }
			if (17 == CommandController.commandId) { resultId = 11; }
			if (18 == CommandController.commandId) { resultId = 12; }
			if (19 == CommandController.commandId) { resultId = 13; }
			if (20 == CommandController.commandId) { resultId = 14; }
			if (21 == CommandController.commandId) { resultId = 15; }
			if (12 == CommandController.commandId) { resultId = 6; }
			Log.d("****~~~~****", "Timeout id = " + CommandController.commandId);
			// During auto-configuration, commands 7, 9 and 30 report through notifyError with
			// codes 4, 3 and 5, the same ids ResultHandler passes to deliverResult for them. No
			// result goes to the listener in this branch.
			if (manager.controller.getHandler().isAutoConfiguring()) {
				if (7 == CommandController.commandId) {
					manager.controller.getHandler().notifyError(4, manager.autoConfigTimeoutMessage);
				}
				if (9 == CommandController.commandId) {
					manager.controller.getHandler().notifyError(3, manager.autoConfigTimeoutMessage);
				}
				if (30 == CommandController.commandId) {
					manager.controller.getHandler().notifyError(5, manager.autoConfigTimeoutMessage);
				}
				if (manager.timer != null) {
					manager.controller.stop();
					manager.cancelTimer();
					return;
				}
				break;
			}
			if (manager.timer != null) {
				manager.controller.stop();
				manager.cancelTimer();
			}
			manager.state = 0;
			byte[] result = new byte[1];
			result[0] = 0;
			// Unless paused, the listener gets a one-byte zero result under the command's resultId.
			if (!manager.paused) {
				manager.listener.onReceive(resultId, result);
			}
			if (!manager.controller.getHandler().isAutoConfiguring()) {
				manager.controller.endCommand(false);
				return;
			}
			break;
		}
		case 8:
			if (manager.timer != null) {
				manager.controller.stopSwipe();
			}
			// ResultHandler.checkFormat sets requireType to 6 after a 0x0d-terminated reply, and
			// while it is 6 onTimeout is not called.
			if (6 != CommandController.requireType) {
				manager.listener.onTimeout();
			}
			manager.state = 0;
			return;
		case 10:
			if (manager.timer != null) {
				manager.controller.endTransfer(false);
				return;
			}
			break;
		case 23:
			Log.d("****~~~~****", "cmdTestSwipeCard 2 ");
			if (manager.timer != null) {
				manager.controller.stopTestSwipe();
			}
			if (6 != CommandController.requireType) {
				manager.listener.onTimeout();
			}
			manager.state = 0;
			return;
		case 25:
			// Thread.sleep blocks the timer's single thread for 1 s between stop and restart,
			// which delays any other task on this Timer.
			manager.controller.stop();
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			manager.controller.restart();
			return;
		default:
			if (manager.timer != null) {
				manager.controller.stop();
				manager.cancelTimer();
			}
			manager.state = 0;
			manager.controller.endCommand(false);
			break;
		}
	}

	static void handleExpiry(TimeoutManager manager) {
		switch (CommandController.commandId) {
		case 1:
			// Case 1 works in two phases through CommandController.pending. The first expiry
			// resets the connection, clears confirmed and sets pending before
			// finishDetection(true). The next expiry clears pending, then either reports onTimeout
			// if detection is still unconfirmed or marks the reader ready as type 2 and calls
			// onConfigured.
			if (!CommandController.pending) {
				manager.cancelTimer();
				manager.controller.resetConnection(true);
				manager.state = 0;
				CommandController.confirmed = false;
				CommandController.pending = true;
				manager.controller.finishDetection(true);
				return;
			}
			CommandController.pending = false;
			if (!CommandController.confirmed) {
				manager.cancelTimer();
				manager.controller.resetConnection(true);
				manager.state = 0;
				if (manager.timer != null) {
					manager.controller.stop();
					manager.cancelTimer();
				}
				manager.state = 0;
				manager.listener.onTimeout();
				return;
			}
			CommandController.requireType = 0;
			CommandController.confirmed = true;
			CommandController.readerType = 2;
			CommandController.ready = true;
			CommandController.commandId = 0;
			manager.controller.onConfigured();
			return;
		case 2:
			if (manager.timer != null) {
				manager.controller.stop();
				manager.cancelTimer();
			}
			manager.state = 0;
			manager.listener.onTimeout();
			return;
		case 3:
		case 4:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 24:
		case 30:
		{
			if (manager.timer != null) {
				manager.controller.stop();
				manager.cancelTimer();
			}
			manager.state = 0;
			if (manager.controller.getHandler().isAutoConfiguring()) {
				if (7 == CommandController.commandId) {
					manager.controller.getHandler().notifyError(4, manager.autoConfigTimeoutMessage);
				}
				if (9 == CommandController.commandId) {
					manager.controller.getHandler().notifyError(3, manager.autoConfigTimeoutMessage);
				}
				if (30 == CommandController.commandId) {
					manager.controller.getHandler().notifyError(5, manager.autoConfigTimeoutMessage);
					return;
				}
				break;
			}
			byte[] result = new byte[1];
			result[0] = 0;
			Log.d("****~~~~****", "Timeout id = " + CommandController.commandId);
			// Unlike handleTick, the timeout result here uses id 0 rather than the command's own
			// id.
			if (!manager.paused) {
				manager.listener.onReceive(0, result);
			}
			manager.controller.endCommand(false);
			return;
		}
		case 8:
			if (manager.timer != null) {
				manager.controller.stopSwipe();
			}
			if (6 != CommandController.requireType) {
				manager.listener.onTimeout();
			}
			manager.state = 0;
			break;
		case 23:
			Log.d("****~~~~****", "cmdTestSwipeCard 1 ");
			if (manager.timer != null) {
				manager.controller.stopTestSwipe();
			}
			if (6 != CommandController.requireType) {
				manager.listener.onTimeout();
			}
			manager.state = 0;
			return;
		case 25:
		{
			// For the reader-type query, unless paused, the listener gets id 17 with reader type
			// byte 0, the same shape as ResultHandler's answer.
			byte[] result = new byte[1];
			result[0] = 0;
			if (!manager.paused) {
				manager.listener.onReceive(17, result);
				return;
			}
			break;
		}
		default:
			break;
		}
	}
}
