/*
 * Shows a full-width, bottom-anchored wheel dialog for picking a head count. onViewCreated turns
 * off wrap-around, fills counts through getCounts and wires the two buttons. Confirm reads the
 * wheel position, looks up its label in counts, passes both to dialogListener and then dismisses.
 * counts is filled before the buttons get their listeners, so it holds entries by the time confirm
 * can be tapped.
 */
package com.lantenex.jxyc.ui.special_line.dialogs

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

class SelectPeopleCountDialog : BaseDialogFragment<String>() {

    private var isDestroy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val dialogWindow = dialog?.window
        dialogWindow?.setLayout(matchParent, wrapContent)//设置大小
        dialogWindow?.setGravity(Gravity.BOTTOM)
        dialog!!.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_people_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Non-cyclic, so scrolling stops at the first and last labels instead of wrapping around.
        requireView().findViewById<WheelView>(R.id.wheelView).isCyclic = false
        getCounts()
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            val index = requireView().findViewById<WheelView>(R.id.wheelView).currentItem
            // Wheel position maps one-to-one to counts, so index 0 gives "1人" and index 5 gives
            // "6人".
            val selected = counts[index]
            dialogListener?.onClick(requireView().findViewById<WheelView>(R.id.wheelView).currentItem, selected)
            dismissAllowingStateLoss()
        }
    }

    private val counts = ArrayList<String>()


    private fun getCounts() {
        // Produces six labels, 1人 to 6人, and only then hands the list to the wheel adapter.
        for (i in 1..6) {
            counts.add("${i}人")
        }
        requireView().findViewById<WheelView>(R.id.wheelView).adapter = ArrayStringWheelAdapter(counts)
    }

    override fun onDestroyView() {
        isDestroy = true
        super.onDestroyView()
    }
}
