package device.reader;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Owns the audio link to the reader: a command goes out as bytes written to an AudioTrack, and
 * each read from the AudioRecord that returns bytes is one reply, handed to the ResultHandler.
 */
final class ReaderManager {
	/**
	 * The track, the record and the read buffer all use these: 8-bit mono at 44100 Hz, 4096 bytes.
	 */
	private static final int SAMPLE_RATE = 44100;
	private static final int BUFFER_SIZE = 4096;

	private CardReader cardReader = null;
	private AudioManager audioManager = null;
	private ResultHandler resultHandler = null;
	TimeoutManager timeoutManager = null;

	private AudioTrack track = null;
	private AudioRecord record = null;

	ReaderManager(CardReader cardReader, ReaderListener listener, Context context) {
		this.cardReader = cardReader;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.timeoutManager = new TimeoutManager(this, listener);
		this.resultHandler = new ResultHandler(cardReader, listener);
	}

	/**
	 * Sets the command state, then writes the command's bytes to the reader, opening the link if
	 * it is closed.
	 */
	final synchronized void send(int commandId, int requireType, byte[] bytes) {
		// The state is set before the write, so the input thread routes the reply against this
		// command.
		CommandController.commandId = commandId;
		CommandController.requireType = requireType;
		// The link opens on the first send and reopens after stop() has set the track to null.
		if (track == null) restart();
		track.write(bytes, 0, bytes.length);
	}

	final boolean isConnected() {
		// True while a wired headset is reported on the jack, whether or not a reader answers.
		return audioManager.isWiredHeadsetOn();
	}

	/**
	 * Sends the detection query: the identity query (command 1), or with confirm the
	 * acknowledgement query (command 2).
	 */
	final void connect(boolean confirm) {
		if (confirm) {
			send(2, 2, new byte[] {2});
		} else {
			send(1, 5, new byte[] {1});
		}
	}

	final void finishDetection(boolean confirm) {
		// Starting the timer before the query is sent means a quick reply's cancel cannot come
		// before it.
		timeoutManager.startTimeout(confirm ? 2 : 1);
		connect(confirm);
	}

	final void resetConnection(boolean clearType) {
		CommandController.ready = false;
		if (clearType) CommandController.readerType = 0;
	}

	final synchronized void stop() {
		if (record != null) {
			// Stopping the recording ends the input thread's loop.
			record.stop();
			record.release();
			record = null;
		}
		if (track != null) {
			track.release();
			track = null;
		}
	}

	final synchronized void restart() {
		track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_8BIT, BUFFER_SIZE, AudioTrack.MODE_STREAM);
		track.play();
		final AudioRecord input = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT, BUFFER_SIZE);
		record = input;
		input.startRecording();
		// One buffer serves every read of this thread; each reply is copied out of it before the
		// next read.
		final byte[] buffer = new byte[BUFFER_SIZE];
		new Thread(new Runnable() {
			public void run() {
				while (input.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					int count = input.read(buffer, 0, buffer.length);
					// Zero and negative counts are skipped; every positive read counts as one
					// reply.
					if (count > 0) resultHandler.processResult(Arrays.copyOf(buffer, count), false);
				}
			}
		}, "ReaderInput").start();
	}

	final void endCommand(boolean success) {
		CommandController.commandId = 0;
		CommandController.requireType = 0;
		// success changes only the logging; the command state is cleared either way.
		if (!success) CardReader.log("ReaderManager", "command ended without success");
	}

	final void stopSwipe() {
		endTransfer(false);
	}

	final void stopTestSwipe() {
		endTransfer(false);
	}

	final void endTransfer(boolean success) {
		timeoutManager.cancelTimer();
		endCommand(success);
	}

	final void onConfigured() {
		timeoutManager.cancelTimer();
		cardReader.onReady();
	}

	final CardReader getHandler() {
		return cardReader;
	}
}
