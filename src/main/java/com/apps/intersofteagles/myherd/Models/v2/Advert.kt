/*
 * Holds one advertisement's texts, link, image and logo URLs, client and string metadata; each of
 * these may be null.
 */
package com.apps.intersofteagles.myherd.Models.v2

import java.io.Serializable

class Advert(
    var title: String? = null,
    var desc: String? = null,
    var link: String? = null,
    var layout: Layout = Layout.WIDE,
    var imageUrl: String? = null,
    var logoUrl: String? = null,
    var subtitle: String? = null,
    var client: String? = null,
    var meta: Map<String, String>? = null
) : Serializable {

    /**
     * Layout is never null and defaults to WIDE.
     */
    enum class Layout {
        WIDE, LONG
    }
}
