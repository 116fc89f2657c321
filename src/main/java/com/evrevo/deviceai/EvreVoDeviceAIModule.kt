/*
 * Connects a JavaScript app to on-device Gemini Nano through the ML Kit GenAI prompt client,
 * answering with plain string maps. "availability" only reads the model status. "download" starts
 * the model download only on an unmetered, validated connection, and sends cumulative byte counts
 * as progress events. "generate" checks its inputs, registers its coroutine Job under the request
 * identifier, runs the prompt under a timeout and unregisters in finally. "cancel" removes that
 * Job from the shared map and cancels it.
 */
package com.evrevo.deviceai

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.FeatureStatus
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.TextPart
import com.google.mlkit.genai.prompt.generateContentRequest
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withTimeout

class EvreVoDeviceAIModule : Module() {
  // Running generate jobs keyed by request identifier, so "cancel" can stop them.
  private val activeRequests = ConcurrentHashMap<String, Job>()

  override fun definition() = ModuleDefinition {
    Name("EvreVoDeviceAI")

    Events("onDownloadProgress")

    AsyncFunction("availability") Coroutine {
      availabilityResult()
    }

    AsyncFunction("download") Coroutine {
      // Same status mapping as availabilityResult, except that DOWNLOADABLE starts the download
      // here instead of only reporting it.
      when (Generation.getClient().checkStatus()) {
        FeatureStatus.UNAVAILABLE -> unavailable(
          reason = "Gemini Nano is not currently available to EvreVo through Android AICore. The phone may be unsupported, or AICore may still be updating its device information."
        )

        FeatureStatus.DOWNLOADABLE -> {
          if (!isUnmeteredInternetConnected()) {
            wifiRequired()
          } else {
            // collect suspends until the download flow ends, so the caller gets the last status
            // seen. If the flow ends without a completed or failed status, the answer stays
            // "downloading".
            var result: Map<String, String> = downloading()
            Generation.getClient().download().collect { status: DownloadStatus ->
              result = when (status) {
                is DownloadStatus.DownloadStarted -> downloading()
                is DownloadStatus.DownloadProgress -> {
                  // totalBytesDownloaded is cumulative, so each event replaces the previous figure
                  // rather than adding to it. It is sent as a Double to suit JavaScript numbers.
                  sendEvent(
                    "onDownloadProgress",
                    mapOf("bytesDownloaded" to status.totalBytesDownloaded.toDouble())
                  )
                  downloading()
                }
                DownloadStatus.DownloadCompleted -> available()
                is DownloadStatus.DownloadFailed -> unavailable(
                  reason = status.e.message ?: "Gemini Nano download failed."
                )
              }
            }
            result
          }
        }

        FeatureStatus.DOWNLOADING -> downloading()
        FeatureStatus.AVAILABLE -> available()
        else -> unavailable("EvreVo received an unknown Gemini Nano status.")
      }
    }

    AsyncFunction("generate") Coroutine {
      requestId: String,
      instructions: String,
      message: String,
      maxOutputTokens: Int,
      ->
      if (requestId.isBlank()) {
        throw IllegalArgumentException("LOCAL_INVALID_REQUEST: Missing request identifier.")
      }
      if (message.isBlank()) {
        throw IllegalArgumentException("LOCAL_INVALID_REQUEST: Enter a message for Sasha.")
      }
      // Limits are in characters and are checked before the model status, so oversized input fails
      // even when the model is missing.
      if (message.length > 12_000 || instructions.length > 8_000) {
        throw IllegalArgumentException("LOCAL_CONTEXT_TOO_LARGE: This conversation is too long for Local AI. Start a new conversation.")
      }

      val model = Generation.getClient()
      if (model.checkStatus() != FeatureStatus.AVAILABLE) {
        throw IllegalStateException("LOCAL_NOT_READY: Local AI is not installed and ready on this phone.")
      }

      // The Job is what "cancel" stops. Without one, the request could not be cancelled, so it is
      // refused.
      val currentJob = currentCoroutineContext()[Job]
        ?: throw IllegalStateException("LOCAL_BUSY: Local AI could not start this request.")
      // putIfAbsent makes a second call with a running identifier fail. This throw comes before
      // the try, so the first call's entry stays registered.
      if (activeRequests.putIfAbsent(requestId, currentJob) != null) {
        throw IllegalStateException("LOCAL_BUSY: This Local AI request is already running.")
      }

      try {
        // For example, 1000 becomes 512 and 10 becomes 32.
        val safeMaxOutputTokens = maxOutputTokens.coerceIn(32, 512)
        // trim drops the trailing newline. It also drops leading whitespace from instructions only
        // when the instructions are blank.
        val prompt = "## Instructions\n$instructions\n\n$message\n".trim()

        // When the timeout expires it throws a cancellation exception out of generate. The finally
        // block still unregisters the Job.
        val response = withTimeout(25_000L) {
          model.generateContent(
            generateContentRequest(TextPart(prompt)) {
              temperature = 0.3F
              candidateCount = 1
              this.maxOutputTokens = safeMaxOutputTokens
            }
          )
        }

        // Only the first candidate is read. A null candidate or null text becomes "" and is
        // reported as an empty response.
        val text = response.candidates.firstOrNull()?.text?.trim().orEmpty()
        if (text.isBlank()) {
          throw IllegalStateException("LOCAL_EMPTY_RESPONSE: Local AI returned no visible answer. Try again.")
        }

        mapOf(
          "text" to text,
          "platform" to "android",
          "engine" to "gemini_nano",
        )
      } finally {
        // This runs on success, timeout, empty answer or cancellation. After "cancel" has already
        // removed the entry, this remove leaves a retry's entry under the same identifier alone.
        activeRequests.remove(requestId, currentJob)
      }
    }

    // Removing before cancelling means the generate call's finally finds no entry of its own to
    // remove. It returns false for an unknown or already finished identifier.
    AsyncFunction("cancel") { requestId: String ->
      val job = activeRequests.remove(requestId)
      if (job != null) {
        job.cancel()
        true
      } else {
        false
      }
    }
  }

  /**
   * Read-only status check that never starts a download. It is used by "availability".
   */
  private suspend fun availabilityResult(): Map<String, String> =
      when (Generation.getClient().checkStatus()) {
    FeatureStatus.UNAVAILABLE -> unavailable(
        reason = "Gemini Nano is not currently available to EvreVo through Android AICore. The phone may be unsupported, or AICore may still be updating its device information."
      )
    FeatureStatus.DOWNLOADABLE -> downloadable()
    FeatureStatus.DOWNLOADING -> downloading()
    FeatureStatus.AVAILABLE -> available()
    else -> unavailable("EvreVo received an unknown Gemini Nano status.")
      }

  /**
   * The status maps share the keys state, platform, engine, reasonCode and reason, so callers can
   * branch on state and reasonCode alone.
   */
  private fun available() = mapOf(
    "state" to "available",
    "platform" to "android",
    "engine" to "gemini_nano",
    "reasonCode" to "ready",
    "reason" to "Gemini Nano is installed and ready on this phone.",
  )

  private fun downloadable() = mapOf(
    "state" to "downloadable",
    "platform" to "android",
    "engine" to "gemini_nano",
    "reasonCode" to "download_required",
    "reason" to "This phone supports Gemini Nano. Android still needs to download the private model.",
  )

  private fun downloading() = mapOf(
    "state" to "downloading",
    "platform" to "android",
    "engine" to "gemini_nano",
    "reasonCode" to "download_in_progress",
    "reason" to "Android AICore returned its system status for a Gemini Nano download.",
  )

  /**
   * Keeps state "downloadable" as in downloadable(), so only reasonCode "wifi_required" tells the
   * caller that the download was skipped for lack of an unmetered connection.
   */
  private fun wifiRequired() = mapOf(
    "state" to "downloadable",
    "platform" to "android",
    "engine" to "gemini_nano",
    "reasonCode" to "wifi_required",
    "reason" to "Connect this phone to Wi-Fi before downloading Gemini Nano. EvreVo did not start the download.",
  )

  private fun unavailable(reason: String) = mapOf(
    "state" to "unavailable",
    "platform" to "android",
    "engine" to "gemini_nano",
    "reasonCode" to "unsupported_or_not_ready",
    "reason" to reason,
  )

  // True only for a validated internet connection that is not metered.
  private fun isUnmeteredInternetConnected(): Boolean {
    // A missing context, service, network or capabilities object counts as not connected, so
    // "download" then answers wifiRequired().
    val context = appContext.reactContext ?: return false
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: return false
    val network = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(network) ?: return false
    // A metered Wi-Fi network fails the check just as mobile data does, because only
    // isActiveNetworkMetered is tested.
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      && !manager.isActiveNetworkMetered
  }
}
