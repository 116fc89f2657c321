/*
 * Gives the reflective KType of Int, evaluated by typeOf on every read.
 */
package com.evrevo.backupstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal val bytesInfoResultType1: KType get() = typeOf<Int>()
