/*
 * Stand-in for ML Kit GenAI's status types (see prompt/Generation.kt): the phone's AICore is a device
 * service that no reachable registry serves.
 */
package com.google.mlkit.genai.common

object FeatureStatus {
  const val UNAVAILABLE = 0
  const val DOWNLOADABLE = 1
  const val DOWNLOADING = 2
  const val AVAILABLE = 3
}

sealed class DownloadStatus {
  class DownloadStarted : DownloadStatus()

  class DownloadProgress(val totalBytesDownloaded: Long) : DownloadStatus()

  object DownloadCompleted : DownloadStatus()

  class DownloadFailed(val e: Exception) : DownloadStatus()
}
