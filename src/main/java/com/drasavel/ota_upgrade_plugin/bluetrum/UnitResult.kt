package com.drasavel.ota_upgrade_plugin.bluetrum

/**
 * Connection and write results travel as Any: Kotlin code passes a boxed Result, Java code passes
 * kotlin.Unit for a success because it cannot box a Result. Both become a Result<Unit> here.
 */
internal fun unitResult(value: Any?): Result<Unit> =
    (value as? Result<*>)?.exceptionOrNull()?.let { Result.failure(it) } ?: Result.success(Unit)
