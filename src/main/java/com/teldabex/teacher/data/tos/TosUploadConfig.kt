/*
 * Holds the bucket and STS version chosen for one upload.
 */
package com.teldabex.teacher.data.tos

data class TosUploadConfig(
    val bucket: String,
    val stsVersion: StsVersion
)
