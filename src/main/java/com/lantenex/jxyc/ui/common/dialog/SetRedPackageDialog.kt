/*
 * Shows a bottom wheel for picking an add-on amount and reports it as an Int to dialogListener.
 * onViewCreated fills mMoneys, which the adapter displays, and the confirm handler reads the label
 * at the wheel's current index from that same list.
 */
package com.lantenex.jxyc.ui.common.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.fragment.BaseDialogFragment

import com.contrarywind.view.WheelView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.adapters.ArrayStringWheelAdapter

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SetRedPackageDialog : BaseDialogFragment<Int>() {

    private val mMoneys = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_set_red_package, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            val moneyText =
                mMoneys[requireView().findViewById<WheelView>(R.id.wheelView).currentItem].replace(
                    "元",
                   ""
                )

            // Index 0 holds the no-extra label, which has no number, so it maps to 0; other labels
            // parse after stripping 元, e.g. "6元" gives 6.
            val money =if (requireView().findViewById<WheelView>(R.id.wheelView).currentItem == 0) 0 else Integer.parseInt(moneyText)

            dialogListener?.onClick(1, money)
            dismissAllowingStateLoss()
        }


        requireView().findViewById<WheelView>(R.id.wheelView).setCyclic(false)
        mMoneys.clear()

        // Must stay at index 0, because the confirm handler treats that index as zero.
        mMoneys.add("不加价叫车")

        // Ten amounts from 2 to 20 in steps of 2, so the wheel has eleven entries and any index i
        // above 0 stands for 2 times i.
        for (index in 0..9) {
            mMoneys.add("${(index + 1) * 2}元")
        }

        requireView().findViewById<WheelView>(R.id.wheelView).adapter =
            ArrayStringWheelAdapter(mMoneys)
    }
};
