/*
 * Immutable record of one service between a farmer and an expert, keyed by both IDs, with payment
 * mode and date held as plain strings.
 */
package com.apps.intersofteagles.myherd.POJOs

data class Service(val farmerID: Long, val expert:String,  val service: String,val expertID: Long, val payment_mode: String,val farmer: String, val date: String)
