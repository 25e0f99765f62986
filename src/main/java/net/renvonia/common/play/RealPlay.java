package net.renvonia.common.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;

import com.renvonia.gviewer.NetClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Live view of one device channel. StartAV opens the channel's stream, a background thread reads
 * the frames and each one is drawn in the bound VideoView on the UI thread. The player also plays
 * the channel's sound, records the stream to RECORD_PATH, saves snapshots to SNAPSHOT_PATH and
 * sends PTZ commands. Listener calls come on the UI thread.
 */
public class RealPlay {

	public static String SNAPSHOT_PATH = Environment.getExternalStorageDirectory() + "/cmsv6/snapshot";
	public static String RECORD_PATH = Environment.getExternalStorageDirectory() + "/cmsv6/record";

	public interface PlayListener {
		void onBeginPlay();
		void onClick(VideoView videoView, int index);
		void onDbClick(VideoView videoView, int index);
		void onPtzCtrl(VideoView videoView, int ptzType);
		void onMoveLeft(VideoView videoView, int index);
		void onMoveRight(VideoView videoView, int index);
	}

	private Handler mHandler;
	private PlayListener mPlayListener = null;
	private VideoView mVideoView = null;

	private String mVehiName = "";
	private String mDevIdno = "";
	private int mChannel = 0;
	private String mChannelName = "";
	/** 0 main stream, 1 sub stream. Used at the next StartAV. */
	private int mnMode = 1;
	private boolean mIsMaxPlay = false;

	private volatile long mHandle = 0;
	private FrameThread mFrameThread = null;
	/** The last frame received, for snapshots. */
	private volatile Bitmap mFrame = null;
	private AudioPlay mAudioPlay = new AudioPlay();

	private final Object mRecordLock = new Object();
	private OutputStream mRecordStream = null;

	public RealPlay(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public void setPlayerListener(PlayListener listener) {
		mPlayListener = listener;
	}

	public void setVideoView(VideoView videoView) {
		mVideoView = videoView;
		videoView.setGestureListener(new VideoView.GestureListener() {
			public void onClick(VideoView v) {
				if (mPlayListener != null) mPlayListener.onClick(v, v.getIndex());
			}

			public void onDbClick(VideoView v) {
				if (mPlayListener != null) mPlayListener.onDbClick(v, v.getIndex());
			}

			public void onMoveLeft(VideoView v) {
				if (mPlayListener != null) mPlayListener.onMoveLeft(v, v.getIndex());
			}

			public void onMoveRight(VideoView v) {
				if (mPlayListener != null) mPlayListener.onMoveRight(v, v.getIndex());
			}
		});
	}

	public void setViewInfo(String vehiName, String devIdno, int channel, String channelName) {
		mVehiName = vehiName;
		mDevIdno = devIdno;
		mChannel = channel;
		mChannelName = channelName;
	}

	public void setnMode(int nMode) {
		mnMode = nMode;
	}

	public void setIsMaxPlay(boolean isMaxPlay) {
		mIsMaxPlay = isMaxPlay;
	}

	/**
	 * Opens the live stream of the channel set by setViewInfo. Does nothing while already viewing.
	 * Callers always pass false for bReserve.
	 */
	public boolean StartAV(boolean bReserve) {
		if (mHandle != 0) {
			return true;
		}
		long handle = NetClient.OpenRealPlay(mDevIdno, mChannel, mnMode);
		if (handle == 0) {
			return false;
		}
		mHandle = handle;
		mFrameThread = new FrameThread(handle);
		mFrameThread.start();
		return true;
	}

	public void StopAV() {
		if (mHandle == 0) {
			return;
		}
		stopRecord();
		stopSound();
		mFrameThread.quit();
		mFrameThread = null;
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

	public boolean savePngFile() {
		Bitmap frame = mFrame;
		if (!isViewing() || frame == null) {
			return false;
		}
		return savePng(frame, SNAPSHOT_PATH + "/" + getFileTitle() + ".png");
	}

	public static void createSnapshotPath() {
		new File(SNAPSHOT_PATH).mkdirs();
	}

	/**
	 * Starts writing the received frames to a file under RECORD_PATH. Each frame is stored as its
	 * width and height (big-endian ints) followed by its ARGB pixels.
	 */
	public boolean startRecord() {
		if (!isViewing()) {
			return false;
		}
		synchronized (mRecordLock) {
			if (mRecordStream != null) {
				return true;
			}
			new File(RECORD_PATH).mkdirs();
			try {
				mRecordStream = new BufferedOutputStream(new FileOutputStream(
						new File(RECORD_PATH, getFileTitle() + ".raw")));
				Bitmap frame = mFrame;
				if (frame != null) {
					int[] pixels = new int[frame.getWidth() * frame.getHeight()];
					frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
					writeRecord(pixels, frame.getWidth(), frame.getHeight());
				}
			} catch (IOException e) {
				e.printStackTrace();
				mRecordStream = null;
				return false;
			}
		}
		return true;
	}

	/** Returns true when a record file was saved. */
	public boolean stopRecord() {
		synchronized (mRecordLock) {
			if (mRecordStream == null) {
				return false;
			}
			try {
				mRecordStream.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				mRecordStream = null;
			}
		}
	}

	public boolean isRecording() {
		synchronized (mRecordLock) {
			return mRecordStream != null;
		}
	}

	private void writeRecord(int[] pixels, int width, int height) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(8 + width * height * 4);
		buf.putInt(width).putInt(height);
		buf.asIntBuffer().put(pixels, 0, width * height);
		mRecordStream.write(buf.array());
	}

	public void playSound() {
		final long handle = mHandle;
		if (handle == 0) {
			return;
		}
		mAudioPlay.playSound(new AudioPlay.AudioReader() {
			public int onReadWavData(byte[] buf, int bufferSize) {
				return NetClient.GetAudioData(handle, buf, bufferSize);
			}
		});
	}

	public void stopSound() {
		mAudioPlay.stopSound();
	}

	public boolean isSounding() {
		return mAudioPlay.isSounding();
	}

	public void ptzControl(int cmd, int param) {
		if (mHandle != 0) {
			NetClient.PtzControl(mHandle, cmd, param);
		}
	}

	private String getFileTitle() {
		return mVehiName + " - CH" + (mChannel + 1) + " - "
				+ new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/** Writes the bitmap as PNG, creating the directory. Shared with Playback. */
	static boolean savePng(Bitmap bitmap, String path) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** A frame-reading thread that StopAV/StopVod signal and wait for. */
	static class PumpThread extends Thread {
		protected volatile boolean isExit = false;

		void quit() {
			isExit = true;
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		protected void idle() {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// quit() interrupts the sleep; the loop checks isExit.
			}
		}
	}

	private class FrameThread extends PumpThread {

		private final long mStreamHandle;

		FrameThread(long handle) {
			mStreamHandle = handle;
		}

		public void run() {
			int[] pixels = new int[NetClient.VIDEO_WIDTH * NetClient.VIDEO_HEIGHT];
			boolean first = true;
			while (!isExit) {
				if (NetClient.GetVideoFrame(mStreamHandle, pixels) == NetClient.RET_OK) {
					Bitmap frame = Bitmap.createBitmap(pixels, NetClient.VIDEO_WIDTH, NetClient.VIDEO_HEIGHT,
							Bitmap.Config.ARGB_8888);
					mFrame = frame;
					synchronized (mRecordLock) {
						if (mRecordStream != null) {
							try {
								writeRecord(pixels, NetClient.VIDEO_WIDTH, NetClient.VIDEO_HEIGHT);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					postFrame(frame, first);
					first = false;
				} else {
					idle();
				}
			}
		}

		private void postFrame(final Bitmap frame, final boolean first) {
			final FrameThread self = this;
			mHandler.post(new Runnable() {
				public void run() {
					// Frames of a stopped stream are dropped.
					if (mFrameThread != self) {
						return;
					}
					if (mVideoView != null) {
						mVideoView.setImageBitmap(frame);
					}
					if (first && mPlayListener != null) {
						mPlayListener.onBeginPlay();
					}
				}
			});
		}
	}
}
