/*
 * Mutable payment record for one month and year, with amount, payer, transaction number and row
 * ID.
 */
package com.apps.intersofteagles.myherd.POJOs

import com.google.gson.annotations.SerializedName

/**
 * Gson reads and writes the JSON keys month_paid and year_paid into month and year; the other
 * fields use their own names as keys.
 */
class Subscription(@SerializedName("month_paid") var month: String = "",
                   @SerializedName("year_paid") var year: String = "",
                   var amount: Double = 0.0,
                   var paid_by:String? = null,
                   var transaction_no: String? = null,
                   var row_id: String? = null) {


    /**
     * row_id is left out of this text.
     */
    override fun toString(): String {
        return "Subscription(month='$month', year='$year', amount=$amount, paid_by=$paid_by, transaction_no=$transaction_no)"
    }
}
