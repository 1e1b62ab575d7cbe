package com.apps.intersofteagles.myherd.Commoners

/*
 * The Utils.kt conversions for callers that pass the value instead of calling it on the value.
 */

fun toMoney(value: Double) = value.toMoney()

fun toMoney(value: String) = value.toMoney()

fun toLitres(value: Double) = value.toLitres()

fun toLitres(value: String) = value.toLitres()

fun asNumber(value: String) = value.asNumber()
