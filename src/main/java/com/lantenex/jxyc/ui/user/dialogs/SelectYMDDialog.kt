/*
 * A bottom-anchored dialog around one MDatePicker that is styled, seeded from the "content"
 * argument and bounded by optional "min" and "max" Long values before the user picks a day.
 * Confirming formats the picker's year, month and day as zero-padded "yyyy-MM-dd" and sends it to
 * dialogListener with code 0. Cancel only dismisses, with no callback.
 */
package com.lantenex.jxyc.ui.user.dialogs

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.widget.MDatePicker
import com.lantenex.jxyc.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SelectYMDDialog : BaseDialogFragment<String>() {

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
        return inflater.inflate(R.layout.dialog_select_ymd_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MDatePicker>(R.id.mDatePicker).setDividerColor(Color.parseColor("#eaeaea"))
        // dip converts one density-independent pixel into raw pixels for the current screen,
        // giving a one-pixel-density divider height.
        view.findViewById<MDatePicker>(R.id.mDatePicker).setDividerHeight(requireActivity().dip(1))
        view.findViewById<MDatePicker>(R.id.mDatePicker).setTextSize(16F)
        view.findViewById<MDatePicker>(R.id.mDatePicker).setPickerMargin(0)

        arguments?.apply {
            if (containsKey("content")) {
                // A "content" key that holds null is passed on as an empty string; the date is set
                // before the bounds below are applied.
                view.findViewById<MDatePicker>(R.id.mDatePicker).setDate(getString("content") ?: "")
            }
        }

        arguments?.run {
            if (containsKey("min")) {
                // min and max are applied only when their keys are present, so without them the
                // picker keeps its own limits.
                view.findViewById<MDatePicker>(R.id.mDatePicker).setMinDate(getLong("min"))
            }
            if (containsKey("max")) {
                view.findViewById<MDatePicker>(R.id.mDatePicker).setMaxDate(getLong("max"))
            }
        }



        view.findViewById<TextView>(R.id.tv_cancel)?.apply {
            setOnClickListener {
                dismissAllowingStateLoss()
            }
        }

        view.findViewById<TextView>(R.id.tv_sure)?.apply {
            setOnClickListener {
                val datePicker = view.findViewById<MDatePicker>(R.id.mDatePicker)
                // The +1 turns the picker's month value into a 1-based month, e.g. month 0 and day
                // 5 format as "01" and "05".
                val data = String.format("%04d-%02d-%02d", datePicker.year, datePicker.month + 1, datePicker.dayOfMonth)
                dialogListener?.onClick(0, data)
                dismissAllowingStateLoss()
            }
        }
    }
}
