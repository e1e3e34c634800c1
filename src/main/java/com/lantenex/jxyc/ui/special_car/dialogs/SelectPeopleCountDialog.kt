/*
 * Bottom-anchored picker dialog that lets the user choose a passenger count from 1 to 6 on a wheel
 * and reports the choice through dialogListener. Once the activity exists, the window is set to
 * full width and pinned to the bottom. After the view is inflated, the wheel is filled from counts
 * and the cancel and confirm buttons are wired. Confirming hands back both the wheel position and
 * its label, then dismisses.
 */
package com.lantenex.jxyc.ui.special_car.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import com.contrarywind.view.WheelView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.adapters.ArrayStringWheelAdapter

class SelectPeopleCountDialog : BaseDialogFragment<String>() {
    private var isDestroy: Boolean = false
    /**
     * Labels for the wheel adapter, where position i holds i+1 followed by the person suffix, so a
     * wheel index can look up its label directly.
     */
    private val counts = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog!!.setCanceledOnTouchOutside(true)//点击边界外，关闭窗口
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_select_people_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<WheelView>(R.id.wheelView).setCyclic(false)
        getCounts()
        this.view!!.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        this.view!!.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // The wheel position indexes counts directly: position 2 gives "3人", and the listener
            // receives 2 together with that label.
            val k = counts[this.view!!.findViewById<WheelView>(R.id.wheelView).currentItem]
            dialogListener?.onClick(
                this.view!!.findViewById<WheelView>(R.id.wheelView).currentItem,
                k
            )
            dismissAllowingStateLoss()
        }
    }

    private fun getCounts() {
        // The list is filled before the adapter is attached, so the wheel shows all six entries.
        for (index in 1..6) {
            counts.add("${index}人")
        }
        view!!.findViewById<WheelView>(R.id.wheelView).adapter =
            ArrayStringWheelAdapter(counts)
    }

    override fun onDestroyView() {
        isDestroy = true
        super.onDestroyView()
    }
}
