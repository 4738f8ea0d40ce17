/*
 * Carries a version, its note, a force flag and an APK path, all kept as text.
 */
package com.nordetro.client.models

data class VersionModel (
    val force:String,
    val version:String,
    val version_note:String,
    val apk_path:String
)
