/*
 * Checks EvreVoSpeech against an engine package installed by Host and five voices added to the
 * text-to-speech shadow. Host answers each new client's init with engineInitStatus, so initialize
 * either completes or fails without a real engine. Tests read the last client, the audio manager
 * shadow and Host's events to see what speak, stop and release did.
 */
package com.evrevo

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.evrevo.speech.EngineOnlyContext
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPausedMessageQueue
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
  private val host = Host()
  private val engine = "org.speech.engine"
  private val audio = host.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * Of these voices, only en-us-x-b and en-gb-x-a are offline, installed and English; the network
   * voice, the one marked notInstalled and the German one exercise the filters.
   */
  init {
    host.installEngine(engine, "Speech Engine")
    fun voice(name: String, locale: Locale, network: Boolean = false, features: Set<String> = emptySet()) =
      ShadowTextToSpeech.addVoice(Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, network, features))
    voice("en-us-x-b", Locale.US)
    voice("en-gb-x-a", Locale.UK)
    voice("en-us-network", Locale.US, network = true)
    voice("en-us-missing", Locale.US, features = setOf("notInstalled"))
    voice("de-de-x-a", Locale.GERMANY)
  }

  private fun call(function: String, vararg args: Any?) = host.call("EvreVoSpeech", function, *args)

  private fun error(function: String, vararg args: Any?) = host.error("EvreVoSpeech", function, *args)

  private fun client() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

  private fun playback(state: String) = "onPlayback" to mapOf("id" to "u1", "state" to state)

  @Test fun enginesListsEachPackageOnce() {
    val second = ComponentName(engine, "$engine.Second")
    // A second TTS service in the same package must not give a second entry; the name comes from
    // the package label.
    shadowOf(host.app.packageManager).addServiceIfNotPresent(second)
    shadowOf(host.app.packageManager).addIntentFilterForService(second, IntentFilter("android.intent.action.TTS_SERVICE"))
    assertEquals(listOf(mapOf("packageId" to engine, "name" to "Speech Engine")), call("engines"))
  }

  @Test fun initializeGivesTheOfflineVoicesForTheLanguageAndReusesTheClient() {
    // Asking for en-US still returns the en-GB voice, so the filter is on English rather than on
    // the exact locale.
    val voices = listOf(
      mapOf("identifier" to "en-gb-x-a", "name" to "en-gb-x-a", "language" to "en-GB"),
      mapOf("identifier" to "en-us-x-b", "name" to "en-us-x-b", "language" to "en-US"),
    )
    assertEquals(voices, call("initialize", engine, "en-US"))
    val client = ShadowTextToSpeech.getLastTextToSpeechInstance()
    // The client is built on an EngineOnlyContext, which limits binding to the chosen engine.
    assertTrue(client().context is EngineOnlyContext)
    assertEquals(voices, call("initialize", engine, "en-US"))
    // A second initialize with the same engine keeps the existing client rather than making
    // another.
    assertSame(client, ShadowTextToSpeech.getLastTextToSpeechInstance())
  }

  @Test fun initializeRefusals() {
    assertEquals("Selected speech engine package ID is not configured", error("initialize", " ", "en-US"))
    assertEquals("Install Selected speech engine before enabling speech", error("initialize", "org.missing", "en-US"))
    // fr-FR matches none of the offline voices, so initialize refuses.
    assertTrue(error("initialize", engine, "fr-FR")!!.startsWith("No offline English voices found."))
    host.engineInitStatus = TextToSpeech.ERROR
    assertEquals("Selected speech engine initialization failed or was interrupted", error("initialize", engine, "en-US"))
  }

  @Test fun speakTakesFocusAndReportsPlayback() {
    call("initialize", engine, "en-US")
    call("speak", "u1", "Good morning", "en-us-x-b", "en-US", 1.25)
    assertEquals("Good morning", client().lastSpokenText)
    assertEquals("en-us-x-b", client().currentVoice.name)
    // Speech holds transient audio focus and gives back the same request once done, after the
    // speaking and done events.
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).lastAudioFocusRequest.durationHint)
    assertEquals(listOf(playback("speaking"), playback("done")), host.events)
    assertSame(shadowOf(audio).lastAudioFocusRequest.audioFocusRequest, shadowOf(audio).lastAbandonedAudioFocusRequest)
  }

  @Test fun speakRefusals() {
    assertEquals("Set up Selected speech engine before speaking", error("speak", "u1", "Hello", "en-us-x-b", "en-US", 1.0))
    call("initialize", engine, "en-US")
    // After initialize, each refusal fails one check: blank text, an unknown voice, a network
    // voice, a voice whose language differs, then audio focus refused.
    assertEquals("Speech text is empty or too long", error("speak", "u1", " ", "en-us-x-b", "en-US", 1.0))
    assertEquals("This voice is no longer installed", error("speak", "u1", "Hello", "en-us-x-z", "en-US", 1.0))
    assertEquals("Install this offline Selected speech engine voice", error("speak", "u1", "Hello", "en-us-network", "en-US", 1.0))
    assertEquals("Selected voice does not support this language", error("speak", "u1", "Hello", "de-de-x-a", "en-US", 1.0))
    shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
    assertEquals("Audio is currently in use. Try again when playback is available", error("speak", "u1", "Hello", "en-us-x-b", "en-US", 1.0))
    // No refused speak raises a playback event.
    assertEquals(emptyList<Any>(), host.events)
  }

  @Test fun stopEndsTheUtteranceOnceAndGivesFocusBack() {
    call("initialize", engine, "en-US")
    // Queues stop on the main thread behind speak, before the engine reports any progress.
    val queue = Shadow.extract<ShadowPausedMessageQueue>(Looper.getMainLooper().queue)
    val queued = queue.internalGetSize()
    val speaking = host.start("EvreVoSpeech", "speak", "u1", "Good morning", "en-us-x-b", "en-US", 1.0)
    // The main looper stays paused until Host idles it, so waiting for the queue to grow by one
    // means speak has posted its work; stop is then queued behind it, and both run in the first
    // await.
    while (queue.internalGetSize() < queued + 1) Thread.sleep(1)
    val stopping = host.start("EvreVoSpeech", "stop")
    while (queue.internalGetSize() < queued + 2) Thread.sleep(1)
    host.await(speaking)
    host.await(stopping)
    assertEquals(listOf(playback("stopped")), host.events)
    assertTrue(client().isStopped)
    // Stopping still abandons the same focus request that speak took.
    assertSame(shadowOf(audio).lastAudioFocusRequest.audioFocusRequest, shadowOf(audio).lastAbandonedAudioFocusRequest)
  }

  @Test fun releaseAndTheLifecycleShutTheEngineDown() {
    // Release and three Expo lifecycle callbacks each shut the client down, after which speak
    // refuses until initialize runs again.
    val shutdowns = listOf({ call("release") }, host.expo::onActivityEntersBackground, host.expo::onActivityDestroys, host.expo::onDestroy)
    for (shutdown in shutdowns) {
      call("initialize", engine, "en-US")
      shutdown()
      assertTrue(client().isShutdown)
      assertEquals("Set up Selected speech engine before speaking", error("speak", "u1", "Hello", "en-us-x-b", "en-US", 1.0))
    }
  }

  @Test fun openSetupOpensTheEngineApp() {
    call("openSetup", engine)
    val opened = shadowOf(host.app).nextStartedActivity
    // The launch intent may name the engine by component or only by package, so either one is
    // accepted.
    assertEquals(engine, opened.component?.packageName ?: opened.`package`)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    assertEquals("Selected speech engine package ID is not configured", error("openSetup", " "))
    assertEquals("Install the separately provided Selected speech engine app, then return and check again", error("openSetup", "org.missing"))
  }

  @Test fun engineOnlyContextBindsOnlyTheEngine() {
    val context = EngineOnlyContext(host.app, engine)
    fun bind(intent: Intent) = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    assertTrue(bind(Intent().setPackage(engine)))
    // A component's package wins over setPackage: an engine component with another package binds,
    // and another component with the engine package does not.
    assertTrue(bind(Intent().setComponent(ComponentName(engine, "$engine.Engine")).setPackage("org.other")))
    assertFalse(bind(Intent().setComponent(ComponentName("org.other", "org.other.Engine")).setPackage(engine)))
    assertFalse(bind(Intent().setPackage("org.other")))
    // An implicit intent that names only the action is refused too.
    assertFalse(bind(Intent("android.intent.action.TTS_SERVICE")))
  }

  /**
   * A no-op connection; only the result of bindService is checked.
   */
  private val connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) = Unit

    override fun onServiceDisconnected(name: ComponentName?) = Unit
  }
}
