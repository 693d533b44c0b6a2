/*
 * Stand-in for the card reader on the audio jack; not the real device. Under Robolectric it plugs
 * the jack, hears the bytes that the library writes to its AudioTrack, and answers through the
 * AudioRecord with the replies that its caller set for each command. swipe() sends card data as
 * if a card were swiped. It holds no replies of its own.
 */
package device.reader;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ReaderDevice implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
	private final Map<String, List<byte[]>> answers = new ConcurrentHashMap<>();
	private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

	/** Plugs the stand-in into the jack of the given context's device. */
	public ReaderDevice(Context context) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSource(this);
	}

	/** Sets the replies, each one read, that the command given in hex gets. */
	public void answer(String command, byte[]... replies) {
		answers.put(command, Arrays.asList(replies));
	}

	/** Sends card data as a swipe does. */
	public void swipe(byte[] data) {
		replies.add(data);
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		List<byte[]> set = answers.get(HexUtil.toHex(data));
		if (set != null) replies.addAll(set);
	}

	/** One read returns one queued reply, or 0 after a short wait. */
	@Override
	public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
		try {
			byte[] reply = replies.poll(20, TimeUnit.MILLISECONDS);
			if (reply == null) return 0;
			System.arraycopy(reply, 0, buffer, offset, reply.length);
			return reply.length;
		} catch (InterruptedException e) {
			return 0;
		}
	}
}
