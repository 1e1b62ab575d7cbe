package com.apps.intersofteagles.myherd.Interfaces

/**
 * Adapter that switches edit mode and takes lists of records.
 */
interface SAdapter<T> {
    fun initEditMode(editMode : Boolean)
    fun addAll(items: List<T>)
}
