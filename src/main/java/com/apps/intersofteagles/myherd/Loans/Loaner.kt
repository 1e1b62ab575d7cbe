/*
 * Lets a loan step hand its collected bundle and the next position to the host.
 */
package com.apps.intersofteagles.myherd.Loans

import android.os.Bundle

interface Loaner {
    fun onNext(info:Bundle? = null, pos:Int)
}
