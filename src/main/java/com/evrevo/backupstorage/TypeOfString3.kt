/*
 * Returns the KType for String, computed with typeOf whenever the property is read.
 */
package com.evrevo.backupstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal val readUriArgType: KType get() = typeOf<String>()
