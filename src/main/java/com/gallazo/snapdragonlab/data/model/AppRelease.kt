/*
 * One app_releases row; SessionRepository offers the highest versionName when it is newer than the
 * installed version.
 */
package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    @SerialName("version_name") val versionName: String,
    @SerialName("apk_url") val apkUrl: String,
    @SerialName("release_notes") val releaseNotes: String? = null,
)
