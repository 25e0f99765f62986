/*
 * Records audio at the given sample rate and feeds it to a listener. startRecord opens a
 * MyAudioRecord with format 1 and starts a thread that reads up to 1024 bytes about every 10 ms
 * and passes them on. Through lockRecord, stopRecord waits for any read in progress before it
 * stops and drops the recorder.
 */
package net.renvonia.common.play;

public class AudioCapture {
	
	private Object lockRecord=new Object();
	private AudioRecordThread mRecordThread=null;
	private MyAudioRecord mAudioRecord=null;
	private AudioCaptureListener mCaptureListener=null;
	private int mSamplePerSec=0;
	
	public AudioCapture(int SamplePerSec) {
		mSamplePerSec=SamplePerSec;
	}
	
	public interface AudioCaptureListener {
		int onCaptureData(byte[] data,int dataSize);
	}
	
	public void SetCaptureListener(AudioCaptureListener listener) {
		mCaptureListener=listener;
	}
	
	public boolean startRecord() {
		boolean ret=false;
		// A second call while recording does nothing and returns false.
		if(mAudioRecord==null) {
			mAudioRecord=new MyAudioRecord();
			mAudioRecord.setFormat(1, mSamplePerSec);
			ret=mAudioRecord.startRecord();
			if(ret) {
				startRecordThread();
			} else {
				// On failure the recorder is dropped so startRecord can be tried again.
				mAudioRecord=null;
			}
		}
		return ret;
	}
	
	public void stopRecord() {
		if(mAudioRecord!=null) {
			stopRecordThread();
			synchronized (lockRecord) {
				mAudioRecord.stopRecord();
				mAudioRecord=null;
			}
		}
	}
	
	private void startRecordThread() {
		if(mRecordThread==null) {
			mRecordThread=new AudioRecordThread();
			mRecordThread.start();
		}
	}
	
	private void stopRecordThread() {
		AudioRecordThread thread=mRecordThread;
		if(thread!=null) {
			// The thread is not joined. The interrupt wakes its sleep, and it ends at its next
			// check of isExit.
			thread.setExit(true);
			mRecordThread=null;
			thread.interrupt();
		}
	}
	
	class AudioRecordThread extends Thread {
		
		private boolean isExit=false;
		
		public void setExit(boolean e) {
			isExit=e;
		}
		
		public void run() {
			int sz=0;
			byte[] frame=new byte[1024];
			while(!isExit) {
				try {
					Thread.sleep(10);
					sz=0;
					synchronized (lockRecord) {
						if(mAudioRecord!=null) {
							sz=mAudioRecord.readAudioData(frame, frame.length);
						}
					}
					
					if(sz>0 && mCaptureListener!=null) {
						// The same frame array is reused on each pass, so the listener must copy
						// any data it keeps after returning.
						mCaptureListener.onCaptureData(frame, sz);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isExit=true;
		}
	}

}
