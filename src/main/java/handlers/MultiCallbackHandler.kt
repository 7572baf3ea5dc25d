/*
 * Implements many callback interfaces on a single object, and several methods use the variant to
 * pick their branch. apply reads transport contexts with pending events from SQLite, checks
 * whether a cursor has rows, or encodes a session event to bytes. create builds components from an
 * instance container, including a user-agent provider backed by a lazily created, process-wide
 * version registry. Some methods ignore the variant entirely: they either do nothing or delegate
 * to one fixed helper. A variant with no explicit branch falls into each method's default branch.
 */
package handlers

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.view.View
import androidx.work.impl.model.WorkSpec
import androidx.arch.core.util.Function
import androidx.work.impl.utils.PreferenceUtils
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import com.google.firebase.sessions.FirebaseSessionsRegistrar
import com.google.firebase.sessions.L
import com.google.firebase.sessions.M
import com.drasavel.home.FlavorChannel
import components.InstanceContainer
import components.InstanceFactory
import components.QualifiedKey
import eventstore.DatabaseFunction
import inject.DeferredCallback
import inject.ProviderHandle
import insets.InsetsCompat
import insets.InsetsListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.ViewProxyApi
import io.flutter.util.ViewUtils
import io.sentry.Hint
import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.flutter.SentryFlutterPlugin
import io.sentry.util.HintUtils
import io.sentry.util.TracingUtils
import iofunctions.IoConsumer
import iofunctions.IoFunction
import iofunctions.IoResolver
import java.io.IOException
import java.util.ArrayList
import paths.PathEntry
import paths.VisitResults
import platforminfo.LibraryVersionEntry
import platforminfo.LibraryVersionRegistry
import platforminfo.UserAgentProvider
import priority.PriorityCodes
import transport.FailureListener
import transport.PayloadTransformer

/**
 * Callback shared by several framework interfaces; [bytecodeVariant] selects the behaviour.
 */
class MultiCallbackHandler(val bytecodeVariant: Int) : PayloadTransformer, InstanceFactory, DatabaseFunction, IoFunction, MethodChannel.MethodCallHandler, IoResolver, Function<Any?, Any?>, IoConsumer, FailureListener, ViewUtils.ViewVisitor, DeferredCallback, InsetsListener, ScopeCallback, SentryOptions.BeforeSendCallback, HintUtils.SentryHintFallback, HintUtils.SentryConsumer {

  /**
   * The sessions argument is ignored and the variant is fixed at 14, which selects the default
   * branch of apply, create, both accept variants that take a variant and run(scope).
   */
  constructor(sessions: com.google.firebase.sessions.k_2) : this(14)

  /**
   * Intentionally empty; the provider is not used.
   */
  public override fun handle(provider: ProviderHandle?) {
  }

  public override fun accept(p1: Any?, p2: Class<*>) {
    // Delegates for every variant.
    HintUtils.c(p1, p2)
  }

  public override fun accept(p1: Any?) {
    when (bytecodeVariant) {
      7 -> {
        p1 as PathEntry
        // Variant 7 always throws. The message formats Int.MAX_VALUE with digit grouping, as in
        // "2,147,483,647".
        throw IllegalArgumentException(String.format("Cannot read more than %,d into a byte array", Int.MAX_VALUE))
      }
      10 -> {
        // Rethrows the argument itself; a non-IOException argument fails with ClassCastException
        // instead.
        throw p1 as IOException
      }
      else -> {
        HintUtils.d(p1)
      }
    }
  }

  public override fun apply(p1: Any?): Any? {
    when (bytecodeVariant) {
      5 -> {
        // Loads every transport context that still has stored events.
        val db = p1 as SQLiteDatabase
        // The join keeps only contexts that have events, and distinct lists a context with many
        // events once.
        val query =
            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id"
        // An empty argument array, because the query has no placeholders.
        val cursor = db.rawQuery(query, arrayOf())
        val contexts = ArrayList<Any?>()
        try {
          while (cursor.moveToNext()) {
            val builder = TransportContexts.builder()
            builder.setBackendName(cursor.getString(1))
            val i2 = cursor.getInt(2)
            // The stored integer is mapped back to a priority through PriorityCodes.fromValue.
            builder.priority = PriorityCodes.fromValue(i2)
            val s = cursor.getString(3)
            // The extras column holds Base64 text; a null column gives null extras rather than an
            // empty array.
            builder.extras = if (s == null) null else Base64.decode(s, Base64.DEFAULT)
            val context = builder.build()
            contexts.add(context)
          }
          return contexts
        } finally {
          // Closing in finally releases the cursor on a normal return and when building a context
          // throws.
          cursor.close()
        }
      }
      6 -> {
        // True when the cursor has at least one row.
        return (p1 as Cursor).getCount() > 0
      }
      11 -> {
        return WorkSpec.a(p1 as List<*>)
      }
      12 -> {
        return PreferenceUtils.a(p1 as Long)
      }
      else -> {
        // Default branch: encodes the event to a string via M.b.l, then to UTF-8 bytes.
        val event = p1 as L
        val encoded = M.b.l(event)
        return encoded.toByteArray()
      }
    }
  }

  public override fun create(p1: InstanceContainer): Any? {
    when (bytecodeVariant) {
      3 -> {
        return FirebaseInstallationsRegistrar.a(p1)
      }
      4 -> {
        // Collects every LibraryVersionEntry registered in the container.
        val versions = p1.setOf(QualifiedKey.of(LibraryVersionEntry::class.java))
        var registry = LibraryVersionRegistry.instance
        if (registry == null) {
          // The second read inside the lock keeps two threads that both saw null from creating
          // separate registries.
          synchronized(LibraryVersionRegistry::class.java) {
            registry = LibraryVersionRegistry.instance
            if (registry == null) {
              registry = LibraryVersionRegistry(0)
              LibraryVersionRegistry.instance = registry
            }
          }
        }
        return UserAgentProvider(versions, registry)
      }
      15 -> {
        return FirebaseSessionsRegistrar.b(p1)
      }
      else -> {
        return FirebaseSessionsRegistrar.a(p1)
      }
    }
  }

  public override fun resolve(p1: PathEntry?): Any? {
    // Returns the same result for every entry, including null.
    return VisitResults.DEFAULT
  }

  public override fun onApplyInsets(p1: View?, p2: InsetsCompat?): InsetsCompat? {
    return ViewProxyApi.c(p1, p2)
  }

  /**
   * Failures are ignored.
   */
  public override fun onFailure(p1: Exception?) {
  }

  public override fun execute(p1: SentryEvent, p2: Hint): SentryEvent? {
    return SentryFlutterPlugin.Companion.c(p1, p2)
  }

  public override fun onMethodCall(p1: MethodCall, p2: MethodChannel.Result) {
    FlavorChannel.Companion.handleMethodCall(p1, p2)
  }

  public override fun run(scope: IScope?) {
    when (bytecodeVariant) {
      25 -> {
        SessionCaptureStrategy.d(scope)
      }
      else -> {
        // Every variant other than 25 goes to TracingUtils.
        TracingUtils.f(scope)
      }
    }
  }

  public override fun run(p1: View?): Boolean {
    // A null view throws NullPointerException.
    return p1!!.hasFocus()
  }
}
