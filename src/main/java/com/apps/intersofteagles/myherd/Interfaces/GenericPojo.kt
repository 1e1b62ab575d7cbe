/*
 * Defines the contract for a record that can mark itself uploaded in the database, report its
 * upload state and turn itself into form pairs.
 */
package com.apps.intersofteagles.myherd.Interfaces

import android.app.Activity

import com.apps.intersofteagles.myherd.DB.DbHandler

import org.apache.http.NameValuePair

interface GenericPojo {
    fun updateStatus(db: DbHandler, row_id: String) : Unit
    val isUploaded : Boolean
    fun toPair(context: Activity) : List<NameValuePair>
}
