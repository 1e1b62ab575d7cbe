/*
 * Mutable record of an expert's contact, location and followers.
 */
package com.apps.intersofteagles.myherd.POJOs

/**
 * Every parameter has a default, so Vet() builds with no arguments; distance starts at 0.0 and the
 * rest at null.
 */
data class Vet(var name: String?=null, var location: String? = null, var company: String? = null,
               var mobile: String? = null, var services: String? = null, var id: String? = null,
               var longitude:String? = null, var latitude: String? = null,
               var distance: Double = 0.00, var followers: Map<String, String>? = null, var county: String? = null, var email: String? = null, var expertID: String? = null){
}
