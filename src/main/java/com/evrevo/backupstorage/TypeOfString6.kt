/*
 * Gives String's KType via typeOf, evaluated afresh each time it is read.
 */
package com.evrevo.backupstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal val subPathArgType: KType get() = typeOf<String>()
