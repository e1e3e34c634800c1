package com.lantenex.jxyc.fragments

import com.lantenex.jxyc.ui.express_car.CancelOrder1Activity
import com.lantenex.jxyc.ui.express_car.CancelOrder2Activity
import com.lantenex.jxyc.ui.special_car.SPCancelOrder1Activity
import com.lantenex.jxyc.ui.special_car.SPCancelOrder2Activity
import com.lantenex.jxyc.ui.special_line.SLCancelOrder1Activity
import com.lantenex.jxyc.ui.special_line.SLCancelOrder2Activity
import com.lantenex.jxyc.ui.taxi.TCCancelOrder1Activity
import com.lantenex.jxyc.ui.taxi.TCCancelOrder2Activity

import org.jetbrains.anko.support.v4.startActivityForResult

/**
 * Handles the confirm dialog choice, opening a cancel screen picked by currentMode and by whether
 * cancelMoney is positive.
 */
class CancelOrderDialogListener(val cancelMoney: Double, val response: CancelOrderResponse): (Int, String) -> Unit {
    override fun invoke(choice: Int, msg: String) {
        // Only choice 1 acts; any other choice does nothing further.
        if (choice == 1) {
            // currentMode 1 uses taxi screens, 2 special-line, 3 special-car, and any other value
            // the express-car screens.
            if (response.fragment.currentMode == 1) {
                if (cancelMoney > 0) {
                    // Every branch uses request code 12 and passes the order id with type 1, so
                    // one request code covers all cancel results.
                    response.fragment.startActivityForResult<TCCancelOrder2Activity>(12, "id" to response.fragment.orderId, "type" to 1)
                } else {
                    response.fragment.startActivityForResult<TCCancelOrder1Activity>(12, "id" to response.fragment.orderId, "type" to 1)
                }
            } else if (response.fragment.currentMode == 2) {
                if (cancelMoney > 0) {
                    response.fragment.startActivityForResult<SLCancelOrder2Activity>(12, "id" to response.fragment.orderId, "type" to 1)
                } else {
                    response.fragment.startActivityForResult<SLCancelOrder1Activity>(12, "id" to response.fragment.orderId, "type" to 1)
                }
            } else if (response.fragment.currentMode == 3) {
                if (cancelMoney > 0) {
                    response.fragment.startActivityForResult<SPCancelOrder2Activity>(12, "id" to response.fragment.orderId, "type" to 1)
                } else {
                    response.fragment.startActivityForResult<SPCancelOrder1Activity>(12, "id" to response.fragment.orderId, "type" to 1)
                }
            } else {
                if (cancelMoney > 0) {
                    // 走cancel-order-2
                    response.fragment.startActivityForResult<CancelOrder2Activity>(12, "id" to response.fragment.orderId, "type" to 1)
                } else {
                    // 走cancel-order
                    response.fragment.startActivityForResult<CancelOrder1Activity>(12, "id" to response.fragment.orderId, "type" to 1)
                }
            }
        }
    }
}
