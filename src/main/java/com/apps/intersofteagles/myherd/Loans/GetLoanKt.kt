@file:JvmName("GetLoanKt")

package com.apps.intersofteagles.myherd.Loans

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
