/*
 * Binds withdrawal records, showing the creation time, the applied amount and an audit status
 * whose text and colour come from auditState.
 */
package com.lantenex.jxyc.ui.user.adapters

import android.support.v4.content.ContextCompat
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.format

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.WithdrawRecord

/**
 * 提现记录adapter
 */
class WithdrawRecordAdapter(mData : ArrayList<WithdrawRecord>)
    :HFRecyclerAdapter<WithdrawRecord>(mData,R.layout.item_list_all_record) {

    override fun onBind(
        holder: ViewHolder,
        position: Int,
        data: WithdrawRecord
    ) {
        val tvType = holder.bind<TextView>(R.id.tv_type)
        // 0 shows pending in colorAccent, 1 shows withdrawn in color_33, and 2 shows rejected in
        // red. Any other value shows an unknown status. Each branch sets both the text and the
        // colour, so recycled rows never keep an earlier colour.
        when (data.auditState) {
            0 -> {
                tvType.text = "待审核"
                tvType.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            }
            1 -> {
                tvType.text = "已提现"
                tvType.setTextColor(ContextCompat.getColor(context, R.color.color_33))
            }
            2 -> {
                tvType.text = "已拒绝"
                tvType.setTextColor(ContextCompat.getColor(context, R.color.red))
            }
            else -> {
                tvType.text = "未知状态"
                tvType.setTextColor(ContextCompat.getColor(context, R.color.color_33))
            }
        }
        holder.setText(R.id.tv_time, data.createTime)
        // The formatted amount is prefixed with the ¥ sign, U+00A5.
        holder.setText(R.id.tv_money,"\u00A5${data.applyMoney.format()}")
    }
}
