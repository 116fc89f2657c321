/*
 * Bridges Android text-to-speech to an Expo module: it lists installed engine services, binds a
 * TextToSpeech client to one chosen engine package, speaks with a chosen offline voice, and
 * reports progress to JavaScript as onPlayback events. A client must be initialized before speak
 * succeeds, and initialize returns the offline voices that match the requested language. The
 * fields tts, activeId, focus, engine and epoch are shared, and most changes to them run on the
 * main thread through withContext or Handler posts. shutdown invalidates any initialization still
 * in progress and ends playback, and lifecycle events trigger it.
 */
package com.evrevo.speech

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class EvreVoSpeechModule : Module() {
  private var tts: TextToSpeech? = null
  /**
   * Id of the utterance whose callbacks still produce events; it is cleared when playback ends so
   * late callbacks from older utterances are dropped.
   */
  private var activeId: String? = null
  /**
   * Audio focus held while an utterance plays, so it can be abandoned afterwards.
   */
  private var focus: AudioFocusRequest? = null
  /**
   * Package that tts was created for, letting initialize reuse the client for the same package.
   */
  private var engine: String? = null
  /**
   * Incremented by every shutdown; an initialization captures it and fails if it changes before
   * the engine is ready.
   */
  private var epoch = 0
  /**
   * Serializes initialize so two calls cannot build engines at the same time.
   */
  private val mutex = Mutex()
  private val context get() = appContext.reactContext ?: throw IllegalStateException("Speech context unavailable")

  /**
   * Each TTS service becomes a packageId/name map, deduplicated by package so an app exposing
   * several services is listed once.
   */
  private fun engines() = context.packageManager.queryIntentServices(Intent("android.intent.action.TTS_SERVICE"), 0)
    .map { mapOf("packageId" to it.serviceInfo.packageName, "name" to it.loadLabel(context.packageManager).toString()) }
    .distinctBy { it["packageId"] }

  /**
   * Keeps voices that need no network, lack the notInstalled feature and share the language
   * subtag; for example "en-GB" keeps an en-US voice because only the language is compared. The
   * result is sorted by name, and an empty match throws.
   */
  private fun installedVoices(client: TextToSpeech, language: String): List<Map<String, String>> {
    val expected = Locale.forLanguageTag(language)
    val voices = (client.voices ?: emptySet())
      .filter { it.isNetworkConnectionRequired.not() && it.features.orEmpty().contains("notInstalled").not() && it.locale.language == expected.language }
    if (voices.isEmpty()) throw IllegalArgumentException("No offline English voices found. Download voice data in device text-to-speech settings.")
    return voices.sortedBy { it.name }.map { mapOf("identifier" to it.name, "name" to it.name, "language" to it.locale.toLanguageTag()) }
  }

  override fun definition() = ModuleDefinition {
    Name("EvreVoSpeech")
    Events("onPlayback")
    AsyncFunction("engines") { engines() }
    // Under the mutex on the main thread, a matching package with a live client only re-reads
    // voices; otherwise the old engine is shut down and a new one is built.
    AsyncFunction("initialize") Coroutine { packageId: String, language: String -> mutex.withLock { withContext(Dispatchers.Main) {
      if (packageId.isBlank()) throw IllegalArgumentException("Selected speech engine package ID is not configured")
      if (engines().none { it["packageId"] == packageId }) {
        throw IllegalArgumentException("Install Selected speech engine before enabling speech")
      }
      val current = tts
      if (engine == packageId && current != null) installedVoices(current, language) else {
        shutdown()
        // Every shutdown bumps the epoch, so an initialization that outlived it is rejected
        val token = epoch
        var candidate: TextToSpeech? = null
        try {
          // Waits at most 10 seconds. The status callback is posted to the main looper and ignored
          // once the continuation has ended, for example after a timeout.
          withTimeout(10_000) { suspendCancellableCoroutine<Unit> { continuation ->
            candidate = TextToSpeech(EngineOnlyContext(context, packageId), { status ->
              Handler(Looper.getMainLooper()).post {
                if (!continuation.isActive) return@post
                if (status == TextToSpeech.SUCCESS && epoch == token) continuation.resume(Unit)
                else continuation.resumeWithException(IllegalStateException("Selected speech engine initialization failed or was interrupted"))
              }
            }, packageId)
          } }
          val client = candidate ?: throw IllegalStateException("Selected speech engine did not initialize")
          // Checked again because a shutdown can run between the resume and this coroutine
          // continuing.
          if (epoch != token) throw IllegalArgumentException("Selected speech engine initialization interrupted")
          val voices = installedVoices(client, language)
          // Every engine callback goes through playback, which filters by activeId.
          client.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) = playback(id, "speaking")
            override fun onDone(id: String) = playback(id, "done")
            @Deprecated("Legacy Android callback")
            override fun onError(id: String) = playback(id, "error")
            override fun onError(id: String, code: Int) = playback(id, "error")
            override fun onStop(id: String, interrupted: Boolean) = playback(id, "stopped")
          })
          client.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
          tts = client; engine = packageId; voices
        } catch (caught: Throwable) { candidate?.shutdown(); throw caught }
      }
    } } }
    // All validation happens before the current utterance is touched, so a rejected request leaves
    // ongoing speech playing.
    AsyncFunction("speak") Coroutine { id: String, text: String, voiceId: String, language: String, rate: Double ->
      withContext(Dispatchers.Main) {
        val client = tts ?: throw IllegalStateException("Set up Selected speech engine before speaking")
        if (text.isBlank() || text.length > TextToSpeech.getMaxSpeechInputLength()) throw IllegalArgumentException("Speech text is empty or too long")
        val voice = (client.voices ?: emptySet()).firstOrNull { it.name == voiceId } ?: throw IllegalStateException("This voice is no longer installed")
        if (voice.isNetworkConnectionRequired || voice.features.orEmpty().contains("notInstalled")) throw IllegalArgumentException("Install this offline Selected speech engine voice")
        if (voice.locale.language != Locale.forLanguageTag(language).language) throw IllegalArgumentException("Selected voice does not support this language")
        // Ends the previous utterance and emits its "stopped" event before the new one starts.
        stopPlayback()
        if (client.setVoice(voice) != TextToSpeech.SUCCESS || client.setSpeechRate(rate.toFloat()) != TextToSpeech.SUCCESS) throw IllegalArgumentException("Selected speech engine rejected the selected voice or speed")
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A negative focus change means focus was lost, and playback then stops on the main
        // thread.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
          .setOnAudioFocusChangeListener { if (it < 0) Handler(Looper.getMainLooper()).post { stopPlayback() } }
          .build()
        if (audioManager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw IllegalArgumentException("Audio is currently in use. Try again when playback is available")
        // activeId is set before speak so the engine's onStart for this id passes the filter.
        focus = request; activeId = id
        // The error goes through playback, which posts an event and releases focus for this id.
        if (client.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), id) != TextToSpeech.SUCCESS) { playback(id, "error"); throw IllegalStateException("Selected speech engine could not start speech") }
      }
    }
    AsyncFunction("stop") Coroutine { withContext(Dispatchers.Main) { stopPlayback() } }
    AsyncFunction("release") Coroutine { withContext(Dispatchers.Main) { shutdown() } }
    AsyncFunction("openSetup") { packageId: String ->
      if (packageId.isBlank()) throw IllegalArgumentException("Selected speech engine package ID is not configured")
      val launchIntent = context.packageManager.getLaunchIntentForPackage(packageId)
        ?: throw IllegalStateException("Install the separately provided Selected speech engine app, then return and check again")
      context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    // After backgrounding or destruction the engine is released, so initialize is needed again.
    OnActivityEntersBackground { shutdown() }; OnActivityDestroys { shutdown() }; OnDestroy { shutdown() }
  }
  /**
   * Runs on the main thread and acts only for the active id; any state other than "speaking" ends
   * the utterance, clearing activeId and focus.
   */
  private fun playback(id: String, state: String) { Handler(Looper.getMainLooper()).post { if (activeId == id) { sendEvent("onPlayback", mapOf("id" to id, "state" to state)); if (state != "speaking") { activeId = null; abandonFocus() } } } }
  private fun abandonFocus() { focus?.let { (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(it) }; focus = null }
  /**
   * activeId is cleared before tts.stop, so the engine's own onStop is dropped and "stopped" is
   * sent once, only when something was active.
   */
  private fun stopPlayback() { val id = activeId; activeId = null; tts?.stop(); abandonFocus(); id?.let { sendEvent("onPlayback", mapOf("id" to it, "state" to "stopped")) } }
  /**
   * The epoch is bumped before the client is released so a pending initialization is rejected.
   */
  private fun shutdown() { epoch += 1; stopPlayback(); tts?.shutdown(); tts = null; engine = null }
}
