/*
 * Returns String's KType from typeOf on each read rather than caching it.
 */
package com.evrevo.backupstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal val stringArgType: KType get() = typeOf<String>()
