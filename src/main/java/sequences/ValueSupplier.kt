/*
 * The tag decides the result: the stored payload, a fresh random UUID string, or Unit after
 * awaiting the payload.
 */
package sequences

import com.google.firebase.sessions.Z_2
import java.util.UUID

class ValueSupplier<T>(val payload: Any?, val tag: Int) : () -> T {
  override fun invoke(): T = when (tag) {
    0 -> payload as T
    1 -> {
      (payload as Z_2).javaClass
      val id = UUID.randomUUID().toString()
      id as T
    }
    else -> {
      (payload as com.google.firebase.sessions.api.a_2).a.await()
      Unit as T
    }
  }
}
