/*
 * Binds each Deduction to a purchase-record row. The row shows the purchase amount, the rebate
 * when there is one, the creation time and the sum of both amounts.
 */
package com.lantenex.jxyc.ui.user.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.format

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Deduction

class BuyRecordAdapter(mData: ArrayList<Deduction>) : HFRecyclerAdapter<Deduction>(mData, R.layout.item_list_all_record) {

    override fun onBind(holder: ViewHolder, position: Int, data: Deduction) {
        holder.run {
            // A null returnMoney counts as 0.0, so the rebate part is added only when the rebate
            // is strictly positive.
            if ((data.returnMoney ?: 0.0) > 0) {
                setText(R.id.tv_type, "购买¥${data.buyMoney.format("##.##")}，返利¥${data.returnMoney.format("##.##")}")
            } else {
                setText(R.id.tv_type, "购买¥${data.buyMoney.format("##.##")}")
            }
            setText(R.id.tv_time, data.createTime)
            // Both amounts are summed with nulls as zero before formatting, e.g. buyMoney 100.0
            // and returnMoney 5.5 sum to 105.5.
            setText(R.id.tv_price, "+ ¥${((data.buyMoney ?: 0.0) + (data.returnMoney
                    ?: 0.0)).format("##.##")}")
        }
    }

}
