/*
 * Dialog for editing a nickname. An optional "content" argument pre-fills the field. On confirm,
 * the trimmed text goes to dialogListener with position 0. Setup is spread across the lifecycle:
 * onCreate sets the frameless style, onActivityCreated sizes the window once the dialog exists,
 * and onViewCreated wires the buttons and a text-change stream that shows or hides the clear
 * button. That stream lives from onViewCreated until onDestroyView disposes it.
 */
package com.lantenex.jxyc.ui.user.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.utils.screenWidth
import cn.kt.baselib.utils.visible

import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.lantenex.jxyc.R

import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.dialog_edit_nick_layout.*

import org.jetbrains.anko.wrapContent

/**
 * 修改昵称dialog
 */
class EditNickDialog : BaseDialogFragment<String>(){

    /**
     * Non-null only between onViewCreated and onDestroyView.
     */
    private var textChangeDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DialogFragment styles must be set before the dialog is created, which is why this call
        // is in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Width is 85% of the screen, so 1080 px gives 918 px. Height wraps the content.
        dialog?.window?.setLayout((0.85f* screenWidth()).toInt(), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        // Touches outside the dialog do not close it, so a half-typed name is not lost by a stray
        // tap.
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_edit_nick_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        if (bundle != null && bundle.containsKey("content")) {
            val content = bundle.getString("content")
            et_content.setText(content)
            // Puts the cursor after the pre-filled text.
            et_content.setSelection(et_content.length())
        }

        tv_close.setOnClickListener {
            // The state-loss variant avoids an exception if the host's state has already been
            // saved.
            dismissAllowingStateLoss()
        }
        tv_clear.setOnClickListener {
            // Clearing emits a text event, which after the debounce hides tv_clear.
            et_content.text.clear()
        }
        tv_sure.setOnClickListener {
            val content = et_content.text.toString().trim()
            // Whitespace-only input trims to empty, so it is rejected with a toast and the dialog
            // stays open.
            if (content.isEmpty()) {
                Toast.makeText(requireActivity(), "昵称不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The listener is called before dismissal, so it receives the text while the dialog is
            // still attached.
            dialogListener?.onClick(0, content)
            dismissAllowingStateLoss()
        }
        // The initial value is skipped, so a pre-filled name leaves tv_clear as the layout sets it
        // until the first edit. Events are debounced by 300 ms and handled on the main thread so
        // views can be changed. The subscription is disposed when the dialog's view is destroyed.
        textChangeDisposable = et_content.afterTextChangeEvents()
            .skipInitialValue()
            .debounce(300, TimeUnit.MILLISECONDS)
            .mainScheduler()
            .subscribe {
                if (it.editable.isNullOrEmpty()) {
                    tv_clear.gone()
                } else {
                    tv_clear.visible()
                }
            }
    }

    override fun onDestroyView() {
        // Disposing before super stops pending debounced events from touching views that are being
        // destroyed.
        textChangeDisposable?.dispose()
        textChangeDisposable = null
        super.onDestroyView()
    }

}
