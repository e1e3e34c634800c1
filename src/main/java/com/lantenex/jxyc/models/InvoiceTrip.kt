/*
 * One trip listed on an invoice, with its time, fare, endpoints and service name, Serializable
 * like Invoice.
 */
package com.lantenex.jxyc.models

import java.io.Serializable

data class InvoiceTrip(val ridingTime: String? = "",
                       val money: Double? = 0.0,
                       val depAddress: String? = "",
                       val destAddress: String? = "",
                       val serviceName: String? = "") : Serializable
