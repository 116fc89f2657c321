/*
 * Returns the KType for Int, computed with typeOf whenever the property is read.
 */
package com.evrevo.backupstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal val storageScoreElementType1: KType get() = typeOf<Int>()
