/*
 * Shows a bottom dialog with day, hour and minute wheels for choosing a time in ten-minute steps
 * over today and the next two days, no earlier than now plus the "time" argument in minutes.
 * getDay fills the day wheel, and getCurrent narrows the hour and minute wheels to the earliest
 * slot. The two item listeners rebuild those wheels when the selection moves onto or off the first
 * entry. The days, hours and minutes fields are the same lists given to the adapters, so confirm
 * reads the labels from them by each wheel's current index.
 */
package com.lantenex.jxyc.ui.common.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.toTime

import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.adapters.ArrayStringWheelAdapter

import java.util.Calendar

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SelectTimeDialog : BaseDialogFragment<ArrayList<String>>() {

    /**
     * Labels shown on the day wheel; realDays holds the yyyy-MM-dd form at the same index, so both
     * are always filled together.
     */
    private val days = ArrayList<String>();//今明后
    private val realDays = ArrayList<String>();//真实的天数
    private val hours = ArrayList<String>();//时
    private val minutes = ArrayList<String>();//分

    /**
     * Set in onDestroyView so the listeners return early instead of calling requireView, which
     * throws once the view is gone.
     */
    private var isDestroy = false;

    /**
     * Previous day and hour indices; lists are rebuilt only when a selection crosses to or from
     * index 0.
     */
    private var oldDaySelectIdx = 0;
    private var oldHourSelectIdx = 0;

    /**
     * Extra minutes added to the current time before rounding; 0 when the argument is absent.
     */
    private val time by lazy {
        arguments?.getInt("time", 0) ?: 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog!!.setCanceledOnTouchOutside(true)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view = inflater.inflate(R.layout.dialog_select_time_layout, container, false)
        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<WheelView>(R.id.wv_day).setCyclic(false)//禁止循环滑动
        requireView().findViewById<WheelView>(R.id.wv_hour).setCyclic(false)//禁止循环滑动
        requireView().findViewById<WheelView>(R.id.wv_minute).setCyclic(false)//禁止循环滑动


        // getDay must run before getCurrent and the listeners, since confirm reads days and
        // realDays by the day index.
        requireView().findViewById<WheelView>(R.id.wv_day).adapter =
            ArrayStringWheelAdapter(getDay())
        requireView().findViewById<WheelView>(R.id.wv_day).currentItem = 0
        getCurrent()

        //根据分钟时间提供小时范围
        //根据小时的时间范围提供分钟的时间范围

        requireView().findViewById<WheelView>(R.id.wv_day).setOnItemSelectedListener(object :
            OnItemSelectedListener {
            // Moving off today lifts the earliest-slot limit, so full hour and minute lists are
            // shown; returning to today reapplies it through getCurrent.
            override fun onItemSelected(index: Int) {
                if(isDestroy) return;

                if (index != 0) {
                    if (oldDaySelectIdx == 0) {
                        requireView().findViewById<WheelView>(R.id.wv_hour).adapter =
                            ArrayStringWheelAdapter(getHours())
                        requireView().findViewById<WheelView>(R.id.wv_minute).adapter =
                            ArrayStringWheelAdapter(getMinutes())
                        requireView().findViewById<WheelView>(R.id.wv_hour).currentItem = 0
                        requireView().findViewById<WheelView>(R.id.wv_minute).currentItem = 0
                    }
                } else {
                    if (oldDaySelectIdx != 0) {
                        getCurrent()
                    }
                }
                oldDaySelectIdx = index
            }
        })

        requireView().findViewById<WheelView>(R.id.wv_hour).setOnItemSelectedListener(object :
            OnItemSelectedListener {
            // Only today's first hour limits the minutes; any other hour, or any hour on a later
            // day, gets all six marks.
            override fun onItemSelected(index: Int) {
                if(isDestroy) return;

                //0：今天的日期
                if (requireView().findViewById<WheelView>(R.id.wv_day).currentItem == 0
                    && index == 0
                ) {
                    if (oldHourSelectIdx != 0) {
                        getCurrent()
                    }
                } else {
                    if (oldHourSelectIdx == 0) {
                        requireView().findViewById<WheelView>(R.id.wv_minute).adapter =
                            ArrayStringWheelAdapter(getMinutes())
                        requireView().findViewById<WheelView>(R.id.wv_minute).currentItem = 0
                    }
                }
                oldHourSelectIdx = index
            }
        })

        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // substring(0, 2) keeps the two-character day word, e.g. "今天 08点30分" then becomes "今天
            // 08:30" after the replacements.
            var time =
                "${days[requireView().findViewById<WheelView>(R.id.wv_day).currentItem].substring(
                    0,
                    2
                )} ${hours[requireView().findViewById<WheelView>(R.id.wv_hour).currentItem]}${
                    minutes[requireView().findViewById<WheelView>(
                        R.id.wv_minute
                    ).currentItem]
                }".replace(
                    "点",
                    ":"
                ).replace("分", "")

            var hasSelectTime = ArrayList<String>()
            hasSelectTime.add(time)

            // Same hour and minute after the yyyy-MM-dd date at that day index, giving "yyyy-MM-dd
            // HH:mm".
            var realTime =
                "${realDays[requireView().findViewById<WheelView>(R.id.wv_day).currentItem]} ${hours[requireView().findViewById<WheelView>(R.id.wv_hour).currentItem]}${
                    minutes[requireView().findViewById<WheelView>(
                        R.id.wv_minute
                    ).currentItem]
                }".replace(
                    "点",
                    ":"
                ).replace("分", "")

            hasSelectTime.add(realTime)

            // Passes the day index and a two-item list: display text first, dated text second.
            dialogListener?.onClick(
                requireView().findViewById<WheelView>(R.id.wv_day).currentItem,
                hasSelectTime
            )
            dismissAllowingStateLoss()
        }
    }

    /**
     * Example: 10:43 with time 30 gives min 73, rounded up to 80, so h is 11 and m is 20; hours
     * run 11 to 23 and minutes 20 to 50.
     */
    private fun getCurrent() {
        val calendar = Calendar.getInstance()

        var hour = calendar.get(Calendar.HOUR_OF_DAY)
        var min = calendar.get(Calendar.MINUTE) + time

        //先算当前时分
        if (min % 10 != 0) {
            min = min / 10 * 10 + 10
        }

        // Carries whole hours out of min; 23:55 with time 0 rounds to 60 and wraps to hour 0,
        // minute 0.
        var h = hour + min / 60  //当前小时
        var m = min % 60  //当前分钟

        //当前小时
        h %= 24

        requireView().findViewById<WheelView>(R.id.wv_hour).adapter =
            ArrayStringWheelAdapter(getHours(h))

        requireView().findViewById<WheelView>(R.id.wv_minute).adapter =
            ArrayStringWheelAdapter(getMinutes(m))

        requireView().findViewById<WheelView>(R.id.wv_hour).currentItem = 0
        requireView().findViewById<WheelView>(R.id.wv_minute).currentItem = 0
        oldHourSelectIdx = 0

    }


    /**
     * Uses the same now-plus-time sum as getCurrent to decide if today still has a slot: at 23:55
     * with time 0, m is 55, above 50, so hour reaches 24 and today is left out.
     */
    private fun getDay(): ArrayList<String> {
        days.clear()
        realDays.clear()

        val calendar = Calendar.getInstance()

        var hour = calendar.get(Calendar.HOUR_OF_DAY)
        var min = calendar.get(Calendar.MINUTE) + time

        hour += min / 60

        var m = min % 60 //分钟

        //日期第一天为今天,如果23点多点了就全是明天了
        if (m % 10 == 0) {   //可以为整点分钟
        } else if (m > 50) {
            hour++//下一个小时
        }

        if (hour <= 23) {
            days.add("今天" + toTime(calendar.getTimeInMillis(), "MM月dd日"))
            realDays.add(toTime(calendar.getTimeInMillis(), "yyyy-MM-dd"))
        }

        var day = calendar.get(Calendar.DAY_OF_MONTH)

        val morrow = arrayOf("明天", "后天")

        // Calendar's default lenient mode rolls a day past the month's end into the next month;
        // reading DAY_OF_MONTH back keeps the counter in range.
        for (i in 0..1) {
            day += 1
            calendar.set(Calendar.DAY_OF_MONTH, day)
            var time = calendar.getTimeInMillis()
            days.add("${morrow[i]}${toTime(time, "MM月dd日")}")
            realDays.add(toTime(time, "yyyy-MM-dd"))
            day = calendar.get(Calendar.DAY_OF_MONTH)
        }
        return days
    }


    //从start点到23点的小时列表
    private fun getHours(start: Int = 0): ArrayList<String> {
        hours.clear()
        // Zero-padded hour plus 点, e.g. "09点"; the confirm handler turns that suffix into a colon.
        for (hour in start..23) {
            hours.add("%02d点".format(hour))
        }
        return hours
    }

    //不小于m的整十分钟列表
    private fun getMinutes(m: Int = 0): ArrayList<String> {
        minutes.clear()
        for (minute in 0..5) {
            // Keeps the tens not below m: an m of 20 gives 20 to 50, and an m of 0 gives all six.
            if (minute * 10 >= m) {
                minutes.add("%02d分".format(minute * 10))
            }
        }
        return minutes
    }

    override fun onDestroyView() {
        isDestroy = true;
        super.onDestroyView()
    }
}
