/*
 * Pairs a package name, read from the JSON key "package", with its price and modules.
 */
package com.apps.intersofteagles.myherd.Models.v2

import com.google.gson.annotations.SerializedName

class Pricing (@SerializedName("package") var package_: String? = null,
               var pricing: Double = 0.0, var modules: List<Module>? = null
                )
