/*
 * Handles the rule-list reply by appending the rules to the activity's shared list, selecting and
 * displaying the first one, and then refreshing the grid.
 */
package com.lantenex.jxyc.ui.user

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.format

import com.lantenex.jxyc.models.Deduction
import com.lantenex.jxyc.net.RespSubscriber

class DeductionListSubscriber(private val errorToast: Boolean,
                              private val helper: RequestHelper,
                              baseHelper: RequestHelper,
                              private val deductionActivity: BuyDeductionActivity
) : RespSubscriber<ArrayList<Deduction>>(baseHelper) {

    override fun onSuccess(data: ArrayList<Deduction>?, msg: String?) {
        // Items are appended rather than replaced, and a null body adds nothing.
        deductionActivity.mDeductions.addAll(data ?: arrayListOf())
        // With an empty list no rule gets selected, deduction keeps its previous value, and the
        // labels keep their zeros.
        if (deductionActivity.mDeductions.isNotEmpty()) {
            deductionActivity.mDeductions[0].isSelected = true
            deductionActivity.deduction = deductionActivity.mDeductions[0]
            deductionActivity.refreshMoneyUI(
                    format(deductionActivity.deduction?.buyMoney),
                    format(deductionActivity.deduction?.returnMoney),
                    format((deductionActivity.deduction?.buyMoney ?: 0.0)
                            + (deductionActivity.deduction?.returnMoney ?: 0.0)))
        }
        // This runs in every case, so the adapter redraws whatever the list now holds.
        deductionActivity.deductionAdapter.notifyDataSetChanged()
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
