/*
 * Wraps a streaming AudioTrack: the constructor only stores the format, init builds and starts the
 * track, playAudioTrack feeds it PCM bytes, and release stops and frees it; writes before a
 * successful init or after release return 0.
 */
package net.renvonia.common.play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * A streaming android.media.AudioTrack for PCM of the given format. Writes block until the data
 * is queued, which paces the caller.
 */
public class MyAudioTrack {

	private int mSamplePerSec;
	private int mChannels;
	private int mBitPerSample;
	private int mBufferSize;
	private AudioTrack mAudioTrack = null;

	public MyAudioTrack(int samplePerSec, int channels, int bitPerSample, int bufferSize) {
		mSamplePerSec = samplePerSec;
		mChannels = channels;
		mBitPerSample = bitPerSample;
		mBufferSize = bufferSize;
	}

	public boolean init() {
		// Any channel count but 2 plays as mono, and any sample size but 8 plays as 16-bit PCM.
		int channelConfig = (mChannels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = (mBitPerSample == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int minSize = AudioTrack.getMinBufferSize(mSamplePerSec, channelConfig, encoding);
		try {
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSamplePerSec, channelConfig, encoding,
					Math.max(mBufferSize, minSize), AudioTrack.MODE_STREAM);
			// A track that did not initialize is freed and mAudioTrack is set back to null, so
			// init reports false and later writes return 0.
			if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				release();
				return false;
			}
			mAudioTrack.play();
		} catch (RuntimeException e) {
			e.printStackTrace();
			release();
			return false;
		}
		return true;
	}

	public int playAudioTrack(byte[] data, int offset, int length) {
		if (mAudioTrack == null) {
			return 0;
		}
		return mAudioTrack.write(data, offset, length);
	}

	public void release() {
		if (mAudioTrack != null) {
			try {
				mAudioTrack.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
}
