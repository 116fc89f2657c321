/*
 * Gives the tests one AppContext with the four modules loaded, and a way to call their functions
 * by name and wait for the result. start returns a Deferred; await turns it into a value by idling
 * the main looper, answering any new text-to-speech client's init, and looping until the call is
 * done and nothing is left queued. Events that modules send land in events, which tests read and
 * clear; documentsFolder, network and installEngine set up the phone state a module needs before
 * it is called.
 */
package com.evrevo

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.DocumentsContract
import android.speech.tts.TextToSpeech
import com.evrevo.activity.EvreVoActivityMonitorModule
import com.evrevo.backupstorage.EvreVoBackupStorageModule
import com.evrevo.deviceai.EvreVoDeviceAIModule
import com.evrevo.speech.EvreVoSpeechModule
import documents.FolderDocumentsProvider
import expo.modules.kotlin.AppContext
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The host's part, as Expo and the phone would play it under Robolectric: loads the four modules through
 * the Expo stand-in with the application context, calls their functions by name while it idles the main
 * looper, records the events they send, and plays the phone's document storage and speech engine.
 */
class Host {
  val app: Application = RuntimeEnvironment.getApplication()
  /**
   * Copy-on-write because modules may add events from other threads while a test iterates over
   * them.
   */
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
  val expo = AppContext(app) { name, body -> events += name to body }

  /** What the speech engine answers to a client's init callback. */
  var engineInitStatus = TextToSpeech.SUCCESS
  /**
   * The client that already got its init answer, so each new client is answered only once.
   */
  private var answeredClient: TextToSpeech? = null

  init {
    expo.load(EvreVoActivityMonitorModule(), EvreVoBackupStorageModule(), EvreVoDeviceAIModule(), EvreVoSpeechModule())
  }

  fun start(module: String, function: String, vararg args: Any?) = expo.call(module, function, *args)

  /**
   * Blocks until the call finishes; a failed call rethrows its exception here.
   */
  fun call(module: String, function: String, vararg args: Any?) = await(start(module, function, *args))

  fun <T> await(call: Deferred<T>): T {
    do {
      shadowOf(Looper.getMainLooper()).idle()
      ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== answeredClient }?.let {
        answeredClient = it
        shadowOf(it).onInitListener.onInit(engineInitStatus)
      }
      Thread.sleep(1)
    } while (!call.isCompleted || !shadowOf(Looper.getMainLooper()).isIdle)
    return runBlocking { call.await() }
  }

  /** The error message that a call ends with. */
  fun error(module: String, function: String, vararg args: Any?): String? =
    runCatching { call(module, function, *args) }.exceptionOrNull()?.message

  /** Registers the phone's document storage over a new folder on disk; returns its folder and the tree URI. */
  fun documentsFolder(name: String): Pair<File, String> {
    // A fresh directory under target on each call, so tests never share files.
    val base = Files.createTempDirectory(File("target").toPath(), "documents").toFile()
    File(base, name).mkdir()
    val info = ProviderInfo().apply {
      authority = DOCUMENTS
      exported = true
      grantUriPermissions = true
      readPermission = Manifest.permission.MANAGE_DOCUMENTS
      writePermission = Manifest.permission.MANAGE_DOCUMENTS
    }
    // Attaches the provider under the DOCUMENTS authority so that the ContentResolver routes
    // document URIs to it.
    ContentProviderController.of(FolderDocumentsProvider(base)).create(info)
    return File(base, name) to DocumentsContract.buildTreeDocumentUri(DOCUMENTS, name).toString()
  }

  /** Connects the phone to a network of the type with the capabilities. */
  fun network(type: Int, vararg capabilities: Int) {
    val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(manager).setActiveNetworkInfo(
      ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
    )
    val granted = ShadowNetworkCapabilities.newInstance()
    capabilities.forEach { shadowOf(granted).addCapability(it) }
    // The capabilities go on the active network, which the network info above makes a connected
    // one of the given type.
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, granted)
  }

  /** Installs a text-to-speech engine app with its service and a launcher activity. */
  fun installEngine(packageId: String, label: String) {
    val packages = shadowOf(app.packageManager)
    val application = ApplicationInfo().apply { packageName = packageId; nonLocalizedLabel = label }
    packages.installPackage(PackageInfo().apply { packageName = packageId; applicationInfo = application })
    val service = ComponentName(packageId, "$packageId.Engine")
    packages.addServiceIfNotPresent(service)
    // The TTS_SERVICE filter is what makes the package show up as an engine.
    packages.addIntentFilterForService(service, IntentFilter("android.intent.action.TTS_SERVICE"))
    val setup = ComponentName(packageId, "$packageId.Setup")
    packages.addActivityIfNotPresent(setup)
    // A launcher activity gives openSetup something to start in the engine's package.
    packages.addIntentFilterForActivity(setup, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }

  companion object {
    const val DOCUMENTS = "phone.documents"
  }
}
