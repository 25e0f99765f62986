/*
 * Drives one pull gesture at a time through mState: IDLE, then PULL_DOWN or PULL_UP once a move
 * passes the touch slop, then REFRESHING or LOADING if released far enough, and back to IDLE
 * through reset. Every visual change is the header's top margin; since header, list and footer are
 * stacked vertically, a margin below minus the header height shifts the whole column up and brings
 * the footer into view. Moves are applied at half the finger travel.
 */
package net.renvonia.cmsv6.view.refresh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

/**
 * Vertical layout around one list given in XML. A header sits above the list and a footer below
 * it, both hidden by a negative top margin on the header. Pulling down while the list is at its
 * top shows the header and, when released fully shown, calls OnHeaderRefreshListener; pulling up
 * while the list is at its end shows the footer and calls OnFooterLoadListener. Both stay shown
 * until onHeaderRefreshFinish / onFooterLoadFinish, which do nothing when no refresh or load runs.
 */
public class PullToRefreshView extends LinearLayout {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterLoadListener {
        void onFooterLoad(PullToRefreshView view);
    }

    /**
     * REFRESHING and LOADING last until the matching finish call; no new pull starts meanwhile
     * because startPull needs IDLE.
     */
    private static final int IDLE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;
    private static final int REFRESHING = 3;
    private static final int LOADING = 4;

    private HeaderView mHeaderView;
    private FooterView mFooterView;
    private AbsListView mListView;
    private int mHeaderHeight;
    private int mFooterHeight;
    private int mState = IDLE;
    /**
     * Raw screen y, which stays valid while the header margin moves the views under the finger.
     */
    private float mDownY;
    private int mTouchSlop;
    private boolean mLoadMoreEnable = true;
    private OnHeaderRefreshListener mOnHeaderRefreshListener;
    private OnFooterLoadListener mOnFooterLoadListener;

    public PullToRefreshView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // The last AbsListView child wins; with none, isListAtTop is always true and
        // isListAtBottom always false, so only pull-down works.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AbsListView) {
                mListView = (AbsListView) getChildAt(i);
            }
        }
        mHeaderView = new HeaderView(getContext());
        // Measured once before layout; this height is both the hidden margin and the pull distance
        // needed to refresh.
        mHeaderHeight = measureHeight(mHeaderView);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
        lp.topMargin = -mHeaderHeight;
        // Index 0 puts the header above the list; the footer is appended last, so it lies past the
        // bottom edge.
        addView(mHeaderView, 0, lp);

        mFooterView = new FooterView(getContext());
        mFooterHeight = measureHeight(mFooterView);
        addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight));
    }

    private static int measureHeight(View v) {
        // UNSPECIFIED gives the tip layout's natural size, whatever this view's own size is.
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        v.measure(spec, spec);
        return v.getMeasuredHeight();
    }

    public HeaderView getHeaderView() {
        return mHeaderView;
    }

    public FooterView getFooterView() {
        return mFooterView;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        mOnHeaderRefreshListener = listener;
    }

    public void setOnFooterLoadListener(OnFooterLoadListener listener) {
        mOnFooterLoadListener = listener;
    }

    /**
     * false stops pull-up loading (for example when the last page was empty).
     */
    public void setLoadMoreEnable(boolean enable) {
        mLoadMoreEnable = enable;
    }

    public void onHeaderRefreshFinish() {
        // Only a running refresh is ended, so a call during a pull or load leaves that gesture
        // alone.
        if (mState == REFRESHING) {
            reset();
        }
    }

    public void onFooterLoadFinish() {
        if (mState == LOADING) {
            reset();
        }
    }

    private void reset() {
        mState = IDLE;
        // A load also moved this margin, so both finish paths restore it here.
        setHeaderMargin(-mHeaderHeight);
        mHeaderView.setState(R.string.pull_to_refresh_pull, false);
        mFooterView.setState(R.string.pull_to_load_pull, false);
    }

    private void setHeaderMargin(int margin) {
        LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
        lp.topMargin = margin;
        mHeaderView.setLayoutParams(lp);
    }

    private boolean isListAtTop() {
        // A missing or empty list counts as at its top, so pull-down refresh still works on an
        // empty list.
        if (mListView == null || mListView.getChildCount() == 0) {
            return true;
        }
        return mListView.getFirstVisiblePosition() == 0
                && mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
    }

    private boolean isListAtBottom() {
        // An empty list never counts as at its end, so loading more can't start with no items.
        if (mListView == null || mListView.getChildCount() == 0) {
            return false;
        }
        View last = mListView.getChildAt(mListView.getChildCount() - 1);
        // Example: with 20 items, item 19 must be visible and its bottom at or above the height
        // minus the bottom padding.
        return mListView.getLastVisiblePosition() == mListView.getCount() - 1
                && last.getBottom() <= mListView.getHeight() - mListView.getPaddingBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Recorded here because, when the list consumes the down event, onTouchEvent never
                // sees it.
                mDownY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // True takes the rest of the gesture from the list, which gets ACTION_CANCEL, and
                // sends later moves to onTouchEvent.
                return startPull(ev.getRawY() - mDownY);
        }
        return false;
    }

    /**
     * Starts a pull when idle and the move of dy pixels goes past the touch slop towards a
     * header refresh (list at its top) or a footer load (list at its end, loading enabled).
     */
    private boolean startPull(float dy) {
        if (mState != IDLE) {
            return false;
        }
        // Example with a touch slop of 8 px: a 10 px move down at the list top starts PULL_DOWN,
        // while a 5 px move starts nothing.
        if (dy > mTouchSlop && mOnHeaderRefreshListener != null && isListAtTop()) {
            mState = PULL_DOWN;
        } else if (dy < -mTouchSlop && mLoadMoreEnable && mOnFooterLoadListener != null && isListAtBottom()) {
            mState = PULL_UP;
        }
        return mState != IDLE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Half the travel, truncated toward zero: 301 px down gives 150.
        int offset = (int) (ev.getRawY() - mDownY) / 2;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Needed when this view took the down itself, since onInterceptTouchEvent is then
                // not asked again in this gesture.
                startPull(ev.getRawY() - mDownY);
                if (mState == PULL_DOWN) {
                    offset = Math.max(offset, 0);
                    // Example: a 60 px header with offset 45 gives margin -15, showing 45 px; from
                    // offset 60 the release text appears.
                    setHeaderMargin(offset - mHeaderHeight);
                    mHeaderView.setState(offset >= mHeaderHeight
                            ? R.string.pull_to_refresh_release : R.string.pull_to_refresh_pull, false);
                } else if (mState == PULL_UP) {
                    // Clamped so the header never comes down; a 60 px header, 50 px footer and
                    // offset -50 give margin -110, with the footer fully shown.
                    offset = Math.min(offset, 0);
                    setHeaderMargin(offset - mHeaderHeight);
                    mFooterView.setState(-offset >= mFooterHeight
                            ? R.string.pull_to_load_release : R.string.pull_to_load_pull, false);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL counts as a release too; a pull shorter than the tip's height
                // springs back through reset.
                if (mState == PULL_DOWN && offset >= mHeaderHeight) {
                    mState = REFRESHING;
                    setHeaderMargin(0);
                    mHeaderView.setState(R.string.pull_to_refresh_refreshing, true);
                    // The header stays shown and no pull starts until the listener calls
                    // onHeaderRefreshFinish.
                    mOnHeaderRefreshListener.onHeaderRefresh(this);
                } else if (mState == PULL_UP && -offset >= mFooterHeight) {
                    mState = LOADING;
                    // Keeps the column shifted up by exactly the footer height while loading.
                    setHeaderMargin(-mHeaderHeight - mFooterHeight);
                    mFooterView.setState(R.string.pull_to_load_loading, true);
                    mOnFooterLoadListener.onFooterLoad(this);
                } else if (mState == PULL_DOWN || mState == PULL_UP) {
                    reset();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * A progress bar and a line of text, shown above or below the list.
     */
    static class TipView extends LinearLayout {
        protected ProgressBar mProgressBar;
        private TextView mTextView;

        TipView(Context context, int textId) {
            super(context);
            setGravity(Gravity.CENTER);
            LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_tip, this, true);
            mProgressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
            mTextView = (TextView) findViewById(R.id.pull_to_refresh_text);
            setState(textId, false);
        }

        /**
         * busy shows the progress bar; textId is a string resource id.
         */
        void setState(int textId, boolean busy) {
            mTextView.setText(textId);
            mProgressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    public static class HeaderView extends TipView {
        HeaderView(Context context) {
            super(context, R.string.pull_to_refresh_pull);
        }

        public void setHeaderProgressBarDrawable(Drawable d) {
            mProgressBar.setIndeterminateDrawable(d);
        }
    }

    public static class FooterView extends TipView {
        FooterView(Context context) {
            super(context, R.string.pull_to_load_pull);
        }

        public void setFooterProgressBarDrawable(Drawable d) {
            mProgressBar.setIndeterminateDrawable(d);
        }
    }
}
