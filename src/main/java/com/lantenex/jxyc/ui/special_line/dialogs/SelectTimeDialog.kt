/*
 * Shows a bottom-anchored picker with three linked wheels for day, hour and minute, covering today
 * and the next two days in ten-minute steps. getDay, getHours and getMinutes refill the shared
 * lists days, realDays, hours and minutes. The confirm handler indexes those same lists, so each
 * refill is paired with a new adapter on its wheel. For today, getCurrent limits hours and minutes
 * to a start computed from the clock. The day and hour listeners switch between that limited range
 * and the full range, using oldDaySelectIdx and oldHourSelectIdx.
 */
package com.lantenex.jxyc.ui.special_line.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.toTime
import com.contrarywind.view.WheelView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.adapters.ArrayStringWheelAdapter
import java.util.Calendar
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SelectTimeDialog : BaseDialogFragment<ArrayList<String>>() {

    private val days = ArrayList<String>()
    private val realDays = ArrayList<String>()
    private val hours = ArrayList<String>()
    private val minutes = ArrayList<String>()
    /**
     * Set in onDestroyView so that wheel callbacks stop before calling requireView on a view that
     * is gone.
     */
    private var isDestroy = false
    /**
     * Previous wheel positions, so the listeners rebuild lists only when crossing between the
     * limited and full ranges.
     */
    private var oldDaySelectIdx = 0
    private var oldHourSelectIdx = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val dialogWindow = dialog?.window
        dialogWindow?.setLayout(matchParent, wrapContent)//设置大小
        dialogWindow?.setGravity(Gravity.BOTTOM)
        dialog!!.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_time_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WheelView>(R.id.wv_day).isCyclic = false
        requireView().findViewById<WheelView>(R.id.wv_hour).isCyclic = false
        requireView().findViewById<WheelView>(R.id.wv_minute).isCyclic = false
        // The day adapter must exist before getCurrent, which may move the day wheel to tomorrow.
        requireView().findViewById<WheelView>(R.id.wv_day).adapter = ArrayStringWheelAdapter(getDay())
        requireView().findViewById<WheelView>(R.id.wv_day).currentItem = 0
        getCurrent()
        requireView().findViewById<WheelView>(R.id.wv_day).setOnItemSelectedListener {
            if (isDestroy) return@setOnItemSelectedListener
            // Going back to today reapplies today's limits. Leaving today restores all 24 hours
            // and all six minute slots. Moving between the two later days changes nothing.
            if (it == 0) {
                //选中今天
                if (oldDaySelectIdx != 0) {
                    getCurrent()
                }
            } else {
                //选中今天以后的日期
                if (oldDaySelectIdx == 0) {
                    requireView().findViewById<WheelView>(R.id.wv_hour).adapter = ArrayStringWheelAdapter(getHours())
                    requireView().findViewById<WheelView>(R.id.wv_minute).adapter = ArrayStringWheelAdapter(getMinutes())
                    requireView().findViewById<WheelView>(R.id.wv_hour).currentItem = 0
                    requireView().findViewById<WheelView>(R.id.wv_minute).currentItem = 0
                }
            }
            oldDaySelectIdx = requireView().findViewById<WheelView>(R.id.wv_day).currentItem
        }
        requireView().findViewById<WheelView>(R.id.wv_hour).setOnItemSelectedListener {
            if (isDestroy) return@setOnItemSelectedListener
            // Only today's first listed hour carries a minute limit. Returning to it reruns
            // getCurrent, and leaving it reloads all six minute slots.
            if (requireView().findViewById<WheelView>(R.id.wv_day).currentItem == 0 && it == 0) {
                //选中今天最早的小时
                if (oldHourSelectIdx != 0) {
                    getCurrent()
                }
            } else {
                //选中一个新小时
                if (oldHourSelectIdx == 0) {
                    requireView().findViewById<WheelView>(R.id.wv_minute).adapter = ArrayStringWheelAdapter(getMinutes())
                    requireView().findViewById<WheelView>(R.id.wv_minute).currentItem = 0
                }
            }
            oldHourSelectIdx = it
        }
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            val builder = StringBuilder()
            // The first two characters of a day label are its relative word. With 明天, 08点 and 30分
            // this yields "明天 08:30". The second entry uses realDays instead, giving a yyyy-MM-dd
            // date followed by 08:30.
            val time = builder.append(days[requireView().findViewById<WheelView>(R.id.wv_day).currentItem].substring(0, 2))
                    .append(" ")
                    .append(hours[requireView().findViewById<WheelView>(R.id.wv_hour).currentItem])
                    .append(minutes[requireView().findViewById<WheelView>(R.id.wv_minute).currentItem])
                    .toString()
                    .replace("点", ":")
                    .replace("分", "")
            val list = ArrayList<String>()
            list.add(time)
            list.add(("${realDays[requireView().findViewById<WheelView>(R.id.wv_day).currentItem]} "
                    + "${hours[requireView().findViewById<WheelView>(R.id.wv_hour).currentItem]}"
                    + "${minutes[requireView().findViewById<WheelView>(R.id.wv_minute).currentItem]}").replace("点", ":").replace("分", ""))
            dialogListener?.onClick(requireView().findViewById<WheelView>(R.id.wv_day).currentItem, list)
            dismissAllowingStateLoss()
        }
    }

    /**
     * 时间选择的时候，如果选择的是当时时间段向后推20分钟
     */
    private fun getCurrent() {
        val time = System.currentTimeMillis()
        var hour = time.toTime("HH").toInt()
        val minute = time.toTime("mm").toInt()
        // From minute 40 on, the start minute would pass 50, so the hours begin at the next hour
        // and getMinutes wraps to 00. At 14:47 the hours start at 15 and the minutes at 00. At
        // 14:25 they start at 14 and 40.
        if (minute >= 40) {
            requireView().findViewById<WheelView>(R.id.wv_hour).adapter = ArrayStringWheelAdapter(getHours(++hour))
            requireView().findViewById<WheelView>(R.id.wv_minute).adapter = ArrayStringWheelAdapter(getMinutes(minute))
        } else {
            requireView().findViewById<WheelView>(R.id.wv_hour).adapter = ArrayStringWheelAdapter(getHours(hour))
            requireView().findViewById<WheelView>(R.id.wv_minute).adapter = ArrayStringWheelAdapter(getMinutes(minute))
        }
        // This happens when the hour was advanced past 23, since getHours(24) yields no entries.
        if (hours.isEmpty()) {
            //今天已无可选时间，改选明天
            requireView().findViewById<WheelView>(R.id.wv_day).currentItem = 1
            oldDaySelectIdx = 1
            requireView().findViewById<WheelView>(R.id.wv_hour).adapter = ArrayStringWheelAdapter(getHours())
            requireView().findViewById<WheelView>(R.id.wv_minute).adapter = ArrayStringWheelAdapter(getMinutes())
        }
        requireView().findViewById<WheelView>(R.id.wv_hour).currentItem = 0
        requireView().findViewById<WheelView>(R.id.wv_minute).currentItem = 0
        oldHourSelectIdx = 0
    }

    private fun getDay(): ArrayList<String> {
        days.clear()
        realDays.clear()
        val cal = Calendar.getInstance()
        // days holds the display labels and realDays the matching yyyy-MM-dd dates, at the same
        // index.
        days.add("今天${cal.timeInMillis.toTime("MM月dd日")}")
        realDays.add(cal.timeInMillis.toTime("yyyy-MM-dd"))
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val type = arrayOf("明天", "后天")
        var d = day
        for (i in 0 until 2) {
            // Calendar is lenient by default, so setting day 32 rolls over to the 1st of the next
            // month. Reading DAY_OF_MONTH back sets d to 1, so the next step asks for day 2.
            cal.set(Calendar.DAY_OF_MONTH, ++d)
            days.add(type[i] + cal.timeInMillis.toTime("MM月dd日"))
            realDays.add(cal.timeInMillis.toTime("yyyy-MM-dd"))
            d = cal.get(Calendar.DAY_OF_MONTH)
        }
        return days
    }

    /**
     * @param fromHour 从哪个点开始
     */
    private fun getHours(fromHour: Int = 0): ArrayList<String> {
        hours.clear()
        for (i in fromHour until 24) {
            // Two-digit hour with the 点 suffix, which the confirm handler turns into a colon.
            hours.add(String.format("%02d点", i))
        }
        return hours
    }

    /**
     * @param minute 如果为0  开始分钟为0
     */
    private fun getMinutes(minute: Int = 0): ArrayList<String> {
        var m = if (minute == 0) {
            0
        } else {
            // Floors to the ten-minute slot and adds two slots. Minute 25 gives 40 and minute 35
            // gives 50. Minute 45 gives 60, which wraps to 0 because the caller has already
            // advanced the hour.
            minute / 10 * 10 + 20
        }
        if (m > 50) {
            m = 0
        } else {
            if (m > 60) {
                m = 10
            }
        }
        minutes.clear()
        // Keeps only the slots from 00 to 50 that are at or after m, so m of 40 leaves 40分 and
        // 50分.
        for (i in 0..5) {
            val result = i * 10
            if (result >= m) {
                minutes.add(String.format("%02d分", result))
            }
        }
        return minutes
    }


    override fun onDestroyView() {
        isDestroy = true
        super.onDestroyView()
    }
}
