/*
 * Exposes String's KType through a getter, so typeOf runs on each access.
 */
package com.evrevo.backupstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal val bytesInfoResultType0: KType get() = typeOf<String>()
