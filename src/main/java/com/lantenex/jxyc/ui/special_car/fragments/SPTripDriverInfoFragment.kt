package com.lantenex.jxyc.ui.special_car.fragments

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible

import com.facebook.drawee.view.SimpleDraweeView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.application.MessageListener
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.RongChatActivity
import com.lantenex.jxyc.ui.common.listener.TripListener
import com.lantenex.jxyc.utils.toRequestBody

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

import org.jetbrains.anko.dip

/**
 * Panel for one order's trip and driver. It registers with CApplication as trip and Rong message
 * listener on first visibility, and unregisters in onDestroy.
 */
open class SPTripDriverInfoFragment : BaseFragment(), TripListener, MessageListener {
  internal var mOrder = Order()

  /**
   * 接口模块前缀，快车、出租车、专线的司机信息面板继承本类并替换
   */
  protected open val module = "sp"

  override fun onFirstVisibleToUser() {
    val rl = view!!.findViewById<RelativeLayout>(R.id.sp_rl)


      // The cast requires sp_rl's parent to be a FrameLayout. dip(16) turns 16dp into pixels for
      // the side and bottom margins.
      val mLayoutParams = rl.getLayoutParams() as FrameLayout.LayoutParams
      mLayoutParams.leftMargin = requireActivity().dip(16)
      mLayoutParams.rightMargin = requireActivity().dip(16)
      mLayoutParams.bottomMargin = requireActivity().dip(16)
      view!!.findViewById<RelativeLayout>(R.id.sp_rl).setLayoutParams(mLayoutParams)

    view!!.findViewById<TextView>(R.id.tv_chat).apply {
      setOnClickListener {
        // easemobId is the Rong chat target. Without it, tapping chat does nothing.
        val hxId = mOrder.driverInfo?.easemobId ?: ""
        if(hxId.isEmpty()){
          return@setOnClickListener
        }
        // Title reads "driverName·vehicleNo". A null field prints as "null".
        val title = "${mOrder.driverInfo?.driverName}·${mOrder.driverInfo?.vehicleNo}"
         RongChatActivity.startChat(requireContext(),hxId,title,0);
      }
    }

    view!!.findViewById<TextView>(R.id.tv_call_phone).apply {
      setOnClickListener {
        // secretPhone wins when present. Otherwise the driver's phone is dialled, prefixed with
        // "+" and areaNo when one is set, e.g. areaNo "86" and phone "5551234" give "+865551234".
        val phone = mOrder.secretPhone
        if (phone.isNullOrEmpty()){
          val phone2 = mOrder.driverInfo?.phone ?: ""
          if(phone2.isEmpty()){
            return@setOnClickListener
          }
          val areaNo = mOrder.driverInfo?.areaNo
          if(areaNo.isNullOrEmpty()){
            callPhone(phone2)
          }else{
            callPhone("+$areaNo$phone2")
          }
        }else{
          callPhone(phone)
        }

      }
    }

    view!!.findViewById<ImageView>(R.id.tv_panel).apply {
      setOnClickListener {
        val flTop = view!!.findViewById<LinearLayout>(R.id.fl_top)
        // Toggles fl_top. The arrow points up while the panel is shown.
        val visibility = if (flTop.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.fl_top).visibility = visibility
        view!!.findViewById<ImageView>(R.id.tv_panel).setImageResource(if(visibility==View.VISIBLE) R.mipmap.arrow_up_black else R.mipmap.arrow_down_black )
      }
    }

    // The same type check guards removal in onDestroy, so registration and removal stay paired.
    if (activity?.application is CApplication) {
      (activity?.application as CApplication).apply {
        addTripListener(this@SPTripDriverInfoFragment)
        addRongMsgListener(this@SPTripDriverInfoFragment)
      }
    }

    val arguments = arguments
    // "data" carries a serialized Order. Without it an empty Order is used.
    val order: Order =
      if (arguments != null && arguments.containsKey("data")) arguments.getSerializable("data") as Order else Order()


    // A click listener makes the view clickable, so taps on these panels are consumed rather than
    // reaching views underneath.
    view!!.findViewById<RelativeLayout>(R.id.ll).setOnClickListener {
      //啥也不干
    }
    view!!.findViewById<LinearLayout>(R.id.fl_top).setOnClickListener {
      //啥也不干
    }

    mOrder = order
    // Without an orderId the order is fetched by the "id" argument. If that is absent too, nothing
    // is drawn.
    if (order.orderId.isNullOrEmpty()) {
      if (arguments != null && arguments.containsKey("id")) {
        val id = arguments.getString("id") ?: ""
        getOrderInfo(id)
      }
    } else {
      refreshStateUI()
    }
  }

  override fun onResume() {
    super.onResume()
    refreshChatCount()
  }

  override fun contentViewId(): Int {
    return R.layout.sp_fragment_trip_driver_info
  }

  fun refreshOrderInfo(order: Order) {
    mOrder = order
    refreshStateUI()
    refreshDriverInfo()
  }


  /**
   * Redraws the status panels for mOrder.state. The reset leaves driver info visible and the
   * waiting and no-driver views hidden. The branches below hide it again for state 1, state 2, and
   * driver-less states 20–22.
   */
  internal fun refreshStateUI(){

    //隐藏所有状态
    view!!.findViewById<RelativeLayout>(R.id.rl_driver_info).gone()
    view!!.findViewById<RelativeLayout>(R.id.rl_wait_driver).gone()
    view!!.findViewById<RelativeLayout>(R.id.rl_driver_info).visible()
    view!!.findViewById<TextView>(R.id.tv_no_driver).gone()

    //先展示一下司机信息
    if (mOrder.state == 3
        || mOrder.state == 4
        || mOrder.state == 5
        || mOrder.state == 6
        || mOrder.state == 7
        || mOrder.state == 8
        || mOrder.state == 21
    ) {
      view!!.findViewById<RelativeLayout>(R.id.rl_driver_info).visible()
      view!!.findViewById<LinearLayout>(R.id.sp_ll_contact).visible()
    }

    when (mOrder.state) {
      1 -> {
        view!!.findViewById<RelativeLayout>(R.id.rl_driver_info).gone()
        view!!.findViewById<LinearLayout>(R.id.sp_ll_contact).gone()
      }
      2 -> {
        view!!.findViewById<RelativeLayout>(R.id.rl_wait_driver).visible()
        // Shows ridingTimeLate first. The server wait time fetched below overwrites this text when
        // it arrives.
        val info = mOrder.parseTime(mOrder.ridingTimeLate)
        val tvLastTime = view!!.findViewById<TextView>(R.id.tv_last_time)
        tvLastTime.text = "接单后最迟($info)出发"

        view!!.findViewById<RelativeLayout>(R.id.rl_driver_info).gone()
        view!!.findViewById<LinearLayout>(R.id.sp_ll_contact).gone()

        getDriverWaitingTime()
      }
      // State 21 is shown by the block above but loses the contact row here.
      20, 21, 22 -> {
        if (mOrder.driverInfo != null) {
          view!!.findViewById<LinearLayout>(R.id.sp_ll_contact).gone()

        } else {
          view!!.findViewById<RelativeLayout>(R.id.rl_driver_info).gone()
          view!!.findViewById<TextView>(R.id.tv_no_driver).visible()
          view!!.findViewById<LinearLayout>(R.id.sp_ll_contact).gone()

        }
      }
    }

    view!!.findViewById<TextView>(R.id.tv_time).text = "${mOrder.parseTime()} ${mOrder.serviceName}"
    view!!.findViewById<TextView>(R.id.tv_start_address).text = mOrder.depAddress
    view!!.findViewById<TextView>(R.id.tv_end_address).text = mOrder.destAddress

    // The span runs from lastIndex to length, so only the trailing "元" gets colour color_33 and
    // size 14.
    val money = "${mOrder.money.format()}元"
    view!!.findViewById<TextView>(R.id.tv_price).text = SpanBuilder(money)
      .color(
        context!!,
        money.lastIndex,
        money.length,
        R.color.color_33
      )
      .size(
        money.lastIndex,
        money.length,
        14
      )
      .build()

    if (mOrder.mark.isNullOrEmpty()){
      view!!.findViewById<TextView>(R.id.tv_remark).gone()
    }else{
      view!!.findViewById<TextView>(R.id.tv_remark).visible()
      view!!.findViewById<TextView>(R.id.tv_remark).text = mOrder.mark
    }

  }

  internal fun refreshDriverInfo() {
    // Without driver info the existing driver views are left unchanged.
    val driverInfo = mOrder.driverInfo ?: return
    refreshChatCount()

    view!!.findViewById<SimpleDraweeView>(R.id.headView).setImageURI(driverInfo.avatar)

    val name = driverInfo.vehicleNo ?: ""
    val carInfo = "${driverInfo.vehicleColor}·${driverInfo.brand}${driverInfo.model}"
    val driverName = mOrder.driverInfo?.driverName
    // For example, score 4.86 and 120 orders give "4.9  120单". The decimal separator follows the
    // default locale.
    val serviceScore = String.format("%.1f  %s单", driverInfo.avgServiceScore, driverInfo.orderCount)

    view!!.findViewById<TextView>(R.id.tv_name).text = name
    view!!.findViewById<TextView>(R.id.tv_car_info).text = carInfo
    view!!.findViewById<TextView>(R.id.tv_driver_name).text = driverName
    view!!.findViewById<TextView>(R.id.tv_service_info).text = serviceScore
  }

  /**
   * Errors toast here, unlike the wait-time request.
   */
  private fun getOrderInfo(orderId: String) {
    Api.get().post(
      "$module/userOrder/getOrderInfo", mapOf(
        "orderId" to orderId
      ).toRequestBody()
    ).defaultScheduler()
      .subscribe(
        OrderInfoSubscriber(
          true,
          this,
          this,
          this
        )
      )
  }

  private fun getDriverWaitingTime() {
    Api.get().post(
      "$module/userOrder/getWaitTime", mapOf(
        "orderId" to (mOrder.orderId ?: "")
      ).toRequestBody()
    ).defaultScheduler()
      .subscribe(
        DriverWaitingTimeSubscriber(
          false,
          this,
          this,
          this
        )
      )
  }


  override fun orderCanceled(orderId: String, code: Int) {
  }


  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * No local redraw; the fetched order replaces mOrder and redraws everything.
   */
  override fun onDriverResponse(orderId: String) {
    mOrder.state = 3
    getOrderInfo(orderId)
  }

  /**
   * State is set and drawn locally first. The driver is fetched only if it is not yet known.
   */
  override fun onGoStartAddress(orderId: String) {
    mOrder.state = 4
    refreshStateUI()
    if (mOrder.driverInfo == null) {
      getOrderInfo(orderId)
    } else {
      refreshDriverInfo()
    }
  }

  override fun onArriveStartAddress(orderId: String) {
    mOrder.state = 5
    refreshStateUI()
    if (mOrder.driverInfo == null) {
      getOrderInfo(orderId)
    } else {
      refreshDriverInfo()
    }
  }

  override fun passengerInCar(orderId: String) {
    mOrder.state = 6
    refreshStateUI()
    if (mOrder.driverInfo == null) {
      getOrderInfo(orderId)
    } else {
      refreshDriverInfo()
    }
  }

  override fun startTrip(orderId: String) {
    mOrder.state = 7
    refreshStateUI()
    if (mOrder.driverInfo == null) {
      getOrderInfo(orderId)
    } else {
      refreshDriverInfo()
    }
  }

  override fun finishTrip(orderId: String) {
    refreshChatCount()
  }

  private fun refreshChatCount() {
    // A null state counts as 0. From state 8 on, the unread badge is hidden and no lookup is made.
    if ((mOrder.state ?: 0) >= 8) {
      view!!.findViewById<TextView>(R.id.tv_count).invisible()
      return
    }
    // Without a chat id the badge is left as it is.
    mOrder.driverInfo?.easemobId?.let {
      RongIM.getInstance().getConversation(Conversation.ConversationType.PRIVATE,
        it,object : RongIMClient.ResultCallback<Conversation>(){
          override fun onSuccess(p0: Conversation?) {
            if(p0!=null && p0.unreadMessageCount > 0){
              view?.findViewById<TextView>(R.id.tv_count)?.visible()
            }else{
              view?.findViewById<TextView>(R.id.tv_count)?.invisible()
            }
          }
          override fun onError(p0: RongIMClient.ErrorCode?) {
            println("获取失败对话失败P0 = $p0")
          }
        })
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    if (activity?.application is CApplication) {
      (activity?.application as CApplication).apply {
        removeTripListener(this@SPTripDriverInfoFragment)
        removeRongMsgListener(this@SPTripDriverInfoFragment)
      }
    }
  }

  override fun onReceived(message: Message?, count: Int, p2: Boolean, p3: Boolean) {
    // Rong may deliver off the main thread, and the badge is a view.
    requireActivity().runOnUiThread { refreshChatCount() }
  }
}
