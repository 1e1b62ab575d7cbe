/*
 * Declares a single callback that signup screens use to swap fragments, with an optional tag and
 * an animation that is on by default.
 */
package com.apps.intersofteagles.myherd.Interfaces

import com.apps.intersofteagles.myherd.Commoners.BaseFragment

interface SignUpProcess{
    fun switchTo(
        fragment : BaseFragment,
        tag : String? = null,
        animate : Boolean = true
    ) : Unit
}
