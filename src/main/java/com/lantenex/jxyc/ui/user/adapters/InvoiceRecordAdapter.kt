/*
 * Binds each Invoice to an invoice-record row showing its creation time, paper or electronic kind,
 * state text, a fixed mode label and the invoice amount in yuan.
 */
package com.lantenex.jxyc.ui.user.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Invoice

class InvoiceRecordAdapter(mData: ArrayList<Invoice>) : HFRecyclerAdapter<Invoice>(mData, R.layout.item_user_list_invoice_record) {

    override fun onBind(holder: ViewHolder, position: Int, data: Invoice) {
        holder.run {
            // A null createTime short-circuits the safe calls to null instead of being parsed.
            setText(R.id.tv_time, data.createTime?.parserTime()?.toTime("yyyy年MM月dd日 HH:mm"))
            // Type 1 is labeled as a paper invoice, and any other value as an electronic one.
            setText(R.id.tv_type, when (data.type) {
                1 -> "纸质发票"
                else -> "电子发票"
            })
            setText(R.id.tv_state, data.stateStr)
            setText(R.id.tv_mode_type, "快车")
            setText(R.id.tv_money, "${data.invoiceMoney.format()}元")
        }
    }

}
