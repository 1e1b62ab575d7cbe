package com.apps.intersofteagles.myherd.Models.v2

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the JSON key "access" to has_access. Other fields keep their Kotlin names. The
 * constructor's access names the package module a tile belongs to (its parentModule).
 */
class Module @JvmOverloads constructor(val title: String,
             val icon: Int,
             val id: Int,
             val target: Class<*>? = null,
             val desc: String? = null,
             @SerializedName("access")
             val has_access: Boolean = true,
             access: String? = null,
             var parentModule: String? = access
)
