/*
 * Shows a full-screen, top-aligned list of destination cities for the departure city id passed in
 * the "sid" argument, and reports the tapped city to dialogListener. onViewCreated wires the list
 * and click handling and then requests the list. SelectOpenCity2DialogResponseSubscriber fills
 * mCities and refreshes openCityAdapter, which wraps that same list instance. Tapping the backdrop
 * or picking a city dismisses the dialog.
 */
package com.lantenex.jxyc.ui.special_line.dialogs

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.defaultScheduler
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.City
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.common.adapter.OpenCityAdapter
import kotlinx.android.synthetic.main.dialog_select_city2.*
import org.jetbrains.anko.matchParent

class SelectOpenCity2Dialog : BaseDialogFragment<City>() {

    /**
     * A missing arguments bundle or a missing key both yield an empty string, which is then sent
     * as depCityId.
     */
    private val startCity: String by lazy {
        arguments?.getString("sid", "") ?: ""
    }

    /**
     * Internal so the response subscriber can clear and refill it; the adapter reads this same
     * list instance.
     */
    internal val mCities: ArrayList<City> = arrayListOf()

    internal val openCityAdapter: OpenCityAdapter by lazy {
        OpenCityAdapter(mCities)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before the dialog is built, for the frameless FadePopup style
        // to apply.
        setStyle(STYLE_NO_FRAME, R.style.FadePopup)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, matchParent)
        dialog?.window?.setGravity(Gravity.TOP)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_select_city2, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = openCityAdapter

        // Taps on the backdrop close the dialog; the state-loss variant avoids an exception if the
        // fragment state was already saved.
        ll_root.setOnClickListener {
            dismissAllowingStateLoss()
        }
        //拦截列表嵌套区域点击事件
        tv_tip.setOnClickListener {}

        openCityAdapter.setOnItemClickListener { _, position ->
            dialogListener?.onClick(1, mCities[position])
            dismissAllowingStateLoss()
        }

        showPD()
        // Requested only after the view exists, because the subscriber resizes mRecyclerView.
        getData()
    }

    private fun getData() {
        Api.get()
            .get("sb/userOrder/getDestCityList", mapOf("depCityId" to startCity))
            .defaultScheduler()
            .subscribe(SelectOpenCity2DialogResponseSubscriber(true, this, this))
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
