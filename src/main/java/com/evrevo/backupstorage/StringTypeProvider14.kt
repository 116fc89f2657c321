package com.evrevo.backupstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Lambda producing the KType of non-null String each time it is invoked.
 */
private val stringTypeProvider14: () -> KType = {
  typeOf<String>()
}
