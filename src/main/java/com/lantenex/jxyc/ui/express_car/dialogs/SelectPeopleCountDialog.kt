/*
 * Shows a frameless wheel picker, pinned to the bottom of the screen, that offers passenger counts
 * from 1 to 6, and reports the chosen entry to the dialog listener inherited from
 * BaseDialogFragment. The labels are built in onViewCreated and placed in an
 * ArrayStringWheelAdapter. The confirm button reads the wheel's current index and looks up the
 * label in that same list, so the wheel and the list stay aligned by position.
 */
package com.lantenex.jxyc.ui.express_car.dialogs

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

    /**
     * The wheel index maps directly into this list, e.g. index 2 gives the label built from 3.
     */
    private val counts = ArrayList<String>()
    private var isDestroy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Once the dialog window exists, this sizing makes it span the full width at content
        // height and sit at the bottom edge.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog!!.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_people_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WheelView>(R.id.wheelView).setCyclic(false)
        getCounts()
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // The listener receives both the index (0 for one person) and its label, and then the
            // dialog closes.
            val s = counts[requireView().findViewById<WheelView>(R.id.wheelView).currentItem]
            dialogListener?.onClick(requireView().findViewById<WheelView>(R.id.wheelView).currentItem, s)
            dismissAllowingStateLoss()
        }
    }

    private fun getCounts() {
        (1..6).forEach {
            counts.add("${it}人")
        }
        requireView().findViewById<WheelView>(R.id.wheelView).adapter = ArrayStringWheelAdapter(counts)
    }

    override fun onDestroyView() {
        isDestroy = true
        super.onDestroyView()
    }
}
