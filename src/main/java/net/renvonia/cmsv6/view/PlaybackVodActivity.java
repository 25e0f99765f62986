/*
 * Plays back recorded files from a list that the application object holds, in a 4:3 video view
 * with title, control, progress and file-list overlays that hide themselves after a delay.
 * onCreate takes the start index from the intent, wires every listener to the Playback controller
 * and starts the chosen file. Playback reports back through onBeginPlay, onUpdatePlay and
 * onEndPlay, which hide the spinner, move the seek bar and go on to the next file. startVod always
 * calls stopVod first, so one stream and one wake lock are held at a time. mVodFile, mSearchList,
 * mResumeSecond and mIsSeeking are shared by the UI handlers and those callbacks.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.icarvisions.iCarView.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.renvonia.cmsv6.adapter.PlaybackFileAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.SearchFile;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.common.play.Playback;
import net.renvonia.common.play.RealPlay;
import net.renvonia.common.play.VideoView;
import net.renvonia.common.util.DateUtil;

public class PlaybackVodActivity extends Activity implements Playback.PlaybackListener {

	/**
	 * 控制播放控制条隐藏
	 */
	protected static final int HIDE_PLAY_DELAY = 3000;

	protected static final Logger logger = LoggerFactory.getLogger();
	
	protected GViewerApp gViewerApp;
	
	//显示视频的区域
	private VideoView mCamView = null;
	// 开始/停止播放按钮事件
	private ImageButton mBnPlay = null;
	private ProgressBar mPBLoading = null;
	// 播放按钮点击事件监听器
	private PlayClickListener mPlayClickListener = null;
	// 定时器和播放控制条隐藏处理方法
	private Handler mHandler = new Handler();
	/**
	 * One shared instance lets hidePlayCtrl remove a pending hide before posting a new one; a
	 * fresh Runnable each time could not be cancelled by removeCallbacks.
	 */
	private HidePlayCtrlRunnable mHidePlayCtrlRunnable = new HidePlayCtrlRunnable();

	//标题栏
	private RelativeLayout mLyTitle = null;
	private ImageView mIvBack = null;
	private TextView mTvTitle = null;

	//播放控制按钮
	private LinearLayout mLyPlayCtrl = null;
	// 暂停/恢复播放
	private ImageView mBnStop = null;
	private ImageView mBnSnapshot = null;
	private ImageView mBnSound = null;

	private PlaybackFileAdapter mSearchAdapter = null;

	//回放文件列表控制
	private View mViewFileListSperator = null;
	private RelativeLayout mLyFileList = null;
	private Gallery mFileGallery = null;
	private List<SearchFile> mSearchList = new ArrayList<SearchFile>();

	//回放进度
	private View mViewProgressSperator = null;
	private RelativeLayout mLyPlayProgress = null;
	private TextView mTvPlayTime = null;
	private SeekBar mSeekPlayPos = null;
	private TextView mTvPlayLength = null;
	// 是否正在进度条拖动
	private Boolean mIsSeeking = false;

	// 当前回放文件
	private SearchFile mVodFile = null;
	// 回放播放控制器
	private Playback mPlayback = null;
	// 让屏幕保持长亮的电源锁
	private PowerManager.WakeLock mWakelock = null;
	//视频信息
	private VehicleInfo mVehicle = null;
	
	//begin设置
	private int mResumeSecond = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.playback_vod);
		gViewerApp = (GViewerApp) getApplication();
		String devIdno = this.getIntent().getStringExtra("devIdno");
		// Defaults to 0; List.get throws if the index is outside the shared list, so the caller
		// must pass a valid position into a non-empty list.
		Integer nPos = this.getIntent().getIntExtra("position",0);
		mSearchList = gViewerApp.getPlaybackFileList();
		mVodFile = mSearchList.get(nPos);
        // The vehicle supplies the title text and the snapshot file name; both are read without a
        // null check.
        mVehicle = gViewerApp.findVehicleWithVehiIdno(devIdno);
		
		// 设置视频窗口大小，这里宽高比例设置为4:3
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int windowWidth = dm.widthPixels;
		// Width is divided before multiplying, so the remainder is dropped: 1080 gives 270*3 =
		// 810, and 1082 also gives 810.
		int windowHeight = windowWidth / 4 * 3;
		mCamView = (VideoView) findViewById(R.id.lyPlaybackVod_ivPic);
		ViewGroup.LayoutParams ivPicLayoutParams = mCamView.getLayoutParams();
		ivPicLayoutParams.width = windowWidth;
		ivPicLayoutParams.height = windowHeight;
		mCamView.setLayoutParams(ivPicLayoutParams);

		// 播放点击事件处理器
		mPlayClickListener = new PlayClickListener();

		// 居中播放按钮
		mBnPlay = (ImageButton) findViewById(R.id.lyPlaybackVod_bnPlay);
		mBnPlay.setOnClickListener(mPlayClickListener);
		mBnPlay.setVisibility(View.GONE);

		mPBLoading = (ProgressBar) findViewById(R.id.lyPlaybackVod_waitting);
		mPBLoading.setVisibility(View.GONE);
		// 标题栏
		mLyTitle = (RelativeLayout) findViewById(R.id.lyPlaybackVod_titleCtrl);
		mTvTitle = (TextView) findViewById(R.id.lyPlaybackVod_tvTitle);
		mTvTitle.setOnClickListener(mPlayClickListener);
		mIvBack = (ImageView) findViewById(R.id.lyPlaybackVod_ivBack);
		//点击将关闭页面
		mIvBack.setOnClickListener(mPlayClickListener);

		// 下方的播放控制界面
		mLyPlayCtrl = (LinearLayout) findViewById(R.id.lyPlaybackVod_playCtrl);
		// 暂停播放
		mBnStop = (ImageView) findViewById(R.id.lyPlaybackVod_bnStop);
		// 播放界面截图
		mBnSnapshot = (ImageView) findViewById(R.id.lyPlaybackVod_bnCapture);
		// 播放时静音
		mBnSound = (ImageView) findViewById(R.id.lyPlaybackVod_bnSound);
		// 设置事件监听器
		mBnStop.setOnClickListener(mPlayClickListener);
		mBnSnapshot.setOnClickListener(mPlayClickListener);
		mBnSound.setOnClickListener(mPlayClickListener);

		//动态控制第一个进度条
		mViewProgressSperator = findViewById(R.id.lyPlaybackVod_playProgressSperator);
		// 拖动进度条

		mLyPlayProgress = (RelativeLayout) findViewById(R.id.lyPlaybackVod_progress);
		mTvPlayTime = (TextView) findViewById(R.id.lyPlaybackVod_tvTime);
		mSeekPlayPos = (SeekBar) findViewById(R.id.lyPlaybackVod_pos);
		mTvPlayLength = (TextView) findViewById(R.id.lyPlaybackVod_tvLength);

		// 设置进度条监听器
		mSeekPlayPos.setOnSeekBarChangeListener(new SeekBarChangeListener());

		//动态控制第二个进度条
		mViewFileListSperator = findViewById(R.id.lyPlaybackVod_playCtrlSperator);
		mLyFileList = (RelativeLayout) findViewById(R.id.lyPlaybackVod_file);
		// 历史回放文件列表
		mFileGallery = (Gallery) findViewById(R.id.lyPlaybackVod_galleryFile);
		mSearchAdapter = new PlaybackFileAdapter(this);
		mFileGallery.setAdapter(mSearchAdapter);

		// 监听器
		mFileGallery.setOnItemClickListener(new SearchFileItemClick());
		mFileGallery.setOnItemSelectedListener(new SearchFileItemSelectedListener());

		// 创建回放控制器
		mPlayback = new Playback(this);
		mPlayback.setVideoView(mCamView);
		// Routes the player's begin, update, end and click callbacks to this activity.
		mPlayback.setPlayerListener(this);

		// 当前正在播放的回放文件列表设置到Adapter中
		hidePlayLayout();
		// The adapter gets the same list object that the click handlers index, so gallery
		// positions match mSearchList indices.
		mSearchAdapter.setData(mSearchList);
		mSearchAdapter.notifyDataSetChanged();

		// startVod can finish the activity when the privilege check fails; the following
		// hidePlayCtrl only schedules hiding if playback is running.
		startVod();
		hidePlayCtrl(HIDE_PLAY_DELAY);

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback pauses only if it is running, and the wake lock is dropped so the screen can
		// sleep while the activity is in the background; onResume reverses both.
		if (mPlayback.isViewing()) {
			releaseWakeLock();
			mPlayback.pause(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//退出视屏，需要关闭屏幕保护
		releaseWakeLock();
		stopVod();

		// stopVod has to run before this line because it dereferences mPlayback.
		mPlayback = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPlayback.isViewing()) {
			acquireWakeLock();
			mPlayback.pause(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected boolean onKeyBack()
	{
		// Called from the back icon; stops the stream before finishing. The click handler ignores
		// the false result.
		stopVod();
		finish();
		return false;
	}

	// 给类加上让屏幕常亮的属性，需要权限 android.permission.WAKE_LOCK
	private void acquireWakeLock() {
		// Creates and acquires a lock only when none is held; releaseWakeLock nulls the field, so
		// repeated start calls never stack acquisitions.
		if (mWakelock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					this.getClass().getCanonicalName());
			mWakelock.acquire();
		}
	}

	// 关闭让屏幕常量的属性
	private void releaseWakeLock() {
		if (mWakelock != null && mWakelock.isHeld()) {
			mWakelock.release();
			mWakelock = null;
		}
	}

	/**
	 * 停止等待动画
	 */
	public void hideLoading() {
		// Posting with zero delay moves the visibility change onto the handler's looper, the UI
		// thread the activity was built on, so a callback from another thread still updates the
		// view correctly.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// 停止动画
                mPBLoading.setVisibility(View.GONE);
			}

		}, 0);
	}

	/**
	 * 隐藏播放控制条(包括标题条)
	 */
	protected void hidePlayLayout() {
		mLyTitle.setVisibility(View.GONE);
		mLyPlayCtrl.setVisibility(View.GONE);
		mLyFileList.setVisibility(View.GONE);
		mLyPlayProgress.setVisibility(View.GONE);

		mViewProgressSperator.setVisibility(View.GONE);
		mViewFileListSperator.setVisibility(View.GONE);
	}

	/**
	 * 显示播放控制条(包括标题条)
	 */
	protected void showPlayLayout() {
		mLyTitle.setVisibility(View.VISIBLE);
		mLyPlayCtrl.setVisibility(View.VISIBLE);
		mLyFileList.setVisibility(View.VISIBLE);
		mLyPlayProgress.setVisibility(View.VISIBLE);

		mViewProgressSperator.setVisibility(View.VISIBLE);
		mViewFileListSperator.setVisibility(View.VISIBLE);
	}

	/**
	 * 延时收取播放控制条
	 *
	 * @param delay
	 *            //delay 延迟时长
	 */
	public void hidePlayCtrl(long delay) {
		// While playback is stopped nothing is scheduled and the overlays stay visible; otherwise
		// the pending hide is cancelled first so each interaction restarts the full delay.
		if (mPlayback.isViewing()) {
			mHandler.removeCallbacks(mHidePlayCtrlRunnable);
			mHandler.postDelayed(mHidePlayCtrlRunnable, delay);
		}
	}

	/**
	 * 在控制条未显示的时候点击，马上显示控制条，还会延时隐藏
	 * 在已经显示控制条的时候点击，则立即隐藏播放条
	 */
	public void showPlayCtrl() {
		//点击了如果当前页面已经显示出来了，然后再点击则将进行关闭
		if (mLyTitle.getVisibility() == View.VISIBLE) {
			// Title visibility stands for the whole overlay. A 10 ms delay hides it almost at
			// once, but only while playing, because hidePlayCtrl checks isViewing.
			hidePlayCtrl(10);
		} else {
			showPlayLayout();
			hidePlayCtrl(HIDE_PLAY_DELAY);
		}
	}

	/**
	 * 播放/停止视频供查阅录像回放视频
	 */
	protected void onPlayVod() {
		// Toggles: starts when stopped, stops when playing; both the centre button and the stop
		// button land here.
		if (!mPlayback.isViewing()) {
			// 文件名称为空，则重新开始播放
			if (mVodFile == null) {
				// With no current file and an empty list nothing starts, and only the hide timer
				// is touched.
				if (mSearchList.size() > 0) {
					mVodFile = mSearchList.get(0);
				}
			}

			if (mVodFile != null) {
				startVod();
				// Must follow startVod, which resets the seek bar to 0; stopping at progress 120
				// makes the next start resume at 120.
				mPlayback.setPlayTime(mResumeSecond);
			}

			hidePlayCtrl(HIDE_PLAY_DELAY);
		} else {
			// Stopping keeps the current offset in mResumeSecond. The next play calls setPlayTime with
			// it after startVod resets the seek bar.
			mResumeSecond = mSeekPlayPos.getProgress();
			stopVod();
			mHandler.removeCallbacks(mHidePlayCtrlRunnable);
		}
	}

	/**
	 * 单触拍摄(截图触发)
	 */
	protected void onSnapshot() {
		if (mPlayback.isViewing()) {

			// The snapshot directory is created before the file is written into it.
			RealPlay.createSnapshotPath();

			// The file name is the snapshot directory, then "<vehicle name> - <date>.png".
			String strSnapshot = new File(RealPlay.SNAPSHOT_PATH).getPath()
					+ "/" + mVehicle.getVehiName() + " - "
					+ DateUtil.dateSwitchStringEx(new Date()) + ".png";

			// On success the toast shows the snapshot directory with the external storage root and
			// its separator removed, giving a shorter relative path.
			if (mPlayback.savePngFile(strSnapshot)) {
				Toast.makeText(this,
						getText(R.string.preview_capture_save)
								+ RealPlay.SNAPSHOT_PATH.replaceAll(
										Environment.getExternalStorageDirectory()
												.toString() + File.separator, ""),
						Toast.LENGTH_SHORT).show();
			}
		}

		hidePlayCtrl(HIDE_PLAY_DELAY);
	}

	/**
	 * 静音/打开 声音
	 */
	protected void onSound() {
		if (mPlayback.isViewing()) {
			// Toggles audio, then refreshes the sound icon to match the new state.
			if (!mPlayback.isSounding()) {
				mPlayback.playSound();
			} else {
				mPlayback.stopSound();
			}

			// 更新控制状态
			updateSoundCtrl();
		}

		hidePlayCtrl(HIDE_PLAY_DELAY);
	}

	/**
	 * 停止视频
	 */
	protected void stopVod() {
		mPlayback.StopVod();
		// 停止动画
        mPBLoading.setVisibility(View.GONE);
		// Swaps the stop button to the play icon because isViewing is now false.
		updatePlayCtrl();
		// 关闭屏幕常亮
		releaseWakeLock();
	}

	/**
	 * 开始视频
	 */
	protected void startVod() {
		// Stopping first releases any previous stream and wake lock before a new file starts.
		stopVod();

		// Without privilege "621" a toast is shown and the activity closes without starting
		// playback.
		if (!gViewerApp.checkPrivi("621")) {
			Toast.makeText(this, getText(R.string.no_privi), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Every entry whose name equals the current file is flagged as playing and all others are
		// cleared; the adapter refresh below redraws the highlight.
		for (int i = 0; i < mSearchList.size(); i++) {
			if (mSearchList.get(i).getName().equals(mVodFile.getName())) {
				mSearchList.get(i).setIsPlaying(true);
			} else {
				mSearchList.get(i).setIsPlaying(false);
			}
		}


		mTvTitle.setText(mVehicle.getVehiName() + "  " + mVehicle.getChannelName(mVodFile.getChn()) + "  " + mVodFile.getFileTime());

		mSeekPlayPos.setSecondaryProgress(0);
		mSeekPlayPos.setProgress(0);
		// Length in seconds, inclusive of both ends: begin 3600 and end 3659 give a max of 60.
		mSeekPlayPos.setMax(mVodFile.getEndTime() - mVodFile.getBeginTime()+1);
		mSearchAdapter.notifyDataSetChanged();

		mTvPlayTime.setText(DateUtil.secondSwitchHourString(mVodFile.getBeginTime()));
		mTvPlayLength.setText(DateUtil.secondSwitchHourString(mVodFile.getEndTime()));
		// The spinner stays visible until onBeginPlay calls hideLoading.
		mPlayback.StartVod(mVodFile.getFileInfo());
		// 显示动画
		mPBLoading.setVisibility(View.VISIBLE);
		mBnPlay.setVisibility(View.GONE);

		enablePlayCtrl(true);
		updatePlayCtrl();
		acquireWakeLock();
		hidePlayCtrl(HIDE_PLAY_DELAY);

	}

	/**
	 * 更新播放控制状态
	 */
	protected void updatePlayCtrl() {
		// The sound icon is refreshed only while playing; when stopped it keeps its last image.
		if (mPlayback.isViewing()) {
			mBnStop.setImageResource(R.drawable.preview_btn_stop);
			updateSoundCtrl();
		} else {
			mBnStop.setImageResource(R.drawable.preview_btn_play);
		}
	}

	/**
	 * 更新声音控制按钮
	 */
	protected void updateSoundCtrl() {
		if (mPlayback.isSounding()) {
			mBnSound.setImageResource(R.drawable.preview_btn_sound_open);
		} else {
			mBnSound.setImageResource(R.drawable.preview_btn_sound_close);
		}
	}

	/**
	 * 设置播放控制是否可用
	 *
	 * @param enable
	 *            是否可用
	 */
	protected void enablePlayCtrl(boolean enable) {
		mBnSnapshot.setEnabled(enable);
		mBnSound.setEnabled(enable);
	}

	final class HidePlayCtrlRunnable implements Runnable {
		// 延时返回然后隐藏播放控制条
		public void run() {
			hidePlayLayout();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		// 播放视频播放控制点击事件处理函数
		public void onClick(View v) {
			if (v.equals(mBnPlay)) {
				onPlayVod();//中间的播放按钮初始状态应该是隐藏的
			} else if (v.equals(mBnStop)) {
				onPlayVod();
			} else if (v.equals(mBnSnapshot)) {
				onSnapshot();
			} else if (v.equals(mBnSound)) {
				onSound();
			} else if (v.equals(mIvBack)) {
			    onKeyBack();
			}
		}

	}

	final class SearchFileItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position is used directly as an index into mSearchList, which holds because the
			// adapter was given that same list.
			SearchFile searchFile = mSearchList.get(position);
			Boolean bSameFile = false;
			// bSameFile is true when the clicked file is already playing. In that case the
			// click is ignored.
			if (mVodFile != null) {
				// Files are compared by name, so a click on the file already playing does not
				// restart it.
				if (mVodFile.getName().equals(searchFile.getName())) {
					bSameFile = true;
				}
			}

			if (!bSameFile) {
				mVodFile = searchFile;
				startVod();
				hidePlayCtrl(HIDE_PLAY_DELAY);
			}
		}
	}

	final class SearchFileItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			hidePlayCtrl(HIDE_PLAY_DELAY);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			hidePlayCtrl(HIDE_PLAY_DELAY);
		}


	}

	final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mIsSeeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mIsSeeking = false;
			// The seek happens only on release, with the progress taken as seconds from the file's
			// begin time.
			int progress = mSeekPlayPos.getProgress();
			mPlayback.setPlayTime(progress);
		}

	}

	@Override
	public void onBeginPlay() {
		hideLoading();
	}

	@Override
	public void onEndPlay() {
		// The loop keeps the last index whose name matches. If none matches it stays -1, and with
		// a non-empty list the next step plays index 0.
		int currPlayBack = -1;

		for (int i=0; i<mSearchList.size(); i++) {
			if (mSearchList.get(i).getName().equals(mVodFile.getName())) {
				currPlayBack = i;
			}
		}

		// Advances until the last file: with three files and current index 2, 2 < 2 is false and
		// playback simply ends.
		if (currPlayBack < mSearchList.size()-1) {
			mVodFile = mSearchList.get(currPlayBack+1);
			startVod();
		}
	}

	@Override
	public void onUpdatePlay(int nPos, int nSecond) {
		// nPos goes to secondary progress and nSecond to the thumb; the clock shows begin plus
		// offset, so begin 3600 and nSecond 75 display the time for 3675 seconds.
		if (!mIsSeeking) {
			mSeekPlayPos.setSecondaryProgress(nPos);
			mSeekPlayPos.setProgress(nSecond);
			if (mVodFile != null) {
				mTvPlayTime.setText(DateUtil.secondSwitchHourString(mVodFile.getBeginTime() + nSecond));
			}
		}
	}

	@Override
	public void onClick(VideoView videoView, int channel) {
		// A tap on the video shows the overlays, or hides them if they are already showing.
		showPlayCtrl();
	}

	@Override
	public void onDbClick(VideoView videoView, int channel) {

	}

}
