// Stand-in for Sentry's ANR profiling classes and the R8-made static b().
package io.sentry.android.core.anr

class AnrProfileManager

class AnrProfilingIntegration {
    companion object {
        fun b(integration: AnrProfilingIntegration, manager: AnrProfileManager) {}
    }
}
