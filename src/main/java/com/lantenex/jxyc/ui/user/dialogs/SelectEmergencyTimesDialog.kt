/*
 * A bottom-anchored dialog that lets the user pick an hour range on two wheels, a start hour from
 * "00:00" to "23:00" and an end hour from "01:00" to "24:00". In onViewCreated the lists are
 * filled, handed to the wheel adapters, and optionally preselected from "start" and "end"
 * arguments. Confirming reads both wheel positions back through the same lists and reports them to
 * dialogListener as one comma-joined string.
 */
package com.lantenex.jxyc.ui.user.dialogs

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

class SelectEmergencyTimesDialog : BaseDialogFragment<String>() {

    /**
     * Start-hour labels; a position on wheelView1 is an index into this list.
     */
    private val mTimes = ArrayList<String>()
    /**
     * End-hour labels, offset by one from mTimes, so position i on wheelView2 means hour i + 1.
     */
    private val mTimes1 = ArrayList<String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Widens the window to full width and pins it to the bottom, so it opens as a sheet under
        // the content.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.dialog_select_emergency_time, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismissAllowingStateLoss() }
        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // Wheel positions map straight back to labels, e.g. wheelView1 at 8 and wheelView2 at
            // 17 give "08:00" and "18:00", sent as "08:00,18:00".
            val str1 = mTimes[requireView().findViewById<WheelView>(R.id.wheelView1).currentItem]
            val str2 = mTimes1[requireView().findViewById<WheelView>(R.id.wheelView2).currentItem]

            dialogListener?.onClick(1, "$str1,$str2")
            dismissAllowingStateLoss()
        }

        requireView().findViewById<WheelView>(R.id.wheelView1).setOnItemSelectedListener {
            if (isDestroyView())
                return@setOnItemSelectedListener
        }
        requireView().findViewById<WheelView>(R.id.wheelView2).setOnItemSelectedListener {
            if (isDestroyView())
                return@setOnItemSelectedListener
        }
        // Non-cyclic, so the wheels stop at the first and last hour instead of wrapping.
        requireView().findViewById<WheelView>(R.id.wheelView1).setCyclic(false)
        requireView().findViewById<WheelView>(R.id.wheelView2).setCyclic(false)

        // init data
        initData()

        // The lists must already be filled by initData before the adapters and the index lookups
        // below use them.
        requireView().findViewById<WheelView>(R.id.wheelView1).adapter = ArrayStringWheelAdapter(mTimes)
        requireView().findViewById<WheelView>(R.id.wheelView2).adapter = ArrayStringWheelAdapter(mTimes1)
        // Preselection matches the argument text exactly against the labels, so "09:00" selects
        // position 9 on the first wheel but position 8 on the second.
        arguments?.let {
            if (it.containsKey("start")) {
                val str1 = it.getString("start") ?: ""
                val i1 = mTimes.indexOf(str1)
                requireView().findViewById<WheelView>(R.id.wheelView1).currentItem = i1
            }
            if (it.containsKey("end")) {
                val str2 = it.getString("end") ?: ""
                val i2 = mTimes1.indexOf(str2)
                requireView().findViewById<WheelView>(R.id.wheelView2).currentItem = i2
            }
        }
    }

    private fun initData() {
        (0..23).forEach {
            // %02d zero-pads single digits, so 7 becomes "07:00".
            mTimes.add(String.format("%02d:00", it))
        }
        (1..24).forEach {
            mTimes1.add(String.format("%02d:00", it))
        }
    }
}
