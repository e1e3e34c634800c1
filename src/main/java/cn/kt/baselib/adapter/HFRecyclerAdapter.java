/*
 * Extends the single-layout adapter with at most one header view at list position 0 and one footer
 * view at the last position. The item count adds one for each view that is present,
 * getItemViewType marks those two positions, and normal rows go through bindItem with the header
 * offset removed. Header and footer get empty FrameLayout holders, and at bind time the current
 * view is moved into its holder. Every setter calls notifyDataSetChanged, so the whole list
 * rebinds.
 */
package cn.kt.baselib.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import cn.kt.baselib.adapter.util.ViewHolder;

/**
 * 带一个头部和一个尾部的列表适配器；onBind 和点击回调的 position 是数据位置（不含头部）
 */
public abstract class HFRecyclerAdapter<T> extends BaseRecyclerAdapter<T> {

    public static final int TYPE_HEADER = -1;
    public static final int TYPE_FOOTER = -2;
    public static final int TYPE_NORMAL = 0;

    private View headerView;
    private View footerView;

    public HFRecyclerAdapter(List<T> data, int layoutId) {
        super(data, layoutId);
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyDataSetChanged();
    }

    public void removeHeaderView(View headerView) {
        if (this.headerView == headerView) {
            this.headerView = null;
            notifyDataSetChanged();
        }
    }

    public View getFooterView() {
        return footerView;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
        notifyDataSetChanged();
    }

    /** 列表位置转数据位置 */
    public int getRealDataPosition(int position) {
        // With a header, list position 3 is data position 2; without one, the position is
        // unchanged. The footer needs no adjustment because it comes after all data rows.
        return headerView == null ? position : position - 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView != null && position == 0) {
            return TYPE_HEADER;
        }
        // getItemCount includes the footer: with a header, two data rows and a footer the count is
        // 4, and position 3 is the footer.
        if (footerView != null && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_NORMAL;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            // 头部、尾部放在容器里，换了头部视图也能复用
            FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ViewHolder(container);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER || type == TYPE_FOOTER) {
            View view = type == TYPE_HEADER ? headerView : footerView;
            FrameLayout container = (FrameLayout) holder.itemView;
            // The parent check avoids re-adding the view on every bind. A view may have only one
            // parent, so it is detached from any earlier container, such as another holder, before
            // addView; otherwise addView would throw IllegalStateException.
            if (view.getParent() != container) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // Drops whatever header or footer this container held before.
                container.removeAllViews();
                container.addView(view);
            }
            return;
        }
        bindItem(holder, getRealDataPosition(position));
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + (headerView == null ? 0 : 1) + (footerView == null ? 0 : 1);
    }
}
