package com.evrevo.speech

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent

/**
 * A context that restricts bindService calls to the given engine package only.
 * Binds to any other package are refused.
 */
class EngineOnlyContext(
    base: Context,
    private val engine: String
) : ContextWrapper(base) {

    override fun bindService(service: Intent, connection: android.content.ServiceConnection, flags: Int): Boolean {
        // The component's package takes precedence over setPackage; an intent with neither gives
        // null and is refused.
        val targetPackage = service.component?.packageName ?: service.getPackage()
        // Mismatches return false without ever calling super.
        return targetPackage == engine && super.bindService(service, connection, flags)
    }
}
