/*
 * Adapter for lists where every row uses one layout resource. onCreateViewHolder inflates that
 * layout, and onBindViewHolder passes the position to bindItem. bindItem installs the row click
 * listener and then calls the subclass's onBind with the matching element. Subclasses that shift
 * positions, such as for headers, call bindItem with the converted data position, so both click
 * and bind callbacks see data indices.
 */
package cn.kt.baselib.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import cn.kt.baselib.adapter.util.ViewHolder;

/**
 * 单一布局的列表适配器，子类在 onBind 里填数据；点击整项回调 mOnItemClickListener（数据位置）
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    protected List<T> mData;
    protected int layoutId;
    protected Context context;
    protected OnItemClickListener mOnItemClickListener;

    public BaseRecyclerAdapter(List<T> data, int layoutId) {
        this.mData = data;
        this.layoutId = layoutId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Also set again in onCreateViewHolder, so subclasses can use context once the adapter is
        // attached or has created a row.
        context = recyclerView.getContext();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /** 绑定数据项：position 为数据位置 */
    protected void bindItem(@NonNull ViewHolder holder, final int position) {
        // Each bind installs a fresh listener that captures this bind's position. The listener
        // field is read at click time, so one set after binding still receives clicks.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, position);
                }
            }
        });
        onBind(holder, position, mData.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so bindItem is never reached with a null mData.
        return mData == null ? 0 : mData.size();
    }

    public abstract void onBind(ViewHolder holder, int position, T data);
}
