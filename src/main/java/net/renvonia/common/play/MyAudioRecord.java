/*
 * Opens the microphone with the chosen channels and sample rate, lets the caller pull PCM bytes
 * and releases it again. setFormat takes effect only at the next startRecord, and a failed start
 * releases what it opened.
 */
package net.renvonia.common.play;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Microphone capture through android.media.AudioRecord, 16-bit PCM.
 */
public class MyAudioRecord {

	private int mChannels = 1;
	private int mSamplePerSec = 8000;
	private AudioRecord mAudioRecord = null;

	public MyAudioRecord() {
	}

	public void setFormat(int channels, int samplePerSec) {
		mChannels = channels;
		mSamplePerSec = samplePerSec;
	}

	/**
	 * Returns false when the microphone can't be opened (for example without RECORD_AUDIO).
	 */
	public boolean startRecord() {
		// Any channel count other than 2 records mono.
		int channelConfig = (mChannels == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		int minSize = AudioRecord.getMinBufferSize(mSamplePerSec, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		try {
			// The buffer is at least 4096 bytes, even when getMinBufferSize returns a smaller size
			// or a negative error code.
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSamplePerSec, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096));
			if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				mAudioRecord.startRecording();
				if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					return true;
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// Reached on any failure, so mAudioRecord ends null and readAudioData returns 0.
		stopRecord();
		return false;
	}

	/** Returns the bytes read, or a negative AudioRecord error code. */
	public int readAudioData(byte[] data, int length) {
		if (mAudioRecord == null) {
			return 0;
		}
		// With 16-bit PCM, one second of 8000 Hz mono is 16000 bytes.
		return mAudioRecord.read(data, 0, length);
	}

	public void stopRecord() {
		if (mAudioRecord != null) {
			try {
				mAudioRecord.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mAudioRecord.release();
			mAudioRecord = null;
		}
	}
}
