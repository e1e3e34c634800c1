/*
 * Shows a centered, 300dp-wide confirmation dialog whose button labels, message and cancel
 * behaviour come from the fragment's arguments bundle. The arguments are read in two places:
 * onActivityCreated reads "cancelable", and onViewCreated reads "left", "hideLeft", "right" and
 * "msg". Each button reports its index (0 for left, 1 for right) with an empty string to
 * dialogListener, then closes the dialog.
 */
package com.lantenex.jxyc.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R

import org.jetbrains.anko.dip
import org.jetbrains.anko.wrapContent

class ConfirmDialog : BaseDialogFragment<String>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dip call turns 300dp into pixels for the current screen, and the height wraps the
        // content. This is done here because the dialog window is only available once the dialog
        // has been created.
        dialog?.window?.setLayout(requireActivity().dip(300), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        // If "cancelable" is present, one boolean controls both outside-touch and back-key
        // cancelling. If it is absent, only outside-touch cancelling is switched on, and the back
        // key keeps the Dialog default.
        if (arguments != null && arguments!!.containsKey("cancelable")) {
            dialog?.setCanceledOnTouchOutside(arguments!!.getBoolean("cancelable"))
            dialog?.setCancelable(arguments!!.getBoolean("cancelable"))
        } else {
            dialog?.setCanceledOnTouchOutside(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.dialog_confirm_msg, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments != null) {
            if (arguments?.containsKey("left") == true) {
                val left = arguments!!.getString("left", "")
                view.findViewById<TextView>(R.id.tv_left).text = (left)
            }
            // Visibility changes only when the key is present; otherwise the layout's own
            // visibility is kept.
            if (arguments?.containsKey("hideLeft") == true) {
                if (arguments!!.getBoolean("hideLeft", false)) {
                    view.findViewById<TextView>(R.id.tv_left).gone()
                } else {
                    view.findViewById<TextView>(R.id.tv_left).visible()
                }
            }
            if (arguments?.containsKey("right") == true) {
                val right = arguments!!.getString("right", "")
                view.findViewById<TextView>(R.id.tv_right).text = (right)
            }
            if (arguments?.containsKey("msg") == true) {
                // The message is read with getCharSequence, so styled text passed by the caller
                // keeps its spans.
                val msg = arguments!!.getCharSequence("msg", "")
                view.findViewById<TextView>(R.id.tv_content).text = (msg)
            }
        }

        // The listener runs before the dismiss. dismissAllowingStateLoss avoids an exception if
        // the host has already saved its state.
        view.findViewById<TextView>(R.id.tv_left).setOnClickListener {
            dialogListener?.onClick(0, "")
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_right).setOnClickListener {
            dialogListener?.onClick(1, "")
            dismissAllowingStateLoss()
        }
    }
}
