/*
 * Exposes the reflective KType of String through a getter, with no stored field.
 */
package com.evrevo.backupstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal val storageScoreElementType: KType get() = typeOf<String>()
