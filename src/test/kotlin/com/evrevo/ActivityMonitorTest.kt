/*
 * Checks EvreVoActivityMonitor through Host calls: status and openSettings against the Usage
 * Access app op, and readWindow against usage events placed on a two-hour window. Each case builds
 * its events with read, which clears the shadow store first, so one test can read several
 * independent histories. Event times are minutes from the window's start, which makes the expected
 * seconds easy to trace by hand.
 */
package com.evrevo

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Process
import android.os.UserManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder

@RunWith(RobolectricTestRunner::class)
class ActivityMonitorTest {
  private val host = Host()
  private val minute = 60_000L
  /**
   * The window ends a minute in the past, because a window that reaches past now is refused as
   * invalid.
   */
  private val end = System.currentTimeMillis() - minute
  private val start = end - 120 * minute

  /**
   * Sets this app's own usage-stats app op, which the monitor reads as Usage Access being on or
   * off.
   */
  private fun usageAccess(mode: Int) = (host.app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
    .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), host.app.packageName, mode)

  /** Reads the window after adding events, for a package or package/screen, at minutes from its start. */
  private fun read(vararg events: Triple<Long, String, Int>): Map<*, *> {
    // Clears events left by an earlier read in the same test.
    ShadowUsageStatsManager.reset()
    val usage = shadowOf(host.app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
    // A component without a slash, such as android, gets an empty class name; com.mail/.Inbox
    // splits into package com.mail and class .Inbox.
    events.forEach { (at, component, type) ->
      usage.addEvent(
        EventBuilder.buildEvent().setPackage(component.substringBefore('/')).setClass(component.substringAfter('/', ""))
          .setTimeStamp(start + at * minute).setEventType(type).build(),
      )
    }
    return host.call("EvreVoActivityMonitor", "readWindow", start.toDouble(), end.toDouble()) as Map<*, *>
  }

  /**
   * Reduces the apps list to package-to-seconds, dropping labels and order.
   */
  private fun seconds(window: Map<*, *>) = (window["apps"] as List<*>).associate { (it as Map<*, *>)["packageName"] to it["seconds"] }

  @Test fun statusFollowsUsageAccess() {
    usageAccess(AppOpsManager.MODE_IGNORED)
    val off = host.call("EvreVoActivityMonitor", "status") as Map<*, *>
    assertEquals(false, off["authorized"])
    assertEquals(true, (off["reason"] as String).startsWith("Allow EvreVo in Android Usage Access"))
    usageAccess(AppOpsManager.MODE_ALLOWED)
    val on = host.call("EvreVoActivityMonitor", "status") as Map<*, *>
    assertEquals(true, on["authorized"])
    assertEquals(true, (on["reason"] as String).startsWith("Android Usage Access is enabled."))
  }

  @Test fun openSettingsOpensUsageAccessForThisPackage() {
    host.call("EvreVoActivityMonitor", "openSettings")
    val opened = shadowOf(host.app).nextStartedActivity
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened.action)
    assertEquals(Uri.parse("package:${host.app.packageName}"), opened.data)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  @Test fun openSettingsRetriesWithoutThePackageData() {
    // checkActivities makes startActivity fail for intents that no activity resolves; only the
    // bare settings action resolves, so the package-scoped intent fails and the retried intent
    // without data is what starts.
    shadowOf(host.app).checkActivities(true)
    shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), ResolveInfo())
    host.call("EvreVoActivityMonitor", "openSettings")
    assertNull(shadowOf(host.app).nextStartedActivity.data)
  }

  @Test fun readWindowClipsLabelsAndSortsAppsAndCountsTheScreen() {
    val mail = ApplicationInfo().apply { packageName = "com.mail"; nonLocalizedLabel = "Mail" }
    shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.mail"; applicationInfo = mail })
    val window = read(
      Triple(-10, "android", Event.SCREEN_INTERACTIVE),
      Triple(-5, "com.maps", Event.ACTIVITY_RESUMED),
      Triple(20, "com.maps", Event.ACTIVITY_PAUSED),
      Triple(30, "com.mail/.Inbox", Event.ACTIVITY_RESUMED),
      Triple(34, "com.mail/.Inbox", Event.ACTIVITY_PAUSED),
      Triple(34, "com.mail/.Message", Event.ACTIVITY_RESUMED),
      Triple(35, "com.mail/.Inbox", Event.ACTIVITY_STOPPED),
      Triple(40, "com.mail/.Message", Event.ACTIVITY_STOPPED),
      Triple(110, "com.maps", Event.ACTIVITY_RESUMED),
    )
    // maps counts 20 minutes from the window start (its resume at -5 is clipped) plus 10 open
    // minutes from 110 to the end, 1800 seconds; mail counts Inbox 30 to 34 and Message 34 to 40,
    // 600 seconds, and the stop at 35 adds nothing after the pause. Only mail is installed, so
    // maps keeps its package name as label; the app with more seconds comes first.
    assertEquals(
      listOf(
        mapOf("packageName" to "com.maps", "label" to "com.maps", "seconds" to 1800.0),
        mapOf("packageName" to "com.mail", "label" to "Mail", "seconds" to 600.0),
      ),
      window["apps"],
    )
    // The screen turned on before the window and never went off, so all 120 minutes count.
    assertEquals(7200.0, window["screenOnSeconds"])
  }

  @Test fun screenOffAndShutdownCloseAppsAndARestartDropsThem() {
    val screenOff = read(
      Triple(-10, "android", Event.SCREEN_INTERACTIVE),
      Triple(10, "com.maps", Event.ACTIVITY_RESUMED),
      Triple(20, "android", Event.SCREEN_NON_INTERACTIVE),
      Triple(50, "com.maps", Event.ACTIVITY_PAUSED),
    )
    // Screen off at 20 closes maps after 10 minutes; its pause at 50 adds nothing.
    assertEquals(mapOf("com.maps" to 600.0), seconds(screenOff))
    assertEquals(1200.0, screenOff["screenOnSeconds"])

    val shutdown = read(
      Triple(-10, "android", Event.SCREEN_INTERACTIVE),
      Triple(10, "com.maps", Event.ACTIVITY_RESUMED),
      Triple(30, "android", Event.DEVICE_SHUTDOWN),
      Triple(60, "com.maps", Event.ACTIVITY_PAUSED),
    )
    // Shutdown at 30 ends both maps and the screen, giving the screen 30 minutes of window and
    // maps the 20 it ran.
    assertEquals(mapOf("com.maps" to 1200.0), seconds(shutdown))
    assertEquals(1800.0, shutdown["screenOnSeconds"])

    val restart = read(
      Triple(-10, "android", Event.SCREEN_INTERACTIVE),
      Triple(10, "com.maps", Event.ACTIVITY_RESUMED),
      Triple(30, "android", Event.DEVICE_STARTUP),
      Triple(60, "com.maps", Event.ACTIVITY_PAUSED),
    )
    // A startup at 30 drops the open app and leaves screen time unknown rather than zero.
    assertEquals(emptyMap<Any, Any>(), seconds(restart))
    assertNull(restart["screenOnSeconds"])
  }

  @Test fun screenTimeIsUnknownWithoutAScreenEventBeforeTheWindow() {
    val window = read(Triple(10, "com.maps", Event.ACTIVITY_RESUMED), Triple(20, "android", Event.SCREEN_NON_INTERACTIVE))
    assertEquals(mapOf("com.maps" to 600.0), seconds(window))
    assertNull(window["screenOnSeconds"])
  }

  @Test fun readWindowRefusals() {
    fun refusal(from: Long, to: Long) = host.error("EvreVoActivityMonitor", "readWindow", from.toDouble(), to.toDouble())
    assertEquals("No Android events are available for this window. Missing history is not zero activity.", refusal(start, end))
    assertEquals("Invalid activity window.", refusal(end, start))
    // A 26-hour window is refused as too long.
    assertEquals("Invalid activity window.", refusal(end - 26 * 60 * minute, end))
    assertEquals("Invalid activity window.", refusal(start, System.currentTimeMillis() + 10 * minute))
    shadowOf(host.app.getSystemService(Context.USER_SERVICE) as UserManager).setUserUnlocked(false)
    assertEquals("Unlock this Android user before reading activity.", refusal(start, end))
    usageAccess(AppOpsManager.MODE_IGNORED)
    // The user is still locked here, yet the Usage Access message wins, so access is checked
    // before the unlock state.
    assertEquals("Usage Access is off or was revoked. No activity was collected.", refusal(start, end))
  }
}
