package net.renvonia.common.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.renvonia.gviewer.NetClient;

/**
 * Plays one recorded file found by the recording search. A background thread reads the frames and
 * each one is drawn in the bound VideoView on the UI thread. Listener calls (begin, progress, end,
 * taps) come on the UI thread.
 */
public class Playback {

	public interface PlaybackListener {
		void onBeginPlay();
		void onEndPlay();
		/** nPos and nSecond are offsets in seconds from the file's begin time. */
		void onUpdatePlay(int nPos, int nSecond);
		void onClick(VideoView videoView, int channel);
		void onDbClick(VideoView videoView, int channel);
	}

	private Handler mHandler;
	private PlaybackListener mPlayListener = null;
	private VideoView mVideoView = null;

	private volatile long mHandle = 0;
	/** The file's channel, from its record. */
	private int mChannel = 0;
	private VodThread mVodThread = null;
	private volatile boolean mIsPause = false;
	private volatile Bitmap mFrame = null;
	private AudioPlay mAudioPlay = new AudioPlay();

	public Playback(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public void setPlayerListener(PlaybackListener listener) {
		mPlayListener = listener;
	}

	public void setVideoView(VideoView videoView) {
		mVideoView = videoView;
		videoView.setGestureListener(new VideoView.GestureListener() {
			public void onClick(VideoView v) {
				if (mPlayListener != null) mPlayListener.onClick(v, mChannel);
			}

			public void onDbClick(VideoView v) {
				if (mPlayListener != null) mPlayListener.onDbClick(v, mChannel);
			}

			public void onMoveLeft(VideoView v) {
			}

			public void onMoveRight(VideoView v) {
			}
		});
	}

	/**
	 * Opens the file described by its search record (name;year;month;day;begin;end;devIdno;chn;...)
	 * and starts playing it from its begin time. A file already playing is stopped first.
	 */
	public boolean StartVod(String fileInfo) {
		StopVod();
		long handle = NetClient.OpenVod(fileInfo);
		if (handle == 0) {
			return false;
		}
		mChannel = Integer.parseInt(fileInfo.split(";")[7]);
		mIsPause = false;
		mHandle = handle;
		mVodThread = new VodThread(handle);
		mVodThread.start();
		return true;
	}

	public void StopVod() {
		if (mHandle == 0) {
			return;
		}
		stopSound();
		mVodThread.quit();
		mVodThread = null;
		NetClient.CloseStream(mHandle);
		mHandle = 0;
		mFrame = null;
		if (mVideoView != null) {
			mVideoView.setImageDrawable(null);
		}
	}

	public boolean isViewing() {
		return mHandle != 0;
	}

	public void pause(boolean pause) {
		mIsPause = pause;
	}

	/** Seeks to an offset in seconds from the file's begin time. */
	public void setPlayTime(int second) {
		if (mHandle != 0) {
			NetClient.VodSeek(mHandle, second);
		}
	}

	/** Saves the current picture as PNG to path, creating its directory. */
	public boolean savePngFile(String path) {
		Bitmap frame = mFrame;
		if (!isViewing() || frame == null) {
			return false;
		}
		return RealPlay.savePng(frame, path);
	}

	public void playSound() {
		final long handle = mHandle;
		if (handle == 0) {
			return;
		}
		mAudioPlay.playSound(new AudioPlay.AudioReader() {
			public int onReadWavData(byte[] buf, int bufferSize) {
				return mIsPause ? 0 : NetClient.GetAudioData(handle, buf, bufferSize);
			}
		});
	}

	public void stopSound() {
		mAudioPlay.stopSound();
	}

	public boolean isSounding() {
		return mAudioPlay.isSounding();
	}

	private class VodThread extends RealPlay.PumpThread {

		private final long mStreamHandle;

		VodThread(long handle) {
			mStreamHandle = handle;
		}

		public void run() {
			int[] pixels = new int[NetClient.VIDEO_WIDTH * NetClient.VIDEO_HEIGHT];
			boolean first = true;
			boolean ended = false;
			int lastSecond = -1;
			while (!isExit) {
				int ret = mIsPause ? NetClient.RET_WAIT : NetClient.GetVideoFrame(mStreamHandle, pixels);
				if (ret == NetClient.RET_OK) {
					Bitmap frame = Bitmap.createBitmap(pixels, NetClient.VIDEO_WIDTH, NetClient.VIDEO_HEIGHT,
							Bitmap.Config.ARGB_8888);
					mFrame = frame;
					int second = NetClient.GetVodPlayTime(mStreamHandle);
					post(frame, first, second != lastSecond ? second : -1, false);
					first = false;
					ended = false;
					lastSecond = second;
				} else {
					// The end is reported once; a seek back plays on.
					if (ret == NetClient.RET_END && !ended) {
						ended = true;
						post(null, false, -1, true);
					}
					idle();
				}
			}
		}

		/** second is -1 when the position has not changed. */
		private void post(final Bitmap frame, final boolean first, final int second, final boolean end) {
			final VodThread self = this;
			mHandler.post(new Runnable() {
				public void run() {
					// Events of a stopped file are dropped.
					if (mVodThread != self) {
						return;
					}
					if (frame != null && mVideoView != null) {
						mVideoView.setImageBitmap(frame);
					}
					if (mPlayListener == null) {
						return;
					}
					if (first) {
						mPlayListener.onBeginPlay();
					}
					if (second >= 0) {
						mPlayListener.onUpdatePlay(second, second);
					}
					if (end) {
						mPlayListener.onEndPlay();
					}
				}
			});
		}
	}
}
