/*
 * Declares four constants, Edit, Delete, Upload and UploadRange, with no fields or methods.
 */
package com.apps.intersofteagles.myherd.enums

enum class ListAction {
    Edit,
    Delete,
    Upload,
    UploadRange
}
