/*
 * Plays audio pulled from an AudioReader. playSound builds a MyAudioTrack from the format set by
 * setWavFormat and starts a thread. About every 10 ms, that thread has the reader fill mWavBuffer
 * and writes the bytes it returns to the track. stopSound stops and joins the thread, then
 * releases the track and drops the buffer under lockAudio. rePlaySound swaps the reader the
 * running thread uses.
 */
package net.renvonia.common.play;

public class AudioPlay {

	private Object lockAudio = new Object();
	private SoundThread mSoundThread = null;
	private MyAudioTrack mAudioTrack = null;
	/**
	 * With the defaults below, 38400 bytes hold 2.4 s of sound: 8000 samples/s × 2 bytes × 1
	 * channel = 16000 bytes/s.
	 */
	private int mWavBufferSize = 38400;
	private byte[] mWavBuffer = new byte[mWavBufferSize];
	private AudioReader mAudioReader = null;

	private int mChannels = 1; // 音频通道
	private int mSamplePerSec = 8000; // 采样率
	private int mBitPerSample = 16; // 采样精度

    private boolean isRePlay = false;

	public AudioPlay() {
		super();
	}

	public interface AudioReader {
		int onReadWavData(byte[] buf, int bufferSize);
	}

	public void setWavFormat(int nChannels, int nSamplesPerSec, int nBitsPerSample,
			int nBufferSize) {
		mChannels = nChannels;
		mSamplePerSec = nSamplesPerSec;
		mBitPerSample = nBitsPerSample;

		// The buffer only grows. With 38400 bytes already allocated, a request for 3200 leaves
		// both the buffer and mWavBufferSize at 38400.
		if (mWavBuffer == null || mWavBuffer.length < nBufferSize) {
			mWavBuffer = null;

			mWavBufferSize = nBufferSize;
			mWavBuffer = new byte[mWavBufferSize];
		}
	}

	public void playSound(AudioReader reader) {
		if (mAudioTrack == null) {
			// Re-creates the buffer that stopSound released, at the last configured size.
			if (mWavBuffer == null || mWavBuffer.length < mWavBufferSize) {
				mWavBuffer = null;
				mWavBuffer = new byte[mWavBufferSize];
			}

			mAudioReader = reader;

			// The track is sized to the read buffer.
			mAudioTrack = new MyAudioTrack(mSamplePerSec, mChannels,
					mBitPerSample, mWavBuffer.length);
			mAudioTrack.init();

			startSoundThread();
		}
	}

	public void rePlaySound(AudioReader reader) {
	    isRePlay = true;
		// Takes effect on the thread's next pass; it does not start playback when stopped.
		mAudioReader = reader;
	}

	public void stopSound() {
		if (mAudioTrack != null) {
			stopSoundThread();
			synchronized (lockAudio) {
				mAudioTrack.release();
				mAudioTrack = null;
				mWavBuffer = null;
			}
		}
	}

    private void startSoundThread() {
		if (mSoundThread == null) {
			mSoundThread = new SoundThread();
			mSoundThread.start();
		}
	}

    private void stopSoundThread() {
		if (mSoundThread != null) {
            try{
                mSoundThread.setExit(true);
                mSoundThread.interrupt();
                // Waiting here makes sure the thread has made its last write before the track is
                // released.
                mSoundThread.join();
            } catch(Exception e){
                e.printStackTrace();

                // If this thread is interrupted while waiting, the flag is restored and the
                // reference is still cleared.
                Thread.currentThread().interrupt(); //恢复中断状态
            }
            mSoundThread = null;
		}
	}

	public boolean isSounding() {
		// True from playSound until stopSound.
		return mAudioTrack != null;
	}

	private class SoundThread extends Thread {

		private boolean isExit = false;

		public void setExit(boolean e) {
			isExit = e;
		}

		public void run() {
			int sz = 0;
			while (!isExit) {
				try {
					Thread.sleep(10);

					sz = 0;
					// The reader is called outside the lock so a slow reader does not hold up
					// stopSound. It fills the buffer read once here, as stopSound may clear the
					// field at any time; the field is checked again under the lock.
					byte[] buf = mWavBuffer;
					if (mAudioReader != null && buf != null) {
						sz = mAudioReader.onReadWavData(buf, buf.length);
					}
					synchronized (lockAudio) {
						if (sz > 0 && mAudioTrack != null && mWavBuffer != null) {
							mAudioTrack.playAudioTrack(buf, 0, sz);
						}
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isExit = true;
		}
	}
}
