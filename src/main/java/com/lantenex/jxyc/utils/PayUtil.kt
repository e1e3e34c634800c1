/*
 * Holds process-wide payment state and entry points for WeChat and Alipay. initWeChatPay must run
 * before checkSupportWeChat or weChatPay, because both read the shared iwxapi and, without it,
 * only print a stack trace. Alipay runs its blocking payV2 call on an IO scheduler and delivers
 * the result map on the default scheduler through HttpSubscriber. That subscriber shows a toast
 * for each status and notifies the registered PayListeners on success. Listeners live in one
 * shared list that callers must add to and remove from themselves.
 */
package com.lantenex.jxyc.utils

import android.content.Context
import android.text.TextUtils
import android.widget.Toast

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler

import com.alipay.sdk.app.PayTask
import com.lantenex.jxyc.interfaces.PayListener
import com.lantenex.jxyc.models.PayInfo
import com.lantenex.jxyc.models.PayResult
import com.lantenex.jxyc.net.HttpSubscriber
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.Flowable

object PayUtil
{
    var iwxapi : IWXAPI? = null
    val SDK_PAY_FLAG = 1

    // Null entries are accepted. add keeps duplicates and remove drops only the first equal entry,
    // so a listener added twice is notified twice until it is removed twice.
    val payListeners = ArrayList<PayListener?>()



    fun initWeChatPay(context: Context, appId : String) : IWXAPI
    {
         iwxapi = WXAPIFactory.createWXAPI(context,null)
         // Registers the given appId with the new API instance; the same instance is stored in
         // iwxapi and returned.
         iwxapi!!.registerApp(appId)

        return iwxapi!!
    }

    fun unregisterApp()
    {
        // Unregisters, detaches and clears the instance so a later initWeChatPay starts fresh;
        // this does nothing if the API was never initialised.
        iwxapi?.let {
            it.unregisterApp()
            it.detach()
            iwxapi = null
        }
    }

    fun checkSupportWeChat(context: Context):Boolean
    {
        // Compares the installed WeChat's supported API level with the minimum the SDK needs for
        // payment; with no instance it logs and returns false instead of throwing.
        iwxapi?.let { api ->

            return api.wxAppSupportAPI >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT

        } ?: try {
            throw Exception("please init first")
        } catch (e: Exception) {
            e.printStackTrace()

            return false
        }


    }

    fun weChatPay(payInfo: PayInfo )
    {
        // Every PayReq field is copied unchanged from PayInfo; without init the request is never
        // sent and only a stack trace is printed.
        iwxapi?.let { api ->

            val request = PayReq()
            request.appId = payInfo.appId
            request.partnerId = payInfo.partnerId
            request.prepayId = payInfo.prepayId
            request.nonceStr = payInfo.nonceStr
            request.timeStamp = payInfo.timeStamp
            request.packageValue = payInfo.packageString
            request.sign = payInfo.sign


            api.sendReq(request)


        } ?: try {
            throw Exception("please init first")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun aliPay(context: Context,payInfo : String)
    {
        // Only a BaseActivity is accepted, and the subscriber is built with it; any other context
        // returns silently with no toast or callback.
        if(context !is BaseActivity)
        {
            return
        }


        Flowable.just(payInfo)
            .ioScheduler()
            .flatMap {

                val alipay = PayTask(context)
                // payV2 blocks until the user finishes, so it runs inside flatMap after
                // ioScheduler, and the UI work waits for defaultScheduler.
                val result = alipay.payV2(payInfo,true)


                Flowable.just(result)
            }
            .defaultScheduler()
            .subscribe(object : HttpSubscriber<Map<String,String>>(context)
            {
                override fun onNext(t: Map<String, String>) {
                    val payResult = PayResult(t)
                    val  resultStatus = payResult.getResultStatus()
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {


                        Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show()

                        // Iterates over a copy, so a listener can remove itself inside
                        // onPaySuccess without breaking the loop.
                        payListeners?.let { list ->

                            list.toList().forEach {listener->

                                listener?.let {l ->
                                    l.onPaySuccess()
                                }
                            }
                        }

                    } else {
                        // Statuses 8000 and 6001 only show their own toasts; listeners hear only
                        // about 9000.
                        if (TextUtils.equals(resultStatus,  "8000")) {

                            Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT).show()

                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            Toast.makeText(context, "支付取消", Toast.LENGTH_SHORT).show()
                        }
                        else
                        {
                            // 其他值视为支付失败
                            Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show()

                        }
                    }
                }

            })
    }


    fun addPayListener(listener: PayListener?)
    {
        payListeners.add(listener)
    }

    fun removePayListener(listener: PayListener?)
    {
        payListeners.remove(listener)
    }



    fun checkAliPayState(context: Context) : Boolean
    {

        return true
    }
}
