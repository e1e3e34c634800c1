/*
 * A bottom-anchored dialog that lets the user pick a start date and an end date on two wheels.
 * Each wheel is paired with a toggle label that, when selected, replaces that wheel's value with a
 * fixed text. onViewCreated fills the shared mTimes list, binds both wheels to it, then positions
 * the wheels or sets the toggles from the "start" and "end" arguments. Tapping a label flips its
 * toggle and scrolling its wheel clears it again. Confirming sends "start,end" with code 1 to
 * dialogListener.
 */
package com.lantenex.jxyc.ui.user.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.parserDate
import cn.kt.baselib.utils.toTime
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.adapters.ArrayStringWheelAdapter
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.util.Calendar

class SelectTwoTimesDialog : BaseDialogFragment<String>() {

    /**
     * Ascending "yyyy-MM-dd" day strings backing both wheels, so a wheel's currentItem is an index
     * into this list.
     */
    private val mTimes = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_two_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        view.findViewById<TextView>(R.id.tv_cancel)?.apply {
            setOnClickListener {
                dismissAllowingStateLoss()
            }
        }

        view.findViewById<TextView>(R.id.tv_sure)?.apply {
            setOnClickListener {
                val start = view.findViewById<TextView>(R.id.tv_time1)
                val end = view.findViewById<TextView>(R.id.tv_time2)

                // A selected toggle wins and the wheel position is ignored for that side; e.g.
                // start toggled and end wheel on index 3 gives "<fixed text>,<mTimes[3]>".
                val start2 = if (start.isSelected) "不限" else {
                    val index = view.findViewById<WheelView>(R.id.wheelView1).currentItem
                    mTimes[index]
                }
                val end2 = if (end.isSelected) "不限" else {
                    val index = view.findViewById<WheelView>(R.id.wheelView2).currentItem
                    mTimes[index]
                }

                dialogListener?.onClick(1, "$start2,$end2")
                dismissAllowingStateLoss()
            }
        }

        view.findViewById<TextView>(R.id.tv_time1)?.run {
            setOnClickListener {
                // Only the label's selected state flips; the wheel keeps its position, so clearing
                // the toggle brings back the earlier choice.
                it.isSelected = !it.isSelected
            }
        }
        view.findViewById<TextView>(R.id.tv_time2)?.run {
            setOnClickListener {
                it.isSelected = !it.isSelected
            }
        }

        view.findViewById<WheelView>(R.id.wheelView1).setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                // Skips the update when isDestroyView is set; otherwise any scroll on the first
                // wheel clears the start toggle, making the wheel value the one sent on confirm.
                if (isDestroyView) return
                view.findViewById<TextView>(R.id.tv_time1)?.run {
                    isSelected = false
                }
            }
        })

        view.findViewById<WheelView>(R.id.wheelView2).setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                // Same rule for the end side: scrolling the second wheel clears the end toggle.
                if (isDestroyView) return
                view.findViewById<TextView>(R.id.tv_time2)?.run {
                    isSelected = false
                }
            }
        })

        // Non-cyclic, so scrolling stops at the oldest day and at today instead of wrapping round.
        view.findViewById<WheelView>(R.id.wheelView1).setCyclic(false)
        view.findViewById<WheelView>(R.id.wheelView2).setCyclic(false)

        // initData must fill mTimes before the adapters are built and before the argument lookups
        // below, which search this list.
        initData()
        // Today is added here because initData stops at yesterday; every entry is zero-padded
        // yyyy-MM-dd, so the string sort is also a date sort, leaving the oldest day at index 0
        // and today last.
        mTimes.add(System.currentTimeMillis().toTime("yyyy-MM-dd"))
        mTimes.sort()
        view.findViewById<WheelView>(R.id.wheelView1).adapter = ArrayStringWheelAdapter(mTimes)
        view.findViewById<WheelView>(R.id.wheelView2).adapter = ArrayStringWheelAdapter(mTimes)

        // Arguments are read after the adapters are set, so indexOf and currentItem work on the
        // filled, sorted list.
        arguments?.apply {
            if (containsKey("start")) {
                val start = getString("start")
                // A null or empty "start", or a date not found in mTimes, turns the start toggle
                // on; an absent key leaves the wheel on its default item and the toggle off.
                if (start.isNullOrEmpty()) {
                    view.findViewById<TextView>(R.id.tv_time1)?.isSelected = true
                } else {
                    val index = mTimes.indexOf(start)
                    if (index >= 0) {
                        view.findViewById<WheelView>(R.id.wheelView1).currentItem = index
                    } else {
                        view.findViewById<TextView>(R.id.tv_time1)?.isSelected = true
                    }
                }
            }

            if (containsKey("end")) {
                val end = getString("end")
                // The end side follows the same rules with "end", wheelView2 and tv_time2.
                if (end.isNullOrEmpty()) {
                    view.findViewById<TextView>(R.id.tv_time2)?.isSelected = true
                } else {
                    val index = mTimes.indexOf(end)
                    if (index >= 0) {
                        view.findViewById<WheelView>(R.id.wheelView2).currentItem = index
                    } else {
                        view.findViewById<TextView>(R.id.tv_time2)?.isSelected = true
                    }
                }
            }

        }


    }

    /** Adds every day from yesterday back to 2019-06-01 to [mTimes]. */
    private fun initData() {
        // Clearing the time fields leaves c at midnight, so only the calendar date decides the
        // comparison with target.
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)

        // day is a running day-of-month that relies on Calendar rolling out-of-range values into
        // the neighbouring month.
        var day = c.get(Calendar.DAY_OF_MONTH)

        val target = parserDate("2019-06-01", "yyyy-MM-dd")

        while (true) {
            // Day 0 rolls back to the previous month's last day; e.g. from the 1st of March, day
            // becomes 0, c moves to the 28th or 29th of February, and the re-read below sets day
            // to 28 or 29 so the next step continues from there.
            c.set(Calendar.DAY_OF_MONTH, --day)

            val y = c.get(Calendar.YEAR)
            val m = c.get(Calendar.MONTH)
            day = c.get(Calendar.DAY_OF_MONTH)

            // The loop ends at the first day before target, so when c and target are both at
            // midnight, target's own day is the last one added.
            if (c.time.before(target)) {
                break
            } else {
                // Calendar months are zero-based, hence m + 1 in the formatted string.
                mTimes.add(String.format("%04d-%02d-%02d", y, m + 1, day))
            }
        }

    }

    /** Adds the 500 days following today to [mTimes]. */
    private fun afterDays() {
        val c = Calendar.getInstance()
        var day = c.get(Calendar.DAY_OF_MONTH)
        for (i in 0 until 500) {
            c.set(Calendar.DAY_OF_MONTH, ++day)

            val y = c.get(Calendar.YEAR)
            val m = c.get(Calendar.MONTH)
            day = c.get(Calendar.DAY_OF_MONTH)

            mTimes.add(String.format("%04d-%02d-%02d", y, m + 1, day))
        }
    }
}
