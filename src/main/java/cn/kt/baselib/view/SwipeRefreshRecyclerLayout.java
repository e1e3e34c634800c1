/*
 * Builds its own vertical RecyclerView inside a SwipeRefreshLayout and adds bottom paging to
 * pull-to-refresh. Scrolling down to the end calls onLoadMore and sets loadingMore. That flag
 * clears when the adapter reports a full change or an insert, when refreshing is set false, or
 * when a footer text is set. FooterDecoration reserves space under the last item and draws the
 * current footer text, and a pull refresh clears both states before calling onRefresh.
 */
package cn.kt.baselib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.lantenex.jxyc.R;

/**
 * 下拉刷新、滑到底部加载更多的列表。底部文字（加载中、没有更多了、暂无数据等）画在最后一项下面，
 * 没有数据时画在顶部。设置了底部文字后不再自动加载更多，直到下一次下拉刷新。
 */
public class SwipeRefreshRecyclerLayout extends SwipeRefreshLayout {

    public enum Mode {
        /** 下拉刷新和加载更多 */
        Both,
        /** 只下拉刷新 */
        Top,
        /** 只加载更多 */
        Bottom,
        /** 都不要 */
        None
    }

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Calling setAdapter on this field directly skips the observer registration in setAdapter
     * below, so loadingMore would then clear only through setRefreshing(false) or setLoadMoreText.
     */
    public RecyclerView mRecyclerView;

    private Mode mode = Mode.Both;
    private OnRefreshListener listener;
    private CharSequence loadMoreText;
    private boolean loadingMore = false;
    private final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int footerHeight;

    /**
     * Only full changes and insertions end loading; removals and range updates leave the loading
     * footer shown.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            finishLoadMore();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            finishLoadMore();
        }
    };

    public SwipeRefreshRecyclerLayout(@NonNull Context context) {
        this(context, null);
    }

    public SwipeRefreshRecyclerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setColorSchemeResources(R.color.colorAccent);
        footerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
        footerPaint.setColor(Color.parseColor("#999999"));
        footerPaint.setTextAlign(Paint.Align.CENTER);
        footerPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));

        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setId(R.id.base_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.addItemDecoration(new FooterDecoration());
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // dy > 0 limits this to downward scrolls, and canScrollVertically(1) returning
                // false means the end of the list is on screen. startLoadMore drops repeats.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                    startLoadMore();
                }
            }
        });
        addView(mRecyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // This is the superclass listener. The public setOnRefreshListener below takes this
        // class's own interface and only stores it.
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadingMore = false;
                loadMoreText = null;
                mRecyclerView.invalidateItemDecorations();
                if (listener != null) {
                    listener.onRefresh();
                } else {
                    // With no listener the spinner stops at once, since nothing else would end it.
                    setRefreshing(false);
                }
            }
        });
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public RecyclerView.Adapter getAdapter() {
        return mRecyclerView.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter old = mRecyclerView.getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(dataObserver);
        }
        mRecyclerView.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return mRecyclerView.getLayoutManager();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        // Disabling the layout turns off the pull gesture for Bottom and None; load-more is gated
        // separately in startLoadMore.
        setEnabled(mode == Mode.Both || mode == Mode.Top);
    }

    public CharSequence getLoadMoreText() {
        return loadMoreText;
    }

    /** 底部文字，如“没有更多了”“暂无数据”；null 清除 */
    public void setLoadMoreText(CharSequence loadMoreText) {
        this.loadMoreText = loadMoreText;
        // Setting or clearing the text also ends a load in progress. Invalidating decorations
        // makes getItemOffsets recompute the footer space.
        loadingMore = false;
        mRecyclerView.invalidateItemDecorations();
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        if (!refreshing) {
            // One setRefreshing(false) after a request therefore ends either kind of load.
            finishLoadMore();
        }
    }

    @Override
    public boolean canChildScrollUp() {
        return mRecyclerView.canScrollVertically(-1);
    }

    private void startLoadMore() {
        // Nothing happens without a listener, while already loading or refreshing, while a footer
        // text is set, or in Top or None mode.
        if (listener == null || loadingMore || isRefreshing() || loadMoreText != null
                || !(mode == Mode.Both || mode == Mode.Bottom)) {
            return;
        }
        loadingMore = true;
        mRecyclerView.invalidateItemDecorations();
        listener.onLoadMore();
    }

    private void finishLoadMore() {
        if (loadingMore) {
            loadingMore = false;
            mRecyclerView.invalidateItemDecorations();
        }
    }

    private CharSequence footerText() {
        // The loading text takes precedence over loadMoreText; null means no footer at all.
        return loadingMore ? "正在加载..." : loadMoreText;
    }

    /** 在最后一项下面留出位置画底部文字 */
    private class FooterDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Only the last adapter position gets the extra bottom offset, and only while there is
            // footer text.
            if (footerText() != null && position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1) {
                outRect.set(0, 0, 0, footerHeight);
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }

        @Override
        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            CharSequence text = footerText();
            if (text == null) {
                return;
            }
            // With an empty adapter, top stays 0, so the text is drawn in a footer-high band at
            // the top of the list.
            int top = 0;
            RecyclerView.Adapter adapter = parent.getAdapter();
            int count = adapter == null ? 0 : adapter.getItemCount();
            if (count > 0) {
                View last = null;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (parent.getChildAdapterPosition(child) == count - 1) {
                        last = child;
                    }
                }
                // If the last item has no attached view, it is off screen and no footer is drawn.
                if (last == null) {
                    return;
                }
                // Adding translationY keeps the text under the item while it animates.
                top = last.getBottom() + (int) last.getTranslationY();
            }
            Paint.FontMetrics fm = footerPaint.getFontMetrics();
            // Centers the text vertically in the footerHeight band that starts at top.
            float baseline = top + footerHeight / 2f - (fm.ascent + fm.descent) / 2f;
            c.drawText(text.toString(), parent.getWidth() / 2f, baseline, footerPaint);
        }
    }
}
