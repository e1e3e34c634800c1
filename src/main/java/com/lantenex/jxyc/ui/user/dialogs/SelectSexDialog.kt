/*
 * A bottom-anchored dialog with two options, one per TextView, that reports the tapped choice to
 * dialogListener and then closes. An optional "sex" argument sets which option starts highlighted,
 * and both clicks share the same report-then-dismiss steps.
 */
package com.lantenex.jxyc.ui.user.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import com.lantenex.jxyc.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SelectSexDialog : BaseDialogFragment<String>() {

    /**
     * No frame plus the app's Dialog style leaves only the inflated layout visible.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Full width and bottom gravity make the dialog sit as a sheet along the screen's lower
        // edge.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.dialog_select_sex_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the exact value sent by the female option highlights tv_female; any other value,
        // null included, highlights tv_male. Without the key, neither flag is changed here.
        arguments?.let {
            if(it.containsKey("sex")){
                if(it.getString("sex") == "女"){
                    requireView().findViewById<TextView>(R.id.tv_female).isSelected = true
                    requireView().findViewById<TextView>(R.id.tv_male).isSelected = false
                }else{
                    requireView().findViewById<TextView>(R.id.tv_female).isSelected = false
                    requireView().findViewById<TextView>(R.id.tv_male).isSelected = true
                }
            }
        }

        requireView().findViewById<TextView>(R.id.tv_male).setOnClickListener {
            // The first argument tells the choices apart, 0 here and 1 for the female option, and
            // the second carries the label to store.
            dialogListener?.onClick(0, "男")
            dismissAllowingStateLoss()
        }

        requireView().findViewById<TextView>(R.id.tv_female).setOnClickListener {
            dialogListener?.onClick(1, "女")
            dismissAllowingStateLoss()
        }
    }
}
