@file:JvmName("MyPostsFragmentKt")

package com.apps.intersofteagles.myherd.Fragment

/**
 * Fragment argument keys, private to this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
