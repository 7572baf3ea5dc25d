/*
 * Runs one of many unrelated single-argument behaviours, chosen by the integer variant fixed at
 * construction. Variant 0 prunes date-stamped string sets in a preferences store and records how
 * many survive. Variants 1 to 3 test for null or turn a corruption exception into a fallback
 * value. Variants 4 to 27 hand a Result to a web view proxy callback, and any other variant
 * filters a context element. Each branch casts its argument, so passing the wrong type throws
 * ClassCastException.
 */
package dispatch

import android.os.Process
import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import com.google.firebase.datastorage.a_2
import context.ContextElement
import io.flutter.plugins.webviewflutter.DownloadListenerProxyApi
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import io.flutter.plugins.webviewflutter.WebViewProxyApi
import java.util.Collections
import java.util.HashSet
import kotlinx.coroutines.r_2

/**
 * Shared single-argument function; [bytecodeVariant] selects which behaviour runs.
 */
class DispatchFunction(
  val bytecodeVariant: Int,
) : (Any?) -> Any? {

  /**
   * The source argument is discarded; only the variant is kept, so two instances with the same
   * variant behave identically.
   */
  constructor(source: Any?, bytecodeVariant: Int) : this(bytecodeVariant)

  override fun invoke(p1: Any?): Any? {
    when (bytecodeVariant) {
      0 -> {
        // Trims every stamp set to today's stamp, drops stale sets and stores how many remain.
        val prefs = p1 as MutablePreferences
        // Holds the number of sets that still contain today's stamp, or is removed when none do.
        val key = PreferenceKeys.countKey
        var validCount = 0L
        for ((keyUntyped, value) in prefs.a().entries) {
          // Only set-valued entries are examined; other preferences are left untouched.
          if (value !is Set<*>) continue

          @Suppress("UNCHECKED_CAST")
          val typedKey = keyUntyped as Preferences.Key<Set<String>>
          @Suppress("UNCHECKED_CAST")
          val timestamps = value as Set<String>
          val nowStamp = PreferenceKeys.dateStamp(System.currentTimeMillis())
          // Example: {"old", today} is replaced by {today} and counted; {"old"} alone is removed
          // and not counted.
          if (nowStamp in timestamps) {
            val updated = HashSet<String>(1)
            val oldSet = setOf(nowStamp)
            updated.addAll(oldSet)
            // Stores an unmodifiable one-element set, so every surviving set ends up holding
            // exactly today's stamp.
            prefs.e(typedKey, Collections.unmodifiableSet(updated))
            validCount++
          } else {
            prefs.d(typedKey)
          }
        }
        // Removes the count key rather than storing 0. With three sets where two contain today,
        // the count stored is 2.
        if (validCount == 0L) {
          prefs.d(key)
        } else {
          prefs.e(key, validCount)
        }
      }

      1 -> {
        // Returns a Boolean: true only for a null argument.
        return p1 == null
      }

      2 -> {
        p1 as CorruptionException
        a_2::class.simpleName
        Process.myPid()
        // Ignores the exception's details and replaces the data with a new
        // MutablePreferences(true).
        return MutablePreferences(true)
      }

      3 -> {
        p1 as CorruptionException
        // Every corruption maps to the same fixed value, whatever the exception says.
        return com.google.firebase.sessions.settings.g_2.b
      }

      // Variants 4 to 27 share one pattern: cast to Result and forward it to a proxy callback,
      // returning whatever that callback returns.
      4 -> {
        return DownloadListenerProxyApi.DownloadListenerImpl.a(p1 as Result<*>)
      }

      5 -> {
        return JavaScriptChannel.b(p1 as Result<*>)
      }

      6 -> {
        return WebChromeClientProxyApi.WebChromeClientImpl.g(p1 as Result<*>)
      }

      7 -> {
        return WebChromeClientProxyApi.WebChromeClientImpl.b(p1 as Result<*>)
      }

      8 -> {
        return WebChromeClientProxyApi.WebChromeClientImpl.d(p1 as Result<*>)
      }

      9 -> {
        return WebChromeClientProxyApi.WebChromeClientImpl.h(p1 as Result<*>)
      }

      10 -> {
        return WebChromeClientProxyApi.WebChromeClientImpl.a(p1 as Result<*>)
      }

      11 -> {
        return WebChromeClientProxyApi.WebChromeClientImpl.e(p1 as Result<*>)
      }

      12 -> {
        return WebChromeClientProxyApi.WebChromeClientImpl.f(p1 as Result<*>)
      }

      13 -> {
        return WebViewClientProxyApi.WebViewClientImpl.q(p1 as Result<*>)
      }

      14 -> {
        return WebViewClientProxyApi.WebViewClientImpl.c(p1 as Result<*>)
      }

      15 -> {
        return WebViewClientProxyApi.WebViewClientImpl.a(p1 as Result<*>)
      }

      16 -> {
        return WebViewClientProxyApi.WebViewClientImpl.y(p1 as Result<*>)
      }

      17 -> {
        return WebViewClientProxyApi.WebViewClientImpl.r(p1 as Result<*>)
      }

      18 -> {
        return WebViewClientProxyApi.WebViewClientImpl.o(p1 as Result<*>)
      }

      19 -> {
        return WebViewClientProxyApi.WebViewClientImpl.t(p1 as Result<*>)
      }

      20 -> {
        return WebViewClientProxyApi.WebViewClientImpl.x(p1 as Result<*>)
      }

      21 -> {
        return WebViewClientProxyApi.WebViewClientImpl.g(p1 as Result<*>)
      }

      22 -> {
        return WebViewClientProxyApi.WebViewClientImpl.d(p1 as Result<*>)
      }

      23 -> {
        return WebViewClientProxyApi.WebViewClientImpl.B(p1 as Result<*>)
      }

      24 -> {
        return WebViewClientProxyApi.WebViewClientImpl.w(p1 as Result<*>)
      }

      25 -> {
        return WebViewClientProxyApi.WebViewClientImpl.p(p1 as Result<*>)
      }

      26 -> {
        return WebViewClientProxyApi.WebViewClientImpl.A(p1 as Result<*>)
      }

      27 -> {
        return WebViewProxyApi.WebViewPlatformView.a(p1 as Result<*>)
      }

      else -> {
        // A null argument, or an element that is not an r_2, yields null.
        val element = p1 as ContextElement?
        return if (element is r_2) element else null
      }
    }
    // Only variant 0 reaches this point, so it always returns null after editing the preferences.
    return null
  }
}
