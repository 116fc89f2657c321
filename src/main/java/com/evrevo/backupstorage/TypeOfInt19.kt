/*
 * Exposes Int's KType through a getter, so typeOf runs on each access.
 */
package com.evrevo.backupstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal val storageScoreElementType0: KType get() = typeOf<Int>()
