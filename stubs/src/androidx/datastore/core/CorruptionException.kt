// Stand-in for androidx.datastore.core.CorruptionException.
package androidx.datastore.core

import java.io.IOException

/**
 * Takes only a message, unlike the DataStore class, which also accepts a cause.
 */
class CorruptionException(message: String?) : IOException(message)
