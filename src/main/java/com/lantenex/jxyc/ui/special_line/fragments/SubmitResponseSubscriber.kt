/*
 * Handles the evaluation POST response for `SLTripFinishedFragment`. On success it shows a toast,
 * builds a `UserEvaluate` from the values that were sent, stores it on the fragment's order and
 * refreshes the fragment into read-only mode. Errors go to the `RespSubscriber` handling.
 */
package com.lantenex.jxyc.ui.special_line.fragments

import android.widget.Toast

import cn.kt.baselib.net.RequestHelper

import com.google.gson.JsonObject
import com.lantenex.jxyc.models.EvaluateOption
import com.lantenex.jxyc.models.UserEvaluate
import com.lantenex.jxyc.net.RespSubscriber

class SubmitResponseSubscriber(
        private val errorToast: Boolean,
        private val helper: RequestHelper,
        baseHelper: RequestHelper,
        private val fragment: SLTripFinishedFragment,
        private val score: Float,
        private val selectedOpts: List<EvaluateOption>,
        private val map: MutableMap<String, String>,
        private val content: String) : RespSubscriber<JsonObject>(baseHelper) {

    override fun onSuccess(t: JsonObject?, msg: String?) {
        Toast.makeText(
                fragment.requireActivity(),
                "评价成功",
                Toast.LENGTH_SHORT
        ).show()
        val evaluate = UserEvaluate(score)
        if (selectedOpts.isNotEmpty()) {
            // Reads the tag string from the sent map, so it matches the request exactly; it is
            // left null when no tag was selected.
            evaluate.templateContent = map["templateContent"]
        }
        // Set even when empty, and `refreshUI` then hides the text field.
        evaluate.detail = content
        fragment.order.userEvaluation = evaluate
       fragment.refreshUI()
    }

    override fun showToast(): Boolean {
        // The fragment passes true here.
        return errorToast
    }

    override fun onError(errorCode: Int, message: String) {
        super.onError(errorCode, message)
    }
}
