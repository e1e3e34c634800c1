package com.lantenex.jxyc.utils

import cn.kt.baselib.net.RequestHelper

import com.lantenex.jxyc.net.RespSubscriber

class ExtsSubscriber104<T>(private val success: ((String, T) -> Unit), private val errorToast: Boolean,private val helper: RequestHelper, subscriberHelper: RequestHelper) : RespSubscriber<T>(subscriberHelper) {
   override fun onSuccess(data: T, des: String?) {
       success.invoke(des ?: "", data)
   }

   override fun onError(code: Int, des: String) {
       super.onError(code, des)

   }

   override fun showToast(): Boolean {
       return errorToast
   }
}
