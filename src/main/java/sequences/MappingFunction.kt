/*
 * A one-argument function whose tag decides how its stored payload and the argument combine:
 * building an F_2, setting up a preferences migration for a context, labelling a descriptor
 * element, calling f(null) on a mutex, calling a stored supplier, or describing a value.
 */
package sequences

import android.content.Context
import androidx.datastore.preferences.j_2
import com.google.firebase.sessions.F_2
import com.google.firebase.sessions.G_2
import locking.LockWaiter
import serialization.GeneratedDescriptor

class MappingFunction(
  val payload: Any?,
  val tag: Int,
) : (Any?) -> Any? {

  /**
   * The waiter is not stored; only the mutex is kept, under tag 1.
   */
  constructor(mutex: kotlinx.coroutines.sync.a_2, waiter: LockWaiter) : this(mutex, 1)

  override fun invoke(p1: Any?): Any? {
    return when (tag) {
      4 -> F_2(
        (payload as G_2).a.a(null),
        null,
        null,
      )
      3 -> {
        val androidContext = p1 as Context
        val sharedPreferencesName = (payload as com.google.firebase.datastorage.a_2).a
        val keysToMigrate = j_2.a
        com.google.android.play.core.appupdate.b_2.z(
          androidx.datastore.migrations.b_2(
            androidContext,
            sharedPreferencesName,
            j_2.b(keysToMigrate),
            j_2.a(),
          ),
        )
      }
      2 -> {
        val index = p1 as Int
        val descriptor = payload as GeneratedDescriptor
        "${descriptor.elementNames[index]}: ${descriptor.elementDescriptor(index).name()}"
      }
      1 -> {
        (payload as kotlinx.coroutines.sync.a_2).f(null)
        Unit
      }
      0 -> (payload as () -> Any?).invoke()
      else -> if (p1 === payload) "(this Collection)" else p1.toString()
    }
  }
}
