/*
 * Provides String's reflective KType, recomputed by the getter on every access.
 */
package com.evrevo.backupstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal val storageTaskResultType: KType get() = typeOf<String>()
