package com.apps.intersofteagles.myherd.Interfaces

/**
 * Adapter that switches edit mode and takes lists that may hold nulls.
 */
interface SAdapter<T> {
    fun initEditMode(editMode : Boolean)
    fun addAll(items: List<T?>)
}
