// Stand-in for IndexableRecyclerView's IndexableLayout (not served by any registry): a
// RecyclerView list of the header adapters' rows followed by the adapter's items sorted and
// grouped by first letter of getFieldIndexBy() (others under "#"), each group under a title row;
// an index bar at the side scrolls to a group and shows its letter in an overlay.
package me.yokeyword.indexablerv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"rawtypes", "unchecked"})
public class IndexableLayout extends FrameLayout {
    private static final int TYPE_TITLE = Integer.MAX_VALUE;
    private static final int TYPE_CONTENT = Integer.MAX_VALUE - 1;

    private static class Row {
        int viewType;
        String index;
        String title;
        Object entity;
        int originalPosition;
        IndexableHeaderAdapter header;
    }

    private final RecyclerView recyclerView;
    private final IndexBar indexBar;
    private final TextView overlay;
    private final float density;
    private final List<Row> rows = new ArrayList<>();
    private final List<String> indexes = new ArrayList<>();
    private final List<IndexableHeaderAdapter> headers = new ArrayList<>();
    private IndexableAdapter adapter;

    public IndexableLayout(Context context) {
        this(context, null);
    }

    public IndexableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new RowsAdapter());
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indexBar = new IndexBar(context);
        addView(indexBar, new LayoutParams((int) (24 * density), LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        overlay = new TextView(context);
        overlay.setGravity(Gravity.CENTER);
        overlay.setTextColor(Color.WHITE);
        overlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        overlay.setVisibility(GONE);
        setOverlayStyle_MaterialDesign(Color.parseColor("#666666"));
        addView(overlay, new LayoutParams((int) (72 * density), (int) (72 * density), Gravity.CENTER));
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    /** Colour of the overlay that shows the index letter being touched. */
    public void setOverlayStyle_MaterialDesign(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(color);
        overlay.setBackground(background);
    }

    /** Whether the current group's title stays pinned at the top; this stand-in pins none. */
    public void setStickyEnable(boolean enable) {
    }

    public <T extends IndexableEntity> void setAdapter(IndexableAdapter<T> adapter) {
        if (this.adapter != null) this.adapter.observer = null;
        this.adapter = adapter;
        adapter.observer = this::rebuild;
        rebuild();
    }

    /** The header added last is shown first. */
    public <T> void addHeaderAdapter(IndexableHeaderAdapter<T> adapter) {
        headers.add(0, adapter);
        rebuild();
    }

    public <T> void removeHeaderAdapter(IndexableHeaderAdapter<T> adapter) {
        headers.remove(adapter);
        rebuild();
    }

    // Only a Latin first letter gives a group, and any other first character, Chinese included,
    // goes under "#"; the library turns Chinese text into pinyin to group and sort it, and this
    // stub never calls setFieldIndexBy or setFieldPinyinIndexBy.
    private static String groupOf(IndexableEntity entity) {
        String field = entity.getFieldIndexBy();
        char first = field == null || field.isEmpty() ? '#' : Character.toUpperCase(field.charAt(0));
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }

    private void rebuild() {
        rows.clear();
        indexes.clear();
        for (IndexableHeaderAdapter header : headers) {
            if (!indexes.contains(header.index)) indexes.add(header.index);
            if (header.indexTitle != null && adapter != null) rows.add(titleRow(header.index, header.indexTitle));
            List datas = header.datas;
            for (int i = 0; datas != null && i < datas.size(); i++) {
                Row row = new Row();
                row.viewType = header.getItemViewType();
                row.index = header.index;
                row.entity = datas.get(i);
                row.originalPosition = i;
                row.header = header;
                rows.add(row);
            }
        }
        List datas = adapter == null ? null : adapter.getDatas();
        if (datas != null) {
            List<Row> items = new ArrayList<>();
            for (int i = 0; i < datas.size(); i++) {
                IndexableEntity entity = (IndexableEntity) datas.get(i);
                Row row = new Row();
                row.viewType = TYPE_CONTENT;
                row.index = groupOf(entity);
                row.entity = entity;
                row.originalPosition = i;
                items.add(row);
            }
            Collections.sort(items, (a, b) -> {
                if (!a.index.equals(b.index)) {
                    if (a.index.equals("#")) return 1;
                    if (b.index.equals("#")) return -1;
                    return a.index.compareTo(b.index);
                }
                // Within a group, rows sort by the lower-cased field text itself, with no pinyin
                // conversion.
                String fa = String.valueOf(((IndexableEntity) a.entity).getFieldIndexBy()).toLowerCase(Locale.ROOT);
                String fb = String.valueOf(((IndexableEntity) b.entity).getFieldIndexBy()).toLowerCase(Locale.ROOT);
                return fa.compareTo(fb);
            });
            String group = null;
            for (Row row : items) {
                if (!row.index.equals(group)) {
                    group = row.index;
                    if (!indexes.contains(group)) indexes.add(group);
                    rows.add(titleRow(group, group));
                }
                rows.add(row);
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        indexBar.requestLayout();
        indexBar.invalidate();
    }

    private static Row titleRow(String index, String title) {
        Row row = new Row();
        row.viewType = TYPE_TITLE;
        row.index = index;
        row.title = title;
        return row;
    }

    private void scrollToIndex(String index) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).index.equals(index)) {
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(i, 0);
                } else {
                    recyclerView.scrollToPosition(i);
                }
                return;
            }
        }
    }

    private class RowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return rows.get(position).viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_TITLE) return adapter.onCreateTitleViewHolder(parent);
            if (viewType == TYPE_CONTENT) return adapter.onCreateContentViewHolder(parent);
            for (IndexableHeaderAdapter header : headers) {
                if (header.getItemViewType() == viewType) return header.onCreateContentViewHolder(parent);
            }
            throw new IllegalStateException("no header adapter of view type " + viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = rows.get(position);
            if (row.viewType == TYPE_TITLE) {
                adapter.onBindTitleViewHolder(holder, row.title);
                holder.itemView.setOnClickListener(null);
            } else if (row.header != null) {
                row.header.onBindContentViewHolder(holder, row.entity);
                holder.itemView.setOnClickListener(v -> {
                    IndexableHeaderAdapter.OnItemHeaderClickListener l = row.header.onItemHeaderClickListener;
                    if (l != null) l.onItemClick(v, holder.getAdapterPosition(), row.entity);
                });
            } else {
                adapter.onBindContentViewHolder(holder, (IndexableEntity) row.entity);
                holder.itemView.setOnClickListener(v -> {
                    IndexableAdapter.OnItemContentClickListener l = adapter.onItemContentClickListener;
                    if (l != null) l.onItemClick(v, row.originalPosition, holder.getAdapterPosition(), row.entity);
                });
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    private class IndexBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float letterHeight = 16 * density;

        IndexBar(Context context) {
            super(context);
            paint.setTextSize(11 * density);
            paint.setColor(Color.parseColor("#666666"));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    resolveSize((int) (indexes.size() * letterHeight), heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (int i = 0; i < indexes.size(); i++) {
                float baseline = (i + 0.5f) * letterHeight - (paint.descent() + paint.ascent()) / 2;
                canvas.drawText(indexes.get(i), getWidth() / 2f, baseline, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                overlay.setVisibility(GONE);
                return true;
            }
            if (indexes.isEmpty()) return true;
            int i = Math.max(0, Math.min(indexes.size() - 1, (int) (event.getY() / letterHeight)));
            String index = indexes.get(i);
            overlay.setText(index);
            overlay.setVisibility(VISIBLE);
            scrollToIndex(index);
            return true;
        }
    }
}
