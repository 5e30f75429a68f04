/*
 * A list with pull-to-refresh and automatic load-more. onTouchEvent grows the zero-height header
 * while the user drags down at the top. On release it either starts a refresh through the listener
 * or collapses the header. onScroll calls onLoadMore when the last row is shown. refreshing and
 * loading block new requests until stopRefresh or stopLoadMore clears them. stopRefresh also
 * clears loadedAtCount, so a refreshed list can load more again.
 */
package com.daldaria.beifen.view.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldaria.beifen.R;

/**
 * ListView with one header row for pull-to-refresh (so adapter items start at position 1) that
 * asks for the next page by itself once its end is shown while load-more is enabled.
 */
public class XListViewByAutoLoad extends ListView implements AbsListView.OnScrollListener {

    public interface PullRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private final TextView header;
    private final int refreshHeight;
    private PullRefreshListener listener;
    private boolean pullLoadEnable, refreshing, loading;
    /** item count at the last load-more, so one list length asks only once */
    private int loadedAtCount = -1;
    /**
     * The raw Y of the last touch event; each move adds the change since then to the header
     * height.
     */
    private float lastY = -1;

    public XListViewByAutoLoad(Context context) {
        this(context, null);
    }

    public XListViewByAutoLoad(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The release threshold of 56dp: a pull past it starts a refresh, and the header stays
        // this tall while refreshing.
        refreshHeight = (int) (56 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setTextColor(0xFF888888);
        header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Not selectable. It takes position 0, so getHeaderViewsCount is 1 in onScroll.
        addHeaderView(header, null, false);
        setOnScrollListener(this);
    }

    public void setXListViewListener(PullRefreshListener l) {
        listener = l;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void stopRefresh() {
        refreshing = false;
        // After a refresh the list length may repeat an earlier one, so the once-per-length guard
        // is reset.
        loadedAtCount = -1;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
    }

    private void setHeaderHeight(int height) {
        // A negative height from an upward drag is clamped to 0, which hides the header.
        header.getLayoutParams().height = Math.max(0, height);
        header.setText(refreshing ? R.string.views_refreshing
                : height > refreshHeight ? R.string.views_release_refresh : R.string.views_pull_refresh);
        header.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int height = header.getLayoutParams().height;
                // A pull starts only when the header row is at the top and the finger moves down.
                // Once the header is open, the pull follows the finger both up and down.
                if (!refreshing && getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
                    if (height == 0) {
                        // the list stops tracking this touch: no item click or long press
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    // Dividing by 1.8 makes the header grow more slowly than the finger moves: a
                    // 90-pixel drag adds 50 pixels.
                    setHeaderHeight((int) (height + dy / 1.8f));
                    // Keeps the header row at the top while its height changes.
                    setSelection(0);
                    // Consuming the move stops the list from scrolling as well.
                    return true;
                }
                break;
            default:
                // Any other action, such as up or cancel, ends a pull. Past the threshold, and
                // with a listener set, the pull starts a refresh and holds the header at
                // refreshHeight; otherwise the header snaps shut.
                if (!refreshing && header.getLayoutParams().height > 0) {
                    if (header.getLayoutParams().height > refreshHeight && listener != null) {
                        refreshing = true;
                        setHeaderHeight(refreshHeight);
                        listener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The counts include the header row, and a list holding only the header never loads. For
        // example, showing 21 rows to the end sets loadedAtCount to 21. Until rows are added or
        // stopRefresh runs, no further request comes, even after stopLoadMore.
        if (pullLoadEnable && !loading && !refreshing && listener != null && totalItemCount > getHeaderViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != loadedAtCount) {
            loading = true;
            loadedAtCount = totalItemCount;
            listener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
