/*
 * Gives the reflective KType of String, evaluated by typeOf on every read.
 */
package com.evrevo.backupstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal val chunkUriArgType: KType get() = typeOf<String>()
