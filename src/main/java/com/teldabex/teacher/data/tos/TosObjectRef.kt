/*
 * Points at one stored object by its bucket and its key in that bucket.
 */
package com.teldabex.teacher.data.tos

data class TosObjectRef(
    val bucket: String,
    val key: String
)
