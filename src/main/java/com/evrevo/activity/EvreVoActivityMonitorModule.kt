/*
 * Exposes an Expo module that reports whether the app holds Android Usage Access, opens the
 * settings screen where it is granted, and totals per-app foreground time and screen-on time over
 * a caller-given millisecond window. readWindow replays UsageStatsManager events from a day before
 * the window, so apps and screens already open when it starts are known. It tracks open app start
 * times and the screen-on start in local state, and clips every interval to the window. Screen
 * time comes back as null when the screen state at the window start cannot be established.
 */
package com.evrevo.activity

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.os.UserManager
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.math.max

class EvreVoActivityMonitorModule : Module() {
    /**
     * checkNotNull throws IllegalStateException with this message when reactContext is null, so
     * each function below fails before touching any system service.
     */
    private fun context(): Context = checkNotNull(appContext.reactContext) { "Activity context is unavailable." }

    private fun authorized(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Only MODE_ALLOWED counts as granted; every other mode returned by checkOpNoThrow reads
        // as not authorized.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }

    override fun definition() = ModuleDefinition {
        Name("EvreVoActivityMonitor")

        AsyncFunction("status") {
            val context = context()
            val allowed = authorized(context)
            mapOf(
                "available" to true,
                "authorized" to allowed,
                "reason" to if (allowed) {
                    "Android Usage Access is enabled. Activity is an OS estimate, not physical inactivity."
                } else {
                    "Allow EvreVo in Android Usage Access to read app-use estimates. You can revoke this at any time."
                },
            )
        }

        AsyncFunction("openSettings") {
            val context = context()
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The package URI targets this app's own entry; if starting that intent throws, the
            // catch opens the general Usage Access list without data.
            intent.data = Uri.parse("package:${context.packageName}")
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        AsyncFunction("readWindow") { windowStart: Double, windowEnd: Double ->
            val context = context()
            if (!authorized(context)) {
                throw SecurityException("Usage Access is off or was revoked. No activity was collected.")
            }
            val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
            if (!userManager.isUserUnlocked) {
                throw IllegalStateException("Unlock this Android user before reading activity.")
            }
            // toLong truncates fractional milliseconds; the finiteness checks on the original
            // doubles reject NaN and infinities.
            val start = windowStart.toLong()
            val end = windowEnd.toLong()
            // The window must be non-empty, at most 25 hours (90,000,000 ms), and end no more than
            // one second past the current time; for example start 0 and end 90,000,001 is
            // rejected.
            if (!windowStart.isFinite() || !windowEnd.isFinite() || end <= start || end - start > 25L * 60L * 60L * 1000L || end > System.currentTimeMillis() + 1000L) {
                throw IllegalArgumentException("Invalid activity window.")
            }

            val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            // Starting 24 hours early, but not below zero, picks up resume and screen-on events
            // that began before the window.
            val events = usageStats.queryEvents(max(start - 24L * 60L * 60L * 1000L, 0L), end)
                ?: throw IllegalStateException("Android did not provide activity data.")
            // One Event instance is refilled by getNextEvent on every iteration.
            val event = UsageEvents.Event()
            var eventCount = 0
            var collecting = false
            // Whether a screen event has been seen since the last device startup.
            var screenStateKnown = false
            // Screen state knowledge as it stood when the window began.
            var historyKnown = false
            var screenOnAt: Long? = null
            var screenOnMs = 0L
            val openStarts = mutableMapOf<String, Long>()
            // The screen that last resumed in each app.
            val openClasses = mutableMapOf<String, String?>()
            val totals = mutableMapOf<String, Long>()

            // Clips a finished session to the window. An app opened at start-5000 and closed at
            // start+3000 adds 3000 ms. A session wholly outside the window yields a non-positive
            // span, which is dropped, but its open entry is still removed.
            fun close(packageName: String, eventTime: Long) {
                val opened = openStarts.remove(packageName) ?: return
                val bounded = minOf(eventTime, end) - max(opened, start)
                if (bounded > 0L) {
                    totals[packageName] = (totals[packageName] ?: 0L) + bounded
                }
            }

            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                eventCount += 1
                // Caps the replay at 250,000 events to bound memory and time.
                if (eventCount > 250_000) {
                    throw IllegalStateException("Android activity history is too large. Try a shorter day.")
                }

                val timestamp = event.timeStamp
                val packageName = event.packageName.orEmpty()
                // The first event at or after start records whether the screen state was known on
                // entering the window.
                if (timestamp >= start && !collecting) {
                    collecting = true
                    historyKnown = screenStateKnown
                }

                when (event.eventType) {
                    UsageEvents.Event.MOVE_TO_FOREGROUND,
                    UsageEvents.Event.ACTIVITY_RESUMED,
                    -> {
                        // An existing start is kept, so a second resume in an already open app
                        // does not restart its session; blank package names are never opened.
                        if (packageName.isNotBlank() && !openStarts.containsKey(packageName)) {
                            openStarts[packageName] = timestamp
                        }
                        openClasses[packageName] = event.className
                    }
                    UsageEvents.Event.MOVE_TO_BACKGROUND,
                    UsageEvents.Event.ACTIVITY_PAUSED,
                    -> close(packageName, timestamp)
                    // An earlier screen of the same app stops after the next one resumed, which
                    // leaves the app open.
                    UsageEvents.Event.ACTIVITY_STOPPED ->
                        if (openClasses[packageName] == event.className) close(packageName, timestamp)
                    UsageEvents.Event.SCREEN_INTERACTIVE -> {
                        // Repeated interactive events keep the earliest on time.
                        if (screenOnAt == null) screenOnAt = timestamp
                        screenStateKnown = true
                    }
                    UsageEvents.Event.SCREEN_NON_INTERACTIVE,
                    UsageEvents.Event.DEVICE_SHUTDOWN,
                    -> {
                        screenOnAt?.let {
                            screenOnMs += maxOf(minOf(timestamp, end) - max(it, start), 0L)
                        }
                        screenOnAt = null
                        screenStateKnown = true
                        // Screen off or shutdown ends every open app session at that timestamp.
                        openStarts.keys.toList().forEach { close(it, timestamp) }
                    }
                    UsageEvents.Event.DEVICE_STARTUP -> {
                        // Sessions from before a startup never got their close events, so they are
                        // discarded rather than counted. A startup inside the window makes the
                        // screen history unknown.
                        openStarts.clear()
                        screenOnAt = null
                        screenStateKnown = false
                        if (timestamp >= start) historyKnown = false
                    }
                }
            }

            if (eventCount == 0) {
                throw IllegalStateException("No Android events are available for this window. Missing history is not zero activity.")
            }
            // Apps and the screen still on when events run out are counted up to end.
            openStarts.keys.toList().forEach { close(it, end) }
            screenOnAt?.let { screenOnMs += maxOf(end - max(it, start), 0L) }
            // When no event reached the window, the final screen knowledge from the history
            // applies.
            if (!collecting) historyKnown = screenStateKnown

            val apps = totals.entries
                .sortedByDescending { it.value }
                .take(500)
                .map { (packageName, milliseconds) ->
                    val label = try {
                        // Lookup fails for uninstalled or hidden packages, in which case the
                        // package name serves as the label.
                        val info = context.packageManager.getApplicationInfo(packageName, 0)
                        context.packageManager.getApplicationLabel(info).toString()
                    } catch (e: Exception) {
                        packageName
                    }
                    mapOf(
                        "packageName" to packageName,
                        "label" to label,
                        "seconds" to minOf(milliseconds, end - start) / 1000.0,
                    )
                }

            mapOf(
                "windowStart" to windowStart,
                "windowEnd" to windowEnd,
                "screenOnSeconds" to if (historyKnown) (screenOnMs.coerceIn(0L, end - start)) / 1000.0 else null,
                "apps" to apps,
            )
        }
    }
}
