/*
 * Lists recorded video files found for the chosen vehicle and opens a picked file for playback.
 * The search icon starts PlaybackSearchActivity; on RESULT_OK, onActivityResult reloads the
 * vehicle and calls startSearch, which opens a native search handle, starts the search variant
 * matching the device type and schedules SearchRunnable. The poll drains records into mSearchList
 * every 200 ms until the native side reports the end or a failure, while a 30-second timeout can
 * cancel it. mSearchHandle is shared state: zero means no search is open, and startSearch,
 * stopSearch and the poll all test it.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonia.gviewer.NetClient;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.icarvisions.iCarView.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.renvonia.cmsv6.adapter.PlaybackListAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.SearchFile;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.ToastUtil;
import net.renvonia.common.view.WaitDialog;

public class PlaybackListActivity extends Activity implements WaitDialog.WaitCancelListener{
	private static final Logger logger = LoggerFactory.getLogger();
	private ImageView mIvSearch;
	private GViewerApp gViewerApp;
	/**
	 * Created during construction on the main thread, so the poll and the timeout both run on the
	 * UI thread and may touch views directly.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Cleared before each search, filled by the poll, then handed both to the adapter and to the
	 * application for the playback screen.
	 */
	private List<SearchFile> mSearchList = new ArrayList<SearchFile>();
	/**
	 * Zero means no search is open; startSearch opens one only at zero and stopSearch resets it to
	 * zero after closing.
	 */
	private long mSearchHandle = 0;
	/**
	 * Kept as one instance so removeCallbacks can find and drop every pending post of it.
	 */
	private SearchRunnable mSearchRunnable = new SearchRunnable();
	private WaitDialog mWaitDialog;
	private VehicleInfo mPlaybackVehicle;
	private TextView mTvTitle;	
	/**
	 * 视频列表布局
	 */
	protected ProgressBar mWaittingBar;
	protected TextView mListTvLoadTip;
	protected ListView mListView;
	protected RelativeLayout mListLayoutNull;
	protected ImageView mListIvNullData;
	protected TextView mListTvNullData;
	protected RelativeLayout mListLayoutError;
	protected ImageView mListIvError;
	protected TextView mListTvError;
	protected ImageView mListIvReflash;
	protected TextView mListTvReflash;
	protected ReflashClickListener mReflashListener;
	
	protected PlaybackListAdapter mSearchAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.playback_list);	
		
		gViewerApp = (GViewerApp) getActivity().getApplication();
		
		PropertyConfigurator.getConfigurator(getActivity()).configure();
		gViewerApp = (GViewerApp) getActivity().getApplication();
		
		mTvTitle = (TextView) findViewById(R.id.track_textview_title);
		//初始化相关view
		PlayClickListener click = new PlayClickListener();
		PlayTouchListener touch = new PlayTouchListener();
		mIvSearch = (ImageView) findViewById(R.id.playback_iv_search);
		mIvSearch.setOnClickListener(click);
		mIvSearch.setOnTouchListener(touch);
		
		initListView(this);
		mSearchAdapter = new PlaybackListAdapter(getActivity(),new MyPlaybackItemClick());
		mListView.setAdapter(mSearchAdapter);
		// Both a row click and the adapter's own item callback lead to startVodFile with the same
		// position.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
				startVodFile(position);
			}
		});
		mListView.setCacheColorHint(0);
		mListView.setAlwaysDrawnWithCacheEnabled(true);
		
		// Initial state before any search: no spinner, the list hidden and the empty layout
		// showing a prompt to search first.
		hideListWaittingBar();
		
		setListNullTip(R.string.playback_search_first);
		
		onListLoadSuccess(true);
	}
	
	@Override
	public void onDestroy() {
		// Drops pending HTTP requests tied to this activity; cancelSearch then closes any open
		// native search and removes the timeout and poll so neither fires after destruction.
		AsyncHttpClient.cancelRequest(this);
		cancelSearch();
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}



	@Override
	public void onResume(){
		super.onResume();
		MainActivity.mMainActivity.selectScreentDirection(1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, and both the search screen and the playback screen use
		// request code 0, so RESULT_OK from either one starts a new search.
		if(resultCode == RESULT_OK){
			mSearchList.clear();
			// The vehicle is looked up from the device id stored in the application, which the
			// search screen is expected to have set.
			mPlaybackVehicle = gViewerApp.findVehicleWithVehiIdno(gViewerApp.getPlaybackDevice());
			mTvTitle.setText(mPlaybackVehicle.getVehiName());
			// Clears the empty-state text so an earlier message is not left showing while the new
			// search runs.
			setListNullTip("");
		    startSearch();
		}
	}
	
	protected void startVodFile(int position){
		// Playback needs privilege "621"; without it the user gets a toast and nothing opens.
		if(!gViewerApp.checkPrivi("621")){
			Toast.makeText(this, getText(R.string.no_privi), Toast.LENGTH_SHORT).show();
			return;
		}
		// The whole result list goes to the application and only the index goes in the intent, so
		// the playback screen reads the file at that position from the shared list.
		gViewerApp.setPlaybackFileList(mSearchList);
		Intent intent = new Intent();  
		intent.putExtra("devIdno", gViewerApp.getPlaybackDevice());
		intent.putExtra("position", position);
		intent.setClass(getActivity(), PlaybackVodActivity.class);
		startActivityForResult(intent,0);
	}
	
	final class MyPlaybackItemClick implements  PlaybackListAdapter.PlaybackItemClick{

		@Override
		public void onPlaybackItemClick(int position) {
			startVodFile(position);
		}
		
	}
	
	final class PlayTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				v.setBackgroundColor(getResources().getColor(R.color.title_btn_select_color));
			}else if (event.getAction() == MotionEvent.ACTION_UP){
				v.setBackgroundColor(0);
			}
			// Returning false leaves the event unconsumed, so the click listener still fires; the
			// highlight is set on down and cleared on up.
			return false;
		}
	}
	 
	  
	
	/***************************** click listener ***************************/
	final class PlayClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v.equals(mIvSearch)){
			    Intent intent = new Intent();  
	            intent.setClass(getActivity(), PlaybackSearchActivity.class);  
	            startActivityForResult(intent, 0);
			}
		}
	}
	
	protected void initListView(Activity activity){

		mWaittingBar = (ProgressBar)activity.findViewById(R.id.lyListContent_waitting);
		mListTvLoadTip = (TextView)activity.findViewById(R.id.lyListContent_tvLoadTip);
		mListView = (ListView)activity.findViewById(R.id.lyListContent_listView);
		mListLayoutNull = (RelativeLayout)activity.findViewById(R.id.lyListContent_lyNull);
		mListIvNullData = (ImageView)activity.findViewById(R.id.lyListContent_ivNull);
		mListTvNullData = (TextView)activity.findViewById(R.id.lyListContent_tvNull);
		mListLayoutError = (RelativeLayout)activity.findViewById(R.id.lyListContent_lyError);
		mListIvError = (ImageView)activity.findViewById(R.id.lyListContent_ivError);
		mListTvError = (TextView)activity.findViewById(R.id.lyListContent_tvError);
		mListIvReflash = (ImageView)activity.findViewById(R.id.lyListContent_ivReflash);
		mListTvReflash = (TextView)activity.findViewById(R.id.lyListContent_tvReflash);
		
		mReflashListener = new ReflashClickListener();		
		mListIvReflash.setOnClickListener(mReflashListener);
		mListTvReflash.setOnClickListener(mReflashListener);
	}
	
	//列表开始加载
	protected void onListBeginLoad(String strTipLoad){
		// strTipLoad must be non-null; an empty string hides the tip text instead of showing a
		// blank line.
		if(strTipLoad.isEmpty())
			mListTvLoadTip.setVisibility(View.GONE);
		else{
			mListTvLoadTip.setVisibility(View.VISIBLE);
			mListTvLoadTip.setText(strTipLoad);
		}
		mWaittingBar.setVisibility(View.VISIBLE);
		mListLayoutError.setVisibility(View.GONE);
		mListLayoutNull.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
	}
		
	//空数据提示初始化
	protected void setListNullTip(int idTip){
		mListTvNullData.setText(idTip);
	}
	protected void setListNullTip(String txtTip){
		mListTvNullData.setText(txtTip);
	}
	
	protected void hideListWaittingBar(){
		mWaittingBar.setVisibility(View.GONE);
	}
	
	//列表加载失败
	protected void onListLoadFailed(){
		hideListWaittingBar();
		mListLayoutError.setVisibility(View.VISIBLE);
		mListLayoutNull.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mListTvLoadTip.setVisibility(View.GONE);
	}
	
	//列表加载成功，param:列表是否为空
	protected void onListLoadSuccess(boolean blNull){
		
		hideListWaittingBar();
		mListTvLoadTip.setVisibility(View.GONE);
		mListLayoutError.setVisibility(View.GONE);
		// blNull true shows the empty layout in place of the list; false shows the list and hides
		// the empty layout.
		if(blNull == false){
			mListLayoutNull.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		else{
			mListLayoutNull.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}
	
	/*列表重新加载点击事件*/
	final class ReflashClickListener implements View.OnClickListener{
		@Override
		public void onClick(View arg0) {
			// startSearch does nothing while a handle is still open, so a retry only starts once
			// the previous search has been closed.
			mSearchList.clear();
			startSearch();
		}

	};
	
	
	protected void showLoading(){
		if(mWaitDialog == null){
			mWaitDialog = new WaitDialog(getActivity(), this);
		}
		mWaitDialog.show();
		// Each call posts another timeout; if the search has not been cancelled within 30 000 ms,
		// timeOutRunnable shows a toast and cancels it.
		mHandler.postDelayed(timeOutRunnable, 30*1000);
	}
	
	/**
	 * 隐藏加载动画
	 */
	protected void hideWaitDialog(){
		if(mWaitDialog != null && mWaitDialog.isShowing()){
			mWaitDialog.dismiss();
		}
	}
	
	@Override
	public boolean onWaitCancel() {
		cancelSearch();
		return false;
	}
	/**
	 * 超时未收到数据
	 */
	private Runnable timeOutRunnable = new Runnable() {
		@Override
		public void run() {
			//搜索超时
			ToastUtil.show(PlaybackListActivity.this, getString(R.string.search_time_out));
			cancelSearch();
		}
	};
	
	/**
	 * 取消搜索
	 */
	protected void cancelSearch(){	
		// Reached from the timeout, from the wait dialog's cancel, after a search ends and on
		// destroy; removeCallbacks drops every pending copy of the timeout, even when showLoading
		// posted several, and the poll, even when no handle was opened.
		mHandler.removeCallbacks(timeOutRunnable);
		mHandler.removeCallbacks(mSearchRunnable);
		stopSearch();	
		hideWaitDialog();
	}
	
	protected int getCalenderSecond(Calendar calendar){
		// Seconds since midnight, ignoring the date: 14:05:30 gives 14*3600 + 5*60 + 30 = 50730.
		return calendar.get(Calendar.HOUR_OF_DAY)*3600 + calendar.get(Calendar.MINUTE)*60 + calendar.get(Calendar.SECOND);
	}
	
	
	protected void startSearch(){
		// A second call while a search is open is ignored, so the loading dialog and timeout are
		// not stacked on a live search.
		if(0==mSearchHandle){
			showLoading();
			Calendar date = gViewerApp.getPlaybackDate();
			int nLocation = gViewerApp.getPlaybackLocation();
			mSearchHandle = NetClient.SFOpenSrchFile(mPlaybackVehicle.getVideoDevIdno(), nLocation, 2);
			mSearchList.clear();
			int nDevType =  mPlaybackVehicle.getDevType();
			Log.i("TAG","startSearch: nDevType = "+nDevType+"  mSearchHandle = " + mSearchHandle);
			// Types 1 and 7 use the plain search and type 6 the extended one; any other type opens
			// the handle but starts no search, yet the poll is still scheduled.
			switch(nDevType){
				case 1:
				case 7:
					Log.i("TAG","startSearch:  SFStartSearchFile--- mSearchHandle = "  + mSearchHandle + 
							"  date.get(Calendar.YEAR) = "+date.get(Calendar.YEAR)+
							"  date.get(Calendar.MONTH) = "+date.get(Calendar.MONTH)+
							"  date.get(Calendar.DAY_OF_MONTH) = "+date.get(Calendar.DAY_OF_MONTH)+
							"   gViewerApp.getPlaybackFileType() = "+gViewerApp.getPlaybackFileType()+
							"  gViewerApp.getPlaybackChannel() = "+ gViewerApp.getPlaybackChannel()+
							"   getCalenderSecond(gViewerApp.getPlaybackBegTime()) = "+ getCalenderSecond(gViewerApp.getPlaybackBegTime())+
							"  getCalenderSecond(gViewerApp.getPlaybackEndTime()) = "+ getCalenderSecond(gViewerApp.getPlaybackEndTime()));
					NetClient.SFStartSearchFile(mSearchHandle, 
							date.get(Calendar.YEAR),
							date.get(Calendar.MONTH)+1, 
							date.get(Calendar.DAY_OF_MONTH),
							gViewerApp.getPlaybackFileType(), gViewerApp.getPlaybackChannel(), 
							getCalenderSecond(gViewerApp.getPlaybackBegTime()), 
							getCalenderSecond(gViewerApp.getPlaybackEndTime()));
					
					break;
				case 6:

					// The alarm and the record, stream and storage types are all sent as zero.
					long nAlarm = 0;
					int ucRecType = 0;
					int ucStreamType = 0;
					int ucStorageType = 0;
					int nSelectedChannel = gViewerApp.getPlaybackChannel();
					// 99 表示全部通道
					if (99 == nSelectedChannel) {
						// Only the type-6 search gets this mapping; types 1 and 7 receive the
						// stored channel unchanged, 99 included.
						nSelectedChannel = -1;
					}
					Log.i("TAG","startSearch: SFStartSearchFile1078--- mSearchHandle = "  + mSearchHandle + 
							"  date.get(Calendar.YEAR) = "+date.get(Calendar.YEAR)+
							"  date.get(Calendar.MONTH) = "+date.get(Calendar.MONTH)+
							"  date.get(Calendar.DAY_OF_MONTH) = "+date.get(Calendar.DAY_OF_MONTH)+
							"   gViewerApp.getPlaybackFileType() = "+gViewerApp.getPlaybackFileType()+
							"  nSelectedChannel = "+ nSelectedChannel+
							"   getCalenderSecond(gViewerApp.getPlaybackBegTime()) = "+ getCalenderSecond(gViewerApp.getPlaybackBegTime())+
							"  getCalenderSecond(gViewerApp.getPlaybackEndTime()) = "+ getCalenderSecond(gViewerApp.getPlaybackEndTime())+
							"   lAlarm = "+nAlarm+
							"   ucRecType = " + ucRecType +
							"   ucStreamType = " + ucStreamType + 
							"   ucStorageType = " + ucStorageType);
					NetClient.SFStartSearchFile1078(mSearchHandle, 
							date.get(Calendar.YEAR),
							date.get(Calendar.MONTH)+1, 
							date.get(Calendar.DAY_OF_MONTH),
							gViewerApp.getPlaybackFileType(), nSelectedChannel, 
							getCalenderSecond(gViewerApp.getPlaybackBegTime()), 
							getCalenderSecond(gViewerApp.getPlaybackEndTime()),
							nAlarm, ucRecType, ucStreamType, ucStorageType);
					break;
			}
			
			// The first poll runs 200 ms after the search starts.
			mHandler.postDelayed(mSearchRunnable, 200);
		}
	}
	
	protected void stopSearch(){
		if(0!=mSearchHandle){
			// The search is stopped before its handle is closed; zeroing the handle afterwards
			// makes later calls no-ops and lets startSearch open a new one.
			NetClient.SFStopSearchFile(mSearchHandle);
			NetClient.SFCloseSearchFile(mSearchHandle);
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.removeCallbacks(timeOutRunnable);
			mSearchHandle = 0;
		}
	}
	
	/**
	 * 轮询搜索结果
	 */
	final class SearchRunnable implements Runnable{
		public void run() {
			boolean blFinish = false;
			if(0!=mSearchHandle){
				int nResult = 0;
				// Drains every record available in one pass; each call fills the 1024-byte buffer
				// with one text record or returns a non-OK code that ends the loop.
				do{
					byte[] buffer = new byte[1024];
					//用0填充byte数组
					Arrays.fill(buffer, (byte)0);
					nResult = NetClient.SFGetSearchFile(mSearchHandle, buffer, 1024);
					if(nResult!=NetClient.RET_OK)
						break;
					
					int nLen = 0;
					// The record length runs up to the first zero byte, or the full 1024 bytes
					// when there is none.
					for(nLen=0;nLen<buffer.length;nLen++){
						if(buffer[nLen]==0)
							break;
					}
					byte[] recordBytes = new byte[nLen];
					System.arraycopy(buffer, 0, recordBytes, 0, nLen);
					// Decoded with the platform default charset.
					String fileInfo = new String(recordBytes);
					// Twelve semicolon-separated fields are read in fixed order: name, year,
					// month, day, begin and end time, device id, channel, length, file type,
					// location and server id. A record with fewer fields or a non-numeric value
					// throws on the UI thread.
					String[] fileInfos = fileInfo.split(";");
					
					SearchFile sf = new SearchFile();
					sf.setFileInfo(fileInfo);
					sf.setName(fileInfos[0]);
					sf.setYear(Integer.parseInt(fileInfos[1]));
					sf.setMonth(Integer.parseInt(fileInfos[2]));
					sf.setDay(Integer.parseInt(fileInfos[3]));
					sf.setBeginTime(Integer.parseInt(fileInfos[4]));
					sf.setEndTime(Integer.parseInt(fileInfos[5]));
					sf.setDevIdno(fileInfos[6]);
					sf.setChn(Integer.parseInt(fileInfos[7]));
					sf.setFileLength(Integer.parseInt(fileInfos[8]));
					sf.setFileType(Integer.parseInt(fileInfos[9]));
					sf.setLocation(Integer.parseInt(fileInfos[10]));
					sf.setSvrId(Integer.parseInt(fileInfos[11]));
					sf.setIsPlaying(false);
					
					mSearchList.add(sf);
				}while(NetClient.RET_OK==nResult);
				
				// On the end code the adapter gets the collected list; an empty result shows a
				// toast and the empty layout with a no-files message, otherwise the list is shown.
				if (nResult == NetClient.RET_END) {
					mSearchAdapter.setData(mSearchList);
					mSearchAdapter.notifyDataSetChanged();
					
					if(mSearchList.size()==0){
						mSearchAdapter.setData(mSearchList);
						mSearchAdapter.notifyDataSetChanged();
						ToastUtil.showToast(getActivity(), R.string.playback_search_null);
						setListNullTip(R.string.playback_search_null);
						onListLoadSuccess(true);
					}
					//搜索结束，有文件
					else{
						// The search is cancelled here and again after the branch; the second call
						// is a no-op because the first already zeroed the handle.
						cancelSearch();
						onListLoadSuccess(false);
					}
					cancelSearch();
					blFinish = true;
				}
				else if (nResult == NetClient.RET_FAILED) {
					// On failure, files already received stay in the adapter, but the error layout
					// is shown in place of the list.
					mSearchAdapter.setData(mSearchList);
					mSearchAdapter.notifyDataSetChanged();
					cancelSearch();
					//搜索失败
					onListLoadFailed();
					ToastUtil.showToast(getActivity(), R.string.playback_search_failed);
					blFinish = true;
				}
				else {
					// Any other code means results are not ready yet; the UI thread sleeps 10 ms
					// and the poll is posted again.
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}					
			}
			
			// Only the end and failure branches set blFinish, so every other outcome schedules
			// another poll 200 ms later.
			if(false==blFinish)
				mHandler.postDelayed(mSearchRunnable, 200);
		}
	}
	
	
	/**
	 * Returns the activity itself, used wherever this code needs a Context or a start point for
	 * intents.
	 */
	public Activity getActivity(){
		return this;
	}
	
}
