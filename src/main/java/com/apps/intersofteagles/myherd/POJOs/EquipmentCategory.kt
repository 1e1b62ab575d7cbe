/*
 * Holds a name, description and Int icon; it is not a data class, so equality is by identity.
 */
package com.apps.intersofteagles.myherd.POJOs

class EquipmentCategory(var name: String, var desc: String,var icon: Int)
