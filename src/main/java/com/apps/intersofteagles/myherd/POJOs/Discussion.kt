/*
 * Holds one discussion post as a data class whose equals, hashCode and toString are written out by
 * hand over all fifteen properties. Every parameter has a default, so a no-argument constructor is
 * generated; type starts as PostType.normal and open starts as true. The properties are mutable
 * and every one feeds hashCode, so changing one after the object is stored in a hash-based
 * collection leaves it filed under its old hash.
 */
package com.apps.intersofteagles.myherd.POJOs

import com.apps.intersofteagles.myherd.enums.PostType

data class Discussion(
        var id: String = "",
        var topic: String? = "",
        var content: String? = "",
        var uid: String? = "",
        var username: String? = "",
        var vet_id: String? = null,
        var vet: String? = null,
        var photo_url: String? = null,
        var time: Long = 0,
        var replies: Int? = 0,
        var views: Map<String, String>? = null,
        var open: Boolean = true,
        var tldr: String? = null,
        var type: PostType? = PostType.normal,
        var class_name: String? = null
) {
        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Discussion) return false

                if (id != other.id) return false
                if (topic != other.topic) return false
                if (content != other.content) return false
                if (uid != other.uid) return false
                if (username != other.username) return false
                if (vet_id != other.vet_id) return false
                if (vet != other.vet) return false
                if (photo_url != other.photo_url) return false
                // time and open are non-null values compared directly, while the nullable fields
                // use ==, so a null field equals only another null.
                if (time != other.time) return false
                if (replies != other.replies) return false
                if (views != other.views) return false
                if (open != other.open) return false
                if (tldr != other.tldr) return false
                if (type != other.type) return false
                if (class_name != other.class_name) return false

                return true
        }

        override fun hashCode(): Int {
                var result = id.hashCode()
                result = 31 * result + (topic?.hashCode() ?: 0)
                result = 31 * result + (content?.hashCode() ?: 0)
                result = 31 * result + (uid?.hashCode() ?: 0)
                result = 31 * result + (username?.hashCode() ?: 0)
                result = 31 * result + (vet_id?.hashCode() ?: 0)
                result = 31 * result + (vet?.hashCode() ?: 0)
                result = 31 * result + (photo_url?.hashCode() ?: 0)
                result = 31 * result + time.hashCode()
                result = 31 * result + (replies?.hashCode() ?: 0)
                result = 31 * result + (views?.hashCode() ?: 0)
                // Folds the Boolean in as 1 or 0 rather than through Boolean.hashCode; any fixed
                // pair works as long as equal objects hash alike.
                result = 31 * result + (if (open) 1 else 0)
                result = 31 * result + (tldr?.hashCode() ?: 0)
                result = 31 * result + (type?.hashCode() ?: 0)
                result = 31 * result + (class_name?.hashCode() ?: 0)
                return result
        }

        override fun toString(): String {
                // Lists all fifteen properties in constructor order with nothing masked, so
                // content and photo_url appear in full.
                return "Discussion(id=$id, topic=$topic, content=$content, uid=$uid, username=$username, vet_id=$vet_id, vet=$vet, photo_url=$photo_url, time=$time, replies=$replies, views=$views, open=$open, tldr=$tldr, type=$type, class_name=$class_name)"
        }


}
