/*
 * Fills a RecyclerView with fixed fee questions whose answers open and close on tap. initFQA sets
 * a vertical layout and a FaqAdapter. The adapter keeps the questions, the set of open ones and a
 * flat row list built from both. Each tap on a question toggles it and rebuilds the rows.
 */
package com.lantenex.jxyc.adapters

import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.FaqContent
import com.lantenex.jxyc.models.FaqTitle
import org.jetbrains.anko.dip

/**
 * 收费明细页的常见问题，点击问题展开/收起答案
 */
fun initFQA(recyclerView: RecyclerView) {
    recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
    recyclerView.adapter = FaqAdapter(listOf(
            FaqTitle("车费是如何计算的？", listOf(FaqContent("车费由起步价、里程费、时长费组成，夜间或远途行驶另收夜间费、远途费，以行程结束后的账单为准。"))),
            FaqTitle("取消订单会收费吗？", listOf(FaqContent("司机接单后超过免费取消时间取消订单，将收取一定的取消费用。"))),
            FaqTitle("对费用有疑问怎么办？", listOf(FaqContent("可在行程详情中投诉或联系客服，核实后将为您处理。")))
    ))
}

private class FaqAdapter(private val faqs: List<FaqTitle>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val expanded = HashSet<FaqTitle>()
    /**
     * Flat display list of FaqTitle and FaqContent items; it starts with questions only, so every
     * answer is closed.
     */
    private var rows: List<Any> = faqs

    override fun getItemCount() = rows.size

    /**
     * 0 is a question row and 1 an answer row; onCreateViewHolder styles each by this.
     */
    override fun getItemViewType(position: Int) = if (rows[position] is FaqTitle) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val tv = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(dip(16), dip(if (viewType == 0) 12 else 4), dip(16), dip(12))
            setTextColor(ContextCompat.getColor(context, if (viewType == 0) R.color.color_33 else R.color.color_99))
            textSize = if (viewType == 0) 15f else 13f
            if (viewType == 0) typeface = Typeface.DEFAULT_BOLD
        }
        return object : RecyclerView.ViewHolder(tv) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val tv = holder.itemView as TextView
        val row = rows[position]
        if (row is FaqTitle) {
            tv.text = row.value
            tv.setOnClickListener {
                // remove returns true when the question was open, so it closes; otherwise it is
                // added and opens.
                if (!expanded.remove(row)) expanded.add(row)
                // Rebuilt from faqs in their original order, with each open question followed by
                // its answers. For example, opening the second of three gives four rows: Q1, Q2,
                // its answer, Q3.
                rows = faqs.flatMap { if (it in expanded) listOf(it) + it.list else listOf(it) }
                notifyDataSetChanged()
            }
        } else {
            tv.text = (row as FaqContent).value
        }
    }
}
