/*
 * Opens a talk session on a device channel and runs two audio paths on its handle: 8 kHz
 * microphone capture is sent to the device, and audio read from the handle is played.
 * startTalkback returns true at once while a session is open, and stopTalkback does nothing when
 * none is.
 */
package net.renvonia.common.play;

import com.renvonia.gviewer.NetClient;

/**
 * Two-way talk with a device: the microphone (AudioCapture) is sent to the device and the
 * device's audio is played (AudioPlay).
 */
public class Talkback {

	private static final int SAMPLE_PER_SEC = 8000;

	private long mHandle = 0;
	private AudioCapture mAudioCapture = null;
	private AudioPlay mAudioPlay = null;

	public Talkback() {
	}

	public boolean startTalkback(String devIdno, int channel) {
		if (mHandle != 0) {
			return true;
		}
		// The callbacks below hold this local handle, not the field, so they keep this session's
		// handle after stopTalkback resets mHandle to 0.
		final long handle = NetClient.OpenTalkback(devIdno, channel);
		if (handle == 0) {
			return false;
		}
		mHandle = handle;

		mAudioCapture = new AudioCapture(SAMPLE_PER_SEC);
		mAudioCapture.SetCaptureListener(new AudioCapture.AudioCaptureListener() {
			public int onCaptureData(byte[] data, int dataSize) {
				return NetClient.SendTalkData(handle, data, dataSize);
			}
		});
		mAudioCapture.startRecord();

		mAudioPlay = new AudioPlay();
		mAudioPlay.playSound(new AudioPlay.AudioReader() {
			public int onReadWavData(byte[] buf, int bufferSize) {
				return NetClient.GetAudioData(handle, buf, bufferSize);
			}
		});
		return true;
	}

	public void stopTalkback() {
		if (mHandle == 0) {
			return;
		}
		mAudioCapture.stopRecord();
		mAudioCapture = null;
		mAudioPlay.stopSound();
		mAudioPlay = null;
		NetClient.CloseStream(mHandle);
		mHandle = 0;
	}
}
