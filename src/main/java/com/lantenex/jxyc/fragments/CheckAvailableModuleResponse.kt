package com.lantenex.jxyc.fragments

import android.widget.TextView

import cn.kt.baselib.net.RequestHelper

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Module
import com.lantenex.jxyc.net.RespSubscriber

class CheckAvailableModuleResponse(val errorToast: Boolean, val helper: RequestHelper, baseHelper: RequestHelper, val fragment: MainFragment): RespSubscriber<ArrayList<Module>>(baseHelper) {
    override fun onSuccess(t: ArrayList<Module>?, message: String?) {
        val list = t
        // 记录目前显示的模块
        fragment.tabs.clear()
        if (list != null && !list.isEmpty()) {
            list.forEach {
                // Module ids 2, 3 and 4 map to tab indexes 0, 1 and 3; other ids are ignored.
                when(it.serviceModuleId) {
                    2 -> fragment.tabs.add(ModuleTab(fragment.view!!.findViewById<TextView>(R.id.tvECar), 0))
                    3 -> fragment.tabs.add(ModuleTab(fragment.view!!.findViewById<TextView>(R.id.tvTaxi), 1))
                    4 -> fragment.tabs.add(ModuleTab(fragment.view!!.findViewById<TextView>(R.id.tvSCCar), 3))
                }
            }
        }
        fragment.doTabUpdate()
    }

    override fun onError(code: Int, message: String) {
        super.onError(code, message)
    }

    override fun showToast(): Boolean = errorToast

}
