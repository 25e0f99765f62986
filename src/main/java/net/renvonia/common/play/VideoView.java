package net.renvonia.common.play;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The picture of one video window. It draws a border while it has the focus, and turns touches
 * into tap, double tap and left/right swipe events for the player that owns it.
 */
public class VideoView extends ImageView {

	/** Receives the gestures; set by RealPlay/Playback in setVideoView. */
	interface GestureListener {
		void onClick(VideoView v);
		void onDbClick(VideoView v);
		void onMoveLeft(VideoView v);
		void onMoveRight(VideoView v);
	}

	private static final int SWIPE_MIN_DISTANCE = 60;

	private int mIndex = 0;
	private boolean mDrawFocus = false;
	private boolean mIsFocus = false;
	private Paint mFocusPaint;
	private GestureDetector mGestureDetector;
	private GestureListener mGestureListener = null;

	public VideoView(Context context, int index) {
		super(context);
		mIndex = index;
		setBackgroundColor(Color.BLACK);
		init(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mFocusPaint = new Paint();
		mFocusPaint.setColor(Color.rgb(0x00, 0xA0, 0xE9));
		mFocusPaint.setStyle(Paint.Style.STROKE);
		mFocusPaint.setStrokeWidth(4);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mGestureListener != null) {
					mGestureListener.onClick(VideoView.this);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mGestureListener != null) {
					mGestureListener.onDbClick(VideoView.this);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || mGestureListener == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(dx) < Math.abs(dy)) {
					return false;
				}
				// The finger moving left gives onMoveLeft, moving right gives onMoveRight.
				if (dx < 0) {
					mGestureListener.onMoveLeft(VideoView.this);
				} else {
					mGestureListener.onMoveRight(VideoView.this);
				}
				return true;
			}
		});
	}

	void setGestureListener(GestureListener listener) {
		mGestureListener = listener;
	}

	int getIndex() {
		return mIndex;
	}

	public void setDrawFocus(boolean drawFocus) {
		mDrawFocus = drawFocus;
	}

	public void setIsFocus(boolean isFocus) {
		mIsFocus = isFocus;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The view is not clickable, so it consumes the touches itself to receive the whole gesture.
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDrawFocus && mIsFocus) {
			canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, mFocusPaint);
		}
	}
}
