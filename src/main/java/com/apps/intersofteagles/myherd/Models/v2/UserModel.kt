/*
 * Holds one user or farmer record as a data class whose properties are all mutable, nullable and
 * null by default, so an instance can start empty and be filled one field at a time.
 */
package com.apps.intersofteagles.myherd.Models.v2

/**
 * Equality, hashCode, toString and copy cover all 26 properties; latitude and longitude are
 * strings and must be parsed before any numeric use.
 */
data class UserModel(
    var farmerID: Long? = null,
    var code: String? = null,
    var tel: String? = null,
    var box_code: String? = null,
    var county: String? = null,
    var id_no: String? = null,
    var last_name: String? = null,
    var po_box: String? = null,
    var category: String? = null,
    var first_name: String? = null,
    var middle_name: String? = null,
    var location: String? = null,
    var latitude: String? = null,
    var user_name: String? = null,
    var email: String? = null,
    var farm: String? = null,
    var date: String? = null,
    var group: String? = null,
    var password: String? = null,
    var town: String? = null,
    var farm_name: String? = null,
    var mobile: String? = null,
    var gender: String? = null,
    var longitude: String? = null,
    var residence: String? = null,
    var selected_package: String? =null
)
