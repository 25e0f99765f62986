/*
 * Manages a pool of 32 video tiles, each paired with a RealPlay player for the channel of the same
 * index. The tiles are shown either as a grid of mVideoMode columns by mVideoMode2 rows starting
 * at mBeginIndex, or as one maximized active tile. Clicks, swipes, vehicle changes and layout
 * changes update mActiveIndex, mBeginIndex and mShowMax and then call moveVideoView. moveVideoView
 * places the tiles and calls playView, which starts the visible channels, stops the others and
 * refreshes the preview activity's play bar. Sound, recording, snapshots, PTZ and talkback act on
 * the active tile or the visible page. setGViewApp and setPreviewActivity must run before the
 * first layout, because the posted moveVideoView reaches both objects.
 */
package net.renvonia.cmsv6.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.icarvisions.iCarView.R;

import java.io.File;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.common.play.RealPlay;
import net.renvonia.common.play.Talkback;
import net.renvonia.common.play.VideoView;

public class VideoGroupLayout extends RelativeLayout{
	
	private static final String TAG 			= "VideoGroupLayout";

	/**
	 * Number of grid columns; moveVideoView divides the width by it, and a value of 1 means
	 * single-channel mode.
	 */
	private int mVideoMode 						= 2;
	/**
	 * Number of grid rows; the page size is mVideoMode * mVideoMode2, which is 4 by default.
	 */
	private int mVideoMode2 					= 2;
	/**
	 * Index of the focused tile; it is also the channel index of its RealPlay.
	 */
	private int mActiveIndex 					= 0;
	/**
	 * The pool is created once and tiles are only shown or hidden; grid placement wraps indexes
	 * modulo this count.
	 */
	private static final int VIDEO_VIEW_COUNT 	= 32;
	private int nMode;
	
	private GViewerApp gViewerApp;
	private PreviewActivity mPreviewActivity;	
	private Context mContext;
	private VideoView [] mVideoView;
	private RealPlay [] mRealPlay;
	/**
	 * True when only the active tile fills the whole layout.
	 */
	private boolean mShowMax 					= false;
	/**
	 * Channel count of the current vehicle; it stays 4 until setViewDev replaces it.
	 */
	private int mChannelCount 					= 4;
	/**
	 * First tile of the visible grid page; updateBeginIndex keeps it at a multiple of the page
	 * size.
	 */
	private int mBeginIndex 					= 0;
	/**
	 * Stays empty until setViewDev runs; several methods skip the vehicle lookup while it is
	 * empty.
	 */
	private String mVehiIDNO 					= "";
	/**
	 * App-level sound switch, kept apart from each player's own isSounding state.
	 */
	private boolean mIsSounding 				= false;
	/**
	 * Set 3000 ms in the past so the first denied-privilege toast appears at once.
	 */
	private long mSoundTipTime 					= System.currentTimeMillis() - 3000;
	private long mRecordTipTime 				= System.currentTimeMillis() - 3000;
	/**
	 * Created lazily on the first talkback and reused after that.
	 */
	private Talkback mTalkback 					= null;
	private boolean mIsTalkback 				= false;
	
	public VideoGroupLayout(Context context) {
		super(context);
		initLayout(context);
	}
	
	public VideoGroupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}
	
	public VideoGroupLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}
	
	/**
	 * Builds all tiles before gViewerApp is set, so no playback can start here.
	 */
	private void initLayout(Context context){
		mContext = context;
		createVideoView();
		setLongClickable(true);
	}
	
	/**
	 * Re-applies the orientation rule for the current mShowMax through MainActivity.mMainActivity.
	 */
	public void onResume()
    {
		Log.i(TAG,"onResume: selectScreentDirection " + mShowMax);
		
		selectScreentDirection();
	}
	
	public void onPause() {
		
	}
	
	public void setGViewApp(GViewerApp gViewerApp)
	{
		this.gViewerApp = gViewerApp;
	}
	
	public void setPreviewActivity(PreviewActivity previewActivity) {
		this.mPreviewActivity = previewActivity;
	}
	
	public void getMetrics(DisplayMetrics dm) {
		mPreviewActivity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	}
	
	/**
	 * Binds RealPlay i to VideoView i, gives every player one shared PlayListener and puts the
	 * focus highlight on tile 0.
	 */
	public void createVideoView() {
		PlayListener playListener 		= new PlayListener(); 
		mVideoView 						= new VideoView[VIDEO_VIEW_COUNT];
		mRealPlay 						= new RealPlay[VIDEO_VIEW_COUNT];
		VideoView videoView; 
		RealPlay realPlay;
		for(int i = 0; i < VIDEO_VIEW_COUNT; i++) {
			realPlay 	= new RealPlay(mContext);
			videoView 	= new VideoView(mContext, i);
			
			realPlay.setPlayerListener(playListener);
			realPlay.setVideoView(videoView);
			
			// Gives each tile its own id of 1000 plus its index.
			videoView.setId(1000 + i);
			videoView.setVisibility(View.VISIBLE);
			videoView.setScaleType(ImageView.ScaleType.FIT_XY);
			videoView.setClickable(false);
			videoView.setFocusable(false);
			videoView.setDrawFocus(true);
		 	videoView.setFocusableInTouchMode(false);
		 	videoView.setHapticFeedbackEnabled(false);
			
			mRealPlay[i] = realPlay;
			mVideoView[i] = videoView;
			addView(videoView);
		}
		
		mActiveIndex = 0;
		mBeginIndex = 0;
		
		mVideoView[0].setIsFocus(true);
	}
	
	final class ResizeVideoView implements Runnable {
        public final void run() {
        	moveVideoView();
        }
    }
	
	@Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed)
        {
            // Runs only when the bounds changed, and after a 100 ms delay, so moveVideoView reads
            // the settled width and height.
            postDelayed(new ResizeVideoView(), 100L);
        }
    }
	
	/**
	 * Does nothing when the index is already active; otherwise it moves the highlight and, through
	 * updateSound, moves the audio to the new tile.
	 */
	public void switchActiveView(Integer currentIndex) {
		
		if (mActiveIndex != currentIndex)
		{
			mVideoView[mActiveIndex].setIsFocus(false);
			mVideoView[mActiveIndex].invalidate();
			mActiveIndex = currentIndex;
			mVideoView[mActiveIndex].setIsFocus(true);
			mVideoView[mActiveIndex].invalidate();
			
			updateSound();
		}
	}
	
	public void clickVideoView(Integer currentIndex) {
		switchActiveView(currentIndex);
	}
	
	/**
	 * Toggles between grid and maximized view around the tapped tile, then lays out and restarts
	 * playback.
	 */
	public void dbclickVideoView(Integer currentIndex) {
		mShowMax = !mShowMax;
		switchActiveView(currentIndex);
		moveVideoView();
		updatePlayBar();
		postInvalidate();
	}
	
	/**
	 * In maximized view this steps one channel and wraps at mChannelCount. In the grid it turns a
	 * page only when the channels outnumber the page, e.g. with 2x2 and 10 channels, begin 8 gives
	 * 12 and wraps to 0.
	 */
	public void moveNextView() {
		if(mShowMax) {
			int index = mActiveIndex + 1;
			if(index >= mChannelCount) {
				index = 0;
			}
			switchActiveView(index);
			updateBeginIndex();
			moveVideoView();
			updatePlayBar();
		}
		else {
			int count = mVideoMode * mVideoMode2;
			if(mChannelCount > count){
				int index = mBeginIndex + count;
				if(index >= mChannelCount){
					index = 0;
				}
				switchActiveView(index);
				updateBeginIndex();
				moveVideoView();
				updatePlayBar();
			}
		}
	}
	
	/**
	 * Wrapping back from page 0 targets the last page, e.g. 2x2 with 10 channels gives (10/4)*4 =
	 * 8. With 8 channels it gives 8, which becomes 7 because 8 % 4 == 0, and updateBeginIndex then
	 * sets begin to 4.
	 */
	public void movePrevView() {
		if(mShowMax) {
			int index = mActiveIndex - 1;
			if(index < 0) {
				index = mChannelCount - 1;
			}
			switchActiveView(index);
			updateBeginIndex();
			moveVideoView();
			updatePlayBar();
		}
		else {
			int count = mVideoMode * mVideoMode2;
			if(mChannelCount > count){
				int index = mBeginIndex - count;
				if(index < 0){
					index = (mChannelCount / count) * count;
					if(mChannelCount % count == 0) 
						index--;
				}
				switchActiveView(index);
				updateBeginIndex();
				moveVideoView();
				updatePlayBar();
			}
		}
	}
	
	/**
	 * Keeps mBeginIndex when the active tile is already on the page. Otherwise it scans multiples
	 * of the page size, e.g. active 6 with page 4 gives begin 4.
	 */
	protected void updateBeginIndex() {
		int wndCount = mVideoMode * mVideoMode2;
		if((mActiveIndex >= mBeginIndex) && 
			(mActiveIndex < mBeginIndex + wndCount)) {
		}
		else {
			int index = 0;
			while(true) {
				if((mActiveIndex >= index) && 
					(mActiveIndex < index + wndCount)) {
					mBeginIndex = index;
					break;
				}
				index += wndCount;
			}
		}
	}
	
	/**
	 * Leaves 2 pixels so a 1 pixel border stays on each side. The maximized tile is placed at
	 * margin 1 and every other tile is hidden.
	 */
	protected void moveVideoView() {
		int w = getWidth();
		if(w > 0) w -= 2;
		
		int h = getHeight();
		if(h > 0) h -= 2;
		
		if(mShowMax) {
			for(int i = 0; i< VIDEO_VIEW_COUNT; i++) {
				if(i != mActiveIndex) {
					mVideoView[i].setVisibility(View.GONE);
				}
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
			lp.leftMargin = 1;
			lp.topMargin = 1;
			
			mVideoView[mActiveIndex].setVisibility(View.VISIBLE);
			mVideoView[mActiveIndex].setLayoutParams(lp);
			mVideoView[mActiveIndex].setScaleType(ImageView.ScaleType.CENTER_CROP);
			mVideoView[mActiveIndex].invalidate();
		}
		else {
			// Each cell gets a 1 pixel gap through the i*1 and j*1 margins, e.g. a width of 722
			// becomes 720, giving 360-pixel cells with the second column at leftMargin 361.
			int video_width = w / mVideoMode;
			int video_height = h / mVideoMode2;
			int beginIndex = mBeginIndex;
			int total = mVideoMode * mVideoMode2;
			int index = 0;
			
			for(int i = 0; i < mVideoMode2; i++) {
				for(int j = 0; j < mVideoMode; j++) {
					// The modulo lets a page that starts near the end of the pool continue at tile
					// 0.
					index = (mVideoMode * i + j + beginIndex) % VIDEO_VIEW_COUNT;
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(video_width, video_height);
					lp.topMargin = i * 1 + video_height * i;
					lp.leftMargin = j * 1 + video_width * j;
					
					mVideoView[index].setVisibility(View.VISIBLE);
					mVideoView[index].setLayoutParams(lp);
					mVideoView[index].setLongClickable(true);
					mVideoView[index].setScaleType(ImageView.ScaleType.CENTER_CROP);
					mVideoView[index].invalidate();
					
					Log.i(TAG,"moveVideoView: index = " +  index);
				}
			}
			// Hides every tile outside the page. In the wrapped case, begin 30 with 4 cells gives
			// an end of 34 % 32 = 2, so tiles 2..29 are hidden while 30, 31, 0 and 1 stay visible.
			int endIndex = beginIndex + total;
			if(endIndex >= VIDEO_VIEW_COUNT) {
				endIndex = endIndex % VIDEO_VIEW_COUNT;
				for(int i = endIndex; i < beginIndex; i++ ) {
					mVideoView[i].setVisibility(View.GONE);
					mVideoView[i].setLongClickable(false);
				}
			}
			else {
				for(int i = 0; i < beginIndex; i++ ) {
					mVideoView[i].setVisibility(View.GONE);
					mVideoView[i].setLongClickable(false);
				}
				for(int i = endIndex; i < VIDEO_VIEW_COUNT; i++) {
					mVideoView[i].setVisibility(View.GONE);
					mVideoView[i].setLongClickable(false);
				}
			}
		}
		// Each layout change restarts or stops streams to match what is now visible.
		playView();
	}
	
	public void stopAllAV() {
		for(int i = 0; i < VIDEO_VIEW_COUNT; i++) {
			mRealPlay[i].StopAV();
		}
		
		stopTalkback();
	}
	
	/**
	 * Gives the app's nmode to the players of the vehicle's channels only.
	 */
	public void setNMode(VehicleInfo vInfo){
		nMode 	= gViewerApp.getnmode();
		int chnCount = vInfo.getChnCount();
		
		for(int i = 0; i < chnCount; i++){
			mRealPlay[i].setnMode(nMode);
		}
	}
	
	/**
	 * Binds players to the vehicle's channels and clears the unused ones with empty info. One
	 * channel forces 1x1 view; more channels force page 0, at least 2x2, and grid view. When none
	 * of this state changes, no layout and no playView call happens here.
	 */
	public void setViewDev(VehicleInfo vInfo) {
		boolean redraw = false;
		mVehiIDNO = vInfo.getVehiIDNO();
		int chnCount = vInfo.getChnCount();
		
		//设置播放的摄像头
		for(int i = 0; i < chnCount; i++){
			mRealPlay[i].setViewInfo(vInfo.getVehiName(), vInfo.getVideoDevIdno(), i, vInfo.getChannelName(i));
		}
		
		for(int i = chnCount; i < VIDEO_VIEW_COUNT; i++){
			mRealPlay[i].setViewInfo("", "", i, "");
		}
		
		mChannelCount = vInfo.getChnCount();
		
		Log.i(TAG,"通道数目 " + mChannelCount);
		if(mChannelCount == 1)
		{
			if(mVideoMode != 1 || mBeginIndex != 0)
			{
				mVideoMode = 1;
				mVideoMode2 = 1;
				mBeginIndex = 0;
				switchActiveView(0);
				redraw = true; 
			}
		}
		else 
		{
			if( mBeginIndex != 0 )
			{
				mBeginIndex = 0;
				switchActiveView(0);
				redraw = true;
			}
			
			if( mVideoMode == 1 )
			{
				mVideoMode = 2;
				mVideoMode2 = 2;
				redraw = true;
			}
			
			if(mShowMax) 
			{
				mShowMax = false;
				redraw = true;
			}
		}
		
		if(redraw) 
		{
			moveVideoView();
		}
	}
	
	public void playView() {
		// Without this privilege nothing starts or stops and the play bar is left unchanged.
		if(!gViewerApp.checkPrivi("621")) {
			Toast.makeText(mContext, mContext.getText(R.string.no_privi), Toast.LENGTH_SHORT).show();
			return;
		}
		VehicleInfo vInfo = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
		// Single view: starts only the active channel and stops any other player that is still
		// viewing.
		if(mShowMax || mVideoMode == 1) {
			if( null != vInfo ) {
				for(int i = 0; i < vInfo.getChnCount();i++){
					if(i == mActiveIndex) {
						mRealPlay[i].StartAV(false);
						updateSound();
					}
					else if(mRealPlay[i].isViewing()) {
						mRealPlay[i].StopAV();
					}
				}
			}
		}
		else { 
			if( null != vInfo ) {
				// Grid view: starts the channels in [begin, begin + page) and stops every other
				// channel of the vehicle. Players beyond the channel count are left alone.
				int startIndex = mBeginIndex;
				int endIndex = startIndex + mVideoMode2 * mVideoMode;
				
				for(int i = 0; i < vInfo.getChnCount();i++){
					if( (i >= startIndex) && (i < endIndex) ) {
						mRealPlay[i].StartAV(false);
						updateSound();
					}
					else {
						
						mRealPlay[i].StopAV();
					}
				}
			}
		}
		updatePlayBar();
	}
	
	private void updatePlayBar() {
		
		mPreviewActivity.updatePlayBar();
	}
	
	/**
	 * In grid view this is true only when every visible channel that exists is viewing. It stays
	 * true when the page holds no existing channel, and it is false when no vehicle is set.
	 */
	public boolean isViewing() {
		if(mShowMax || mVideoMode == 1) {
			return mRealPlay[mActiveIndex].isViewing();
		}
		else {
			if( !mVehiIDNO.equals("")) {
				VehicleInfo vInfo = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
				boolean viewing = true;
				int startIndex = mBeginIndex;
				int endIndex = startIndex + mVideoMode2 * mVideoMode;
				
				for(int i = startIndex; i < endIndex; i++) {
					if( (i >= vInfo.getChnCount()) )
						break;
					
					if( !mRealPlay[i].isViewing() ) {
						viewing = false;
					}
				}
				return viewing;
			}
		}
		return false;
	}
	
	/**
	 * True only when every existing channel on the visible page records; a page with none of them
	 * counts as not recording.
	 */
	public boolean isRecording() {
		if(mShowMax || mVideoMode == 1) {
			return mRealPlay[mActiveIndex].isRecording();
		}
		else {
			
			if( !mVehiIDNO.equals("")) {
				VehicleInfo vInfo = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
				int startIndex = mBeginIndex;
				int endIndex = startIndex + mVideoMode2 * mVideoMode;
				int count = 0;
				int recordCount = 0;
				
				for(int i = startIndex; i < endIndex; i++) {
					if( (i >= vInfo.getChnCount()) )
						break;
					
					if( mRealPlay[i].isRecording() ) {
						recordCount++;
						count++;
					}
					else {
						count++;
					}
				}
				
				if( count == 0 )
					return false;
				
				if( recordCount == count )
					return true;
			}
		}
		return false;
	}
	
	public boolean isSounding() {
		return mIsSounding;
	}
	
	/**
	 * In grid view it tries a snapshot on every tile of the page whether viewing or not. The toast
	 * shows the snapshot path without the external-storage prefix.
	 */
	public void capturePng() {
		boolean savePngFile = false;
		
		if(mShowMax || mVideoMode == 1) {
			boolean bViewing 	= mRealPlay[mActiveIndex].isViewing();
			if(bViewing) {
				savePngFile = mRealPlay[mActiveIndex].savePngFile();
			}
			else {
				Toast.makeText(mContext, mContext.getText(R.string.preview_focus_not_viewing_tip), Toast.LENGTH_SHORT).show();
			}
		}
		else {
			boolean viewing = false;
			int startIndex = mBeginIndex;
			int endIndex = startIndex + mVideoMode2 * mVideoMode;
			
			for(int i = startIndex; i < endIndex; i++) {
				if( mRealPlay[i].isViewing() ) {
					viewing = true;
				}
				
				if( mRealPlay[i].savePngFile() ) {
					savePngFile = true;
				}
			}
			
			if( !viewing ) {
				Toast.makeText(mContext, mContext.getText(R.string.preview_not_viewing_tip), Toast.LENGTH_SHORT).show();
			}
		}
		
		if(savePngFile) {
			Log.e(TAG,"capturePng: " + RealPlay.SNAPSHOT_PATH);
			Toast.makeText(mContext, mContext.getText(R.string.preview_capture_save) + 
					RealPlay.SNAPSHOT_PATH.replaceAll(Environment.getExternalStorageDirectory().toString() + File.separator, ""), Toast.LENGTH_SHORT).show();
		}
	}
	
	public boolean isFocusViewing() {
		return mRealPlay[mActiveIndex].isViewing();
	}
	
	public void ptzControl(int ptzCmd, int value) {
		
		mRealPlay[mActiveIndex].ptzControl(ptzCmd, value);
	}
	
	/**
	 * A denied check always returns false, but the toast appears at most once every 3 seconds.
	 */
	protected boolean checkRecordPrivi() {
		if( !gViewerApp.checkPrivi("627") ) {
			if( System.currentTimeMillis() - mRecordTipTime >= 3000 ) {
				Toast.makeText(mContext, mContext.getText(R.string.no_privi), Toast.LENGTH_SHORT).show();
				mRecordTipTime = System.currentTimeMillis();
			}
			return false;
		}
		return true;
	}
	
	protected boolean checkSoundPrivi() {
		if( !gViewerApp.checkPrivi("622") ) {
			if( System.currentTimeMillis() - mSoundTipTime >= 3000 ) {
				Toast.makeText(mContext, mContext.getText(R.string.no_privi), Toast.LENGTH_SHORT).show();
				mSoundTipTime = System.currentTimeMillis();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Toggles recording. In grid view isRecording decides the direction, so a page where only some
	 * channels record starts recording on all of them rather than stopping.
	 */
	public void record() {
		if(mShowMax || mVideoMode == 1) {
			boolean bViewing 	= mRealPlay[mActiveIndex].isViewing();
			if(bViewing) {
				// 全屏实时
				if ( checkRecordPrivi() ) {
					boolean bRecording 	= mRealPlay[mActiveIndex].isRecording();
					if (bRecording) {
						// do Stop Record Action!!!
						boolean bStopRecord = mRealPlay[mActiveIndex].stopRecord();
						if(bStopRecord){
							Toast.makeText(mContext, mContext.getText(R.string.preview_record_save) 
									+ RealPlay.RECORD_PATH.replaceAll(Environment.getExternalStorageDirectory().toString() + File.separator, ""), Toast.LENGTH_SHORT).show();
						}
					} else {
						// do Start Record Action!!!
						mRealPlay[mActiveIndex].startRecord();
					}
				}
			}
			else {
				Toast.makeText(mContext, mContext.getText(R.string.preview_focus_not_viewing_tip), Toast.LENGTH_SHORT).show();
			}
		}
		else {
			if( !mVehiIDNO.equals("")) {
				if( checkRecordPrivi() ) {
					VehicleInfo vInfo = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
					
					int startIndex = mBeginIndex;
					int endIndex = startIndex + mVideoMode2 * mVideoMode;
					
					boolean bRecording = this.isRecording();
					if(bRecording) {
						boolean bStop = false;
						
						for(int i = startIndex; i < endIndex; i++) {
							if( (i >= vInfo.getChnCount()) )
								break;
							
							boolean bStopRecord = mRealPlay[i].stopRecord();
							if(bStopRecord)
								bStop = true;
						}
						
						if(bStop){
							Toast.makeText(mContext, mContext.getText(R.string.preview_record_save) + 
									RealPlay.RECORD_PATH.replaceAll(Environment.getExternalStorageDirectory().toString() + File.separator, ""), Toast.LENGTH_SHORT).show();
						}
					}
					else {
						boolean bStart = false;
						
						for(int i = startIndex; i < endIndex; i++) {
							if( (i >= vInfo.getChnCount()) )
								break;
							
							boolean bStartRecord = mRealPlay[i].startRecord();
							if(bStartRecord)
								bStart = true;
						}
						
						if(!bStart){
							Toast.makeText(mContext, mContext.getText(R.string.preview_not_viewing_tip), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			else{
				Toast.makeText(mContext, mContext.getText(R.string.preview_not_viewing_tip), Toast.LENGTH_SHORT).show();
			}
		}
		updatePlayBar();
	}
	
	/**
	 * Starting sound first stops talkback, so the two never run together. Stopping silences every
	 * channel of the vehicle.
	 */
	public void sound() {
		if(!mIsSounding) {
			// do Play Sound Action
			boolean bViewing 	= mRealPlay[mActiveIndex].isViewing();
			if(bViewing) {
				if ( checkSoundPrivi() ) {
					stopTalkback();
					mRealPlay[mActiveIndex].playSound();
					mIsSounding = true;
	
					updatePlayBar();
				}
			}
			else {
				Toast.makeText(mContext, mContext.getText(R.string.preview_focus_not_viewing_tip), Toast.LENGTH_SHORT).show();
			}
		}
		else {
			// do Stop Sound Action
			if( !mVehiIDNO.equals("")) {
				VehicleInfo vInfo = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
				
				for(int i = 0; i < vInfo.getChnCount();i++){
					mRealPlay[i].stopSound();
				}
			}
			mIsSounding = false;
			updatePlayBar();
		}
	}
	
	/**
	 * Called after focus changes and after each StartAV. While sound is on and the active tile is
	 * viewing but silent, it mutes the other channels and plays the active one.
	 */
	protected void updateSound() {
		if( mIsSounding) {
			boolean bViewing = mRealPlay[mActiveIndex].isViewing();
			boolean bSound = mRealPlay[mActiveIndex].isSounding();
			if ( bViewing && !bSound ) {
				VehicleInfo vInfo = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
				for(int i = 0; i < vInfo.getChnCount();i++){
					if(i == mActiveIndex)
						continue;
					
					mRealPlay[i].stopSound();
				}
			
				mRealPlay[mActiveIndex].playSound();
			}
		}
	}
	
	/**
	 * Same as the stop branch of sound, but it does nothing when sound is already off.
	 */
	protected void closeSound() {
		if( mIsSounding) {
			// do Stop Sound Action
			if( !mVehiIDNO.equals("")) {
				VehicleInfo vInfo = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
				
				for(int i = 0; i < vInfo.getChnCount();i++){
					mRealPlay[i].stopSound();
				}
			}
			mIsSounding = false;
			updatePlayBar();
		}
	}
	
	/**
	 * Toggles talkback to the vehicle's video device; starting closes any listening sound first.
	 */
	public void talkback() {
		if(!mIsTalkback) {
			closeSound();
			if(mTalkback == null) {
				mTalkback = new Talkback();
			}
			
			VehicleInfo vInfo = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
			mTalkback.startTalkback(vInfo.getVideoDevIdno(), 0);
			mIsTalkback = true;
			
			updatePlayBar();
		}
		else {
			stopTalkback();
		}
	}
	
	/**
	 * Does nothing unless talkback is active, so stopAllAV and sound can call it freely.
	 */
	public void stopTalkback() {
		if(mIsTalkback) {
			mTalkback.stopTalkback();
			mIsTalkback = false;
			updatePlayBar();
		}
	}
	
	/**
	 * Turns tile gestures reported by each RealPlay into focus, zoom and paging actions on this
	 * layout.
	 */
	final class PlayListener implements RealPlay.PlayListener {

		@Override
		public void onBeginPlay() {
			
		}

		@Override
		public void onClick(VideoView videoView, int index) {
			switchActiveView(index);
		}

		/**
		 * Differs from dbclickVideoView: it also tells the player its maximized state and switches
		 * the screen orientation.
		 */
		@Override
		public void onDbClick(VideoView videoView, int index) {

			Log.i(TAG,"onDbClick: selectScreentDirection " + mShowMax);
			
			mShowMax = !mShowMax;
			mRealPlay[index].setIsMaxPlay(mShowMax);
			
			switchActiveView(index);
			moveVideoView();
			updatePlayBar();
			postInvalidate();
			
			selectScreentDirection();
			
		}

		@Override
		public void onPtzCtrl(VideoView videoView, int ptzType) {
		}

		@Override
		public void onMoveLeft(VideoView videoView, int index) {
			movePrevView();
		}

		@Override
		public void onMoveRight(VideoView videoView, int index) {
			moveNextView();
		}
		
	}
	
	/**
	 * Maximized view lets the screen rotate, while grid view locks it to portrait.
	 */
	public void selectScreentDirection()
	{
		Log.i(TAG,"selectScreentDirection: mShowMax = "+ mShowMax);
		if (mShowMax)
		{
			Log.i(TAG,"selectScreentDirection: SCREEN_ORIENTATION_UNSPECIFIED");
			MainActivity.mMainActivity.selectScreentDirection(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			Log.i(TAG,"selectScreentDirection: SCREEN_ORIENTATION_PORTRAIT");
			MainActivity.mMainActivity.selectScreentDirection(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	public boolean getIsShowMax() {
		return mShowMax;
	}
	
	/**
	 * Changes only the flag; nothing is laid out or played until moveVideoView runs.
	 */
	public void setIsShowMax(boolean isShowMax) {
		this.mShowMax = isShowMax;
	}
	
	public int getCurrentIndex() {
		return mActiveIndex;
	}
	
	/**
	 * Changes the index without moving the focus highlight, and later switchActiveView calls
	 * compare against this value.
	 */
	public void setCurrentIndex(int index) {
		mActiveIndex = index;
	}
	
	/**
	 * Same toggle as the double-click callback, but without changing the screen orientation.
	 */
	public void showOnceVideo(int index) {
		mShowMax = !mShowMax;
		mRealPlay[index].setIsMaxPlay(mShowMax);
		switchActiveView(index);
		moveVideoView();
		updatePlayBar();
		postInvalidate();
	}
	
	public boolean isTalkback() {
		return mIsTalkback;
	}
	
}
