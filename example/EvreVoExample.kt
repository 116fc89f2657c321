/*
 * Drives all four modules end to end in one Robolectric test and prints what each call gives.
 * Every call goes through Host by module and function name; run and show pair a call with its
 * result and with the events it raised, which are then cleared so the next call starts with none.
 * The sections depend on state set up before them, in order: usage events before the window read,
 * a documents folder before the picker and file calls, a validated Wi-Fi network before the
 * download, and an installed engine with voices before initialize and speak.
 */
package com.evrevo

import android.app.Activity
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.DocumentsContract
import android.speech.tts.Voice
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The start: under Robolectric, which plays the phone, it loads the four modules as Expo would, hands them the
 * application context, calls their functions by name on sample input as the app's JavaScript would, and
 * prints each result, error and event. Run it with: mvn -q test -Dtest=EvreVoExample
 */
@RunWith(RobolectricTestRunner::class)
class EvreVoExample {
  private val host = Host()

  /**
   * Prints an error as its message, or as the throwable itself when the message is null, then
   * drains the events the call raised.
   */
  private fun show(module: String, function: String, args: List<Any?>, result: Result<Any?>) {
    println("$module.$function(${args.joinToString()}) -> " + result.fold({ "$it" }, { "error: ${it.message ?: it}" }))
    host.events.forEach { (name, body) -> println("  event $name $body") }
    host.events.clear()
  }

  private fun run(module: String, function: String, vararg args: Any?): Any? {
    val result = runCatching { host.call(module, function, *args) }
    show(module, function, args.toList(), result)
    // Failures come back as null, so a caller such as the cancel loop below treats an error like a
    // false answer and tries again.
    return result.getOrNull()
  }

  @Test fun main() {
    val minute = 60_000L
    // The window ends a minute before now and spans 120 minutes; by the rules ActivityMonitorTest
    // checks, maps counts 30 minutes (5 to 35), mail counts 10 minutes until the screen goes off
    // at 50, and the screen counts 50 minutes, since it turned on before the window.
    val end = System.currentTimeMillis() - minute
    val start = end - 120 * minute
    val usage = shadowOf(host.app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
    usage.addEvent("android", start - 10 * minute, Event.SCREEN_INTERACTIVE)
    usage.addEvent("com.example.maps", start + 5 * minute, Event.ACTIVITY_RESUMED)
    usage.addEvent("com.example.maps", start + 35 * minute, Event.ACTIVITY_PAUSED)
    usage.addEvent("com.example.mail", start + 40 * minute, Event.ACTIVITY_RESUMED)
    usage.addEvent("android", start + 50 * minute, Event.SCREEN_NON_INTERACTIVE)
    run("EvreVoActivityMonitor", "status")
    run("EvreVoActivityMonitor", "openSettings")
    println("  started ${shadowOf(host.app).nextStartedActivity}")
    run("EvreVoActivityMonitor", "readWindow", start.toDouble(), end.toDouble())

    val (_, tree) = host.documentsFolder("Backups")
    // The picker call stays pending until deliverActivityResult hands back the chosen document, so
    // it is started here and awaited only after that result.
    val picking = host.start("EvreVoBackupStorage", "pickSaveFile", "EvreVo backup.il")
    val chosen = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree), "Backups/EvreVo backup.il")
    println("  picker ${host.expo.deliverActivityResult(Activity.RESULT_OK, Intent().setData(chosen))}")
    show("EvreVoBackupStorage", "pickSaveFile", listOf("EvreVo backup.il"), runCatching { host.await(picking) })
    val file = run("EvreVoBackupStorage", "createFile", tree, "backup-2026-12-16.il", "application/octet-stream")
    run("EvreVoBackupStorage", "writeText", file, "{\"version\":1,\"entries\":[]}")
    run("EvreVoBackupStorage", "readText", file)
    run("EvreVoBackupStorage", "listFiles", tree)
    run("EvreVoBackupStorage", "deleteFile", file)
    run("EvreVoBackupStorage", "listFiles", tree)
    run("EvreVoBackupStorage", "deriveArgon2idKey", "correct horse battery staple", "ZXZyZXZvLXNhbHQtMDAwMQ==", 65536, 3, 1, 32)

    host.network(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    run("EvreVoDeviceAI", "availability")
    run("EvreVoDeviceAI", "download")
    run("EvreVoDeviceAI", "generate", "r1", "You are Sasha, a calm coach.", "Suggest a short walk after lunch today.", 64)
    val running = host.start("EvreVoDeviceAI", "generate", "r2", "You are Sasha.", "Plan my week ".repeat(20), 256)
    // cancel answers false until the module knows r2 as running, so the loop polls every 5 ms
    // until it catches it.
    while (run("EvreVoDeviceAI", "cancel", "r2") != true) Thread.sleep(5)
    show("EvreVoDeviceAI", "generate", listOf("r2", "..."), runCatching { host.await(running) })

    host.installEngine("org.example.tts", "Example Speech")
    ShadowTextToSpeech.addVoice(Voice("en-us-x-sfg", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
    ShadowTextToSpeech.addVoice(Voice("en-us-x-net", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, emptySet()))
    run("EvreVoSpeech", "engines")
    run("EvreVoSpeech", "initialize", "org.example.tts", "en-US")
    run("EvreVoSpeech", "speak", "u1", "Time for a short walk.", "en-us-x-sfg", "en-US", 1.0)
    run("EvreVoSpeech", "stop")
    run("EvreVoSpeech", "release")
    // Speaking after release is expected to fail, because the engine client is shut down and must
    // be initialized again.
    run("EvreVoSpeech", "speak", "u2", "Are you there?", "en-us-x-sfg", "en-US", 1.0)
    run("EvreVoSpeech", "openSetup", "org.example.tts")
    println("  started ${shadowOf(host.app).nextStartedActivity}")
  }
}
