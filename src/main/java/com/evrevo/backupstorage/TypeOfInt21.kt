/*
 * Provides Int's reflective KType, recomputed by the getter on every access.
 */
package com.evrevo.backupstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal val bytesInfoResultType2: KType get() = typeOf<Int>()
