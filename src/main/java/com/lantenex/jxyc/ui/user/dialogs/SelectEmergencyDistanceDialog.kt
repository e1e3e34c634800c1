/*
 * Lets the user pick a distance limit from a non-cyclic wheel filled from the distance_limit
 * string array, and returns the choice to the dialog listener. The wheel's adapter is built over
 * mDatas, so a wheel position is also an index into that list. After loading, an optional
 * "content" argument moves the wheel to the matching entry. Confirming sends the position and its
 * string, while cancel or an outside tap just closes the dialog.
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
import java.util.ArrayList

/**
 * 紧急单距离选择
 */
class SelectEmergencyDistanceDialog : BaseDialogFragment<String>() {

    /**
     * Backing list for the wheel. Its order matches the wheel positions.
     */
    private val mDatas = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_emergency_distance_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WheelView>(R.id.wheelView1).setCyclic(false)
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            val s = mDatas[requireView().findViewById<WheelView>(R.id.wheelView1).currentItem]
            dialogListener?.onClick(requireView().findViewById<WheelView>(R.id.wheelView1).currentItem, s)
            dismissAllowingStateLoss()
        }
        // This must run before the "content" lookup below, because indexOf searches mDatas and
        // would find nothing in an empty list.
        getData()
        arguments?.let {
            if (it.containsKey("content")) {
                val content = it.getString("content") ?: ""
                // Only an exact string match moves the wheel. For example, content equal to the
                // third array entry gives index 2. With no match, the wheel position is left
                // unchanged.
                val indexOf = mDatas.indexOf(content)
                if (indexOf != -1) {
                    requireView().findViewById<WheelView>(R.id.wheelView1).currentItem = indexOf
                }
            }
        }
    }

    private fun getData() {
        val stringArray = resources.getStringArray(R.array.distance_limit)
        mDatas.addAll(stringArray.toList())
        requireView().findViewById<WheelView>(R.id.wheelView1).adapter = ArrayStringWheelAdapter(mDatas)
    }
}
