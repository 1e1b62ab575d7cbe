/*
 * Declares two lowercase constants, normal and article, with no data or behaviour.
 */
package com.apps.intersofteagles.myherd.enums

enum class PostType {
    normal,
    article
}
