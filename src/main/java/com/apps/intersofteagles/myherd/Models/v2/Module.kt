package com.apps.intersofteagles.myherd.Models.v2

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the JSON key "access" to has_access. Other fields keep their Kotlin names.
 */
class Module(val title: String,
             val icon: Int,
             val id: Int,
             val target: Class<*>? = null,
             val desc: String? = null,
             @SerializedName("access")
             val has_access: Boolean = true,
             var parentModule: String? = null
)
