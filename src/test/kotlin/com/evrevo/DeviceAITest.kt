/*
 * Checks EvreVoDeviceAI against the generation client, whose status and download failure each test
 * sets before it calls. availability, download, generate and cancel are called through Host, and
 * download progress is read from the events Host records.
 */
package com.evrevo

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.mlkit.genai.common.FeatureStatus
import com.google.mlkit.genai.prompt.Generation
import kotlinx.coroutines.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceAITest {
  private val host = Host()
  /**
   * The module reads this same client, so each test starts it as downloadable with no failure.
   */
  private val phone = Generation.getClient().apply {
    status = FeatureStatus.DOWNLOADABLE
    downloadFailure = null
  }

  private fun call(function: String, vararg args: Any?) = host.call("EvreVoDeviceAI", function, *args) as Map<*, *>

  private fun wifi() = host.network(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)

  private fun generate(requestId: String, message: String, instructions: String = "Answer briefly.") =
    host.error("EvreVoDeviceAI", "generate", requestId, instructions, message, 64)

  @Test fun availabilityReadsTheStatusWithoutADownload() {
    assertEquals("downloadable", call("availability")["state"])
    assertEquals(FeatureStatus.DOWNLOADABLE, phone.checkStatus())
    // A status code outside the known ones, such as 9, is reported as unavailable.
    val states = mapOf(FeatureStatus.DOWNLOADING to "downloading", FeatureStatus.AVAILABLE to "available", FeatureStatus.UNAVAILABLE to "unavailable", 9 to "unavailable")
    states.forEach { (status, state) ->
      phone.status = status
      assertEquals(state, call("availability")["state"])
    }
  }

  @Test fun downloadOnWifiReportsProgressAndEndsAvailable() {
    wifi()
    assertEquals("available", call("download")["state"])
    // The download raises four progress events, at 1, 2, 3 and 4 million bytes.
    assertEquals(listOf(1e6, 2e6, 3e6, 4e6), host.events.map { it.second!!["bytesDownloaded"] })
    assertTrue(host.events.all { it.first == "onDownloadProgress" })
    assertEquals("available", call("availability")["state"])
  }

  @Test fun downloadNeedsAValidatedUnmeteredNetwork() {
    assertEquals("wifi_required", call("download")["reasonCode"])
    // Wi-Fi with internet but without validation is still refused; the status stays downloadable
    // and no progress event is raised, so no download began.
    host.network(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET)
    assertEquals("wifi_required", call("download")["reasonCode"])
    assertEquals(FeatureStatus.DOWNLOADABLE, phone.checkStatus())
    assertEquals(emptyList<Any>(), host.events)
  }

  @Test fun aFailedDownloadEndsUnavailable() {
    wifi()
    phone.downloadFailure = IllegalStateException("AICore lost the connection.")
    val result = call("download")
    assertEquals("unavailable", result["state"])
    assertEquals("AICore lost the connection.", result["reason"])
  }

  @Test fun generateAnswersFromThePrompt() {
    phone.status = FeatureStatus.AVAILABLE
    val answer = host.call("EvreVoDeviceAI", "generate", "r1", "Answer briefly.", "How far did I walk today?", 64)
    // The answer's text equals the message passed in, and the result names the platform and
    // engine.
    assertEquals(mapOf("text" to "How far did I walk today?", "platform" to "android", "engine" to "gemini_nano"), answer)
  }

  @Test fun generateRefusals() {
    // Request checks run in order: a blank id, then a blank message, then size (over 12,000
    // message or 8,000 instruction characters), and only then readiness, which is why the size
    // cases fail while the model is still only downloadable.
    assertEquals("LOCAL_INVALID_REQUEST: Missing request identifier.", generate(" ", "Hello"))
    assertEquals("LOCAL_INVALID_REQUEST: Enter a message for Sasha.", generate("r1", " "))
    val tooLarge = "LOCAL_CONTEXT_TOO_LARGE: This conversation is too long for Local AI. Start a new conversation."
    assertEquals(tooLarge, generate("r1", "a".repeat(12_001)))
    assertEquals(tooLarge, generate("r1", "Hello", "a".repeat(8_001)))
    assertEquals("LOCAL_NOT_READY: Local AI is not installed and ready on this phone.", generate("r1", "Hello"))
    phone.status = FeatureStatus.AVAILABLE
    val words = "word ".repeat(50)
    val first = host.start("EvreVoDeviceAI", "generate", "r1", "", words, 64)
    val second = generate("r1", words)
    val firstError = runCatching { host.await(first) }.exceptionOrNull()?.message
    // Two requests with one id race; one gets LOCAL_BUSY and the other finishes, so the set
    // comparison does not depend on which one won.
    assertEquals(setOf(null, "LOCAL_BUSY: This Local AI request is already running."), setOf(firstError, second))
  }

  @Test fun cancelStopsARunningRequest() {
    phone.status = FeatureStatus.AVAILABLE
    val running = host.start("EvreVoDeviceAI", "generate", "r1", "", "word ".repeat(100), 512)
    // cancel answers false until r1 is running; the loop asserts that the request has not ended
    // meanwhile.
    while (host.call("EvreVoDeviceAI", "cancel", "r1") != true) assertTrue(running.isActive)
    assertTrue(runCatching { host.await(running) }.exceptionOrNull() is CancellationException)
    // An unknown id gives false, not an error.
    assertEquals(false, host.call("EvreVoDeviceAI", "cancel", "unknown"))
  }
}
