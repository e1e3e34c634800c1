/*
 * Fragment showing a finished trip's price with a driver rating form that works in one of two
 * modes, chosen by whether `order.userEvaluation` is set. `onFirstVisibleToUser` builds a flexbox
 * tag list over the shared `mEvaluateOptions` list, then calls `refreshUI`, which fills that list
 * with fixed tags (editable mode) or with tags parsed from the saved evaluation (read-only mode).
 * `submit` posts the rating, selected tags and text, and `SubmitResponseSubscriber` writes the
 * result back into `order` and calls `refreshUI` again, so the form switches to read-only.
 */
package com.lantenex.jxyc.ui.special_line.fragments

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.Toast

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible

import com.google.android.flexbox.FlexboxLayoutManager
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.EvaluateOption
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.common.adapter.EvaluateOption2Adapter
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.sl_fragment_trip_finished.*

import org.jetbrains.anko.dip

class SLTripFinishedFragment : BaseFragment() {

    /**
     * Changed in place and never replaced, because the adapter holds this same list and
     * `notifyDataSetChanged` relies on it.
     */
    private val mEvaluateOptions = arrayListOf<EvaluateOption>()

    /**
     * Read lazily from the "data" argument, so a missing argument makes the cast throw on first
     * access; the subscriber later sets `userEvaluation` on this same object.
     */
    val order by lazy { arguments?.getSerializable("data") as Order }

    override fun contentViewId(): Int {
        return R.layout.sl_fragment_trip_finished
    }

    override fun onFirstVisibleToUser() {
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = FlexboxLayoutManager(context)
        val adapter = EvaluateOption2Adapter(mEvaluateOptions)

        adapter.setOnItemClickListener { view, position ->
            if (order.userEvaluation != null) return@setOnItemClickListener
            val select = mEvaluateOptions[position]
            mEvaluateOptions[position].isSelected = !select.isSelected
            adapter.notifyDataSetChanged()
        }

        mRecyclerView.adapter = adapter


        tv_submit.setOnClickListener { submit() }

        // Must run after the adapter is set, since the data loaders notify
        // `mRecyclerView.adapter`.
        refreshUI()

    }

    /**
     * Moves the price block: type 1 gives a 96dp top margin; any other type gives 220dp, or 250dp
     * when `order.mark` has text, e.g. type 2 with a mark gives 250dp.
     */
    fun onSheetChange(type: Int) {
        val params = ll_price.layoutParams

        val topMargin = if (type == 1) {
            requireActivity().dip(96)
        } else {
            if (order.mark.isNullOrEmpty()) {
                requireActivity().dip(220)
            } else {
                requireActivity().dip(250)
            }
        }

        if (params is ViewGroup.MarginLayoutParams) {
            params.topMargin = topMargin
        }

        // Assigning the params back makes the view take the new margin.
        ll_price.layoutParams = params


    }


    @SuppressLint("SetTextI18n")
    fun refreshUI() {
        ll_evaluate.visible()
        // Submit stays hidden unless the editable branch below shows it.
        tv_submit.gone()
        //是否已经评价
        if (order.userEvaluation != null) {

            tv_state.text = "已评价"
            rb_score.setIsIndicator(true)
            et_content.isEnabled=false
            et_content.setText(order.userEvaluation?.detail)
            rb_score.rating = order.userEvaluation?.serviceScore ?: 0F
            if (order.userEvaluation?.detail.isNullOrEmpty()){
                et_content.invisible()
            }else{
                et_content.visible()
            }
            // Replaces the list with the tags stored in the evaluation instead of the defaults.
            getEvaluateData()
        } else {
            tv_submit.visible()
            rb_score.setIsIndicator(false)
            et_content.isEnabled=true
            getDefaultData()
        }
        tv_price.text = order.payMoney.format()
    }

    @SuppressLint("SetTextI18n")
    private fun getDefaultData() {
        mEvaluateOptions.add(EvaluateOption("车内整洁"))
        mEvaluateOptions.add(EvaluateOption("活地图路准"))
        mEvaluateOptions.add(EvaluateOption("驾驶平稳"))
        mEvaluateOptions.add(EvaluateOption("态度好服务棒 "))
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun getEvaluateData() {
        mEvaluateOptions.clear()
        // Splits on "|" and drops empty pieces, so "A||B|" gives A and B; a null or all-empty
        // value hides the list.
        order.userEvaluation?.templateContent?.split("|")?.forEach {
            if (it.isNotEmpty()) {
                mEvaluateOptions.add(EvaluateOption(it))
            }
        }
        mRecyclerView.adapter?.notifyDataSetChanged()
        if (mEvaluateOptions.isEmpty()) {
            mRecyclerView.gone()
        } else {
            mRecyclerView.visible()
        }
    }


    private fun submit() {
        val content = et_content.text.toString().trim()
        val selectedOpts = mEvaluateOptions.filter { it.isSelected }
        val score = rb_score.rating
        val helper = this
        // A rating of 0 counts as not rated, so no request is sent.
        if (score == 0f) {
            Toast.makeText(
                requireActivity(),
                "请先给此次服务打分",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val userId = MMKV.defaultMMKV().decodeString("userId")
        val orderId = order.orderId ?: ""
        val driverId = order.driverId ?: ""
        val map = mutableMapOf(
            "userId" to userId,
            "driverId" to driverId,
            "orderId" to orderId,
            "serviceScore" to score.toString()
        )
        if (content.isNotEmpty()) {
            map["detail"] = content
        }
        if (selectedOpts.isNotEmpty()) {
            // Joined with "|", the format `getEvaluateData` splits, so tags A and B become "A|B".
            map["templateContent"] = selectedOpts.joinToString("|") { it.content ?: "" }
        }
        map["moduleId"]="1"
        showDialog()
        // The submitted score, tags, map and text go to the subscriber so it can build the
        // evaluation locally.
        Api.get().post("evaluationComplaint/evaluation", map.toRequestBody())
                .defaultScheduler()
                .subscribe(SubmitResponseSubscriber(true, helper, helper, this, score, selectedOpts, map, content))
    }
}
