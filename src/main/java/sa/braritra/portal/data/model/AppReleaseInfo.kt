package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * App-update manifest: the latest and minimum supported version, where to download
 * the release, and optional release notes in Arabic and English.
 *
 * `notesAr`/`notesEn` are optional and default to null when missing.
 */
@Serializable
data class AppReleaseInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minVersionCode: Int,
    val downloadUrl: String,
    val notesAr: String? = null,
    val notesEn: String? = null
)
