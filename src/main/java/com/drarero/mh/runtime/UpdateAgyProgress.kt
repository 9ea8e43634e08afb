/*
 * Reports agy download progress, mapping downloaded/total onto the first 90% of the overall
 * fraction.
 */
package com.drarero.mh.runtime

internal suspend fun updateAgyProgress(
  onProgress: suspend (RuntimeInstallProgress) -> Unit,
  agyDownloadLabel: String,
  downloaded: Long,
  total: Long,
) {
  // A total of 0 or less gives 0; 50 of 100 bytes gives 0.45.
  val unit = if (total > 0L) downloaded.toFloat() / total.toFloat() else 0f
  onProgress(
    RuntimeInstallProgress(
      message = agyDownloadLabel,
      fraction = unit * .9f,
      currentValue = downloaded,
      maximumValue = total.takeIf { it > 0L },
      event = RuntimeInstallEvent.DOWNLOAD,
    ),
  )
}
