package logging

import android.util.Log
import org.slf4j.helpers.g_2

/** Logcat output for what the GAIA side drops or cannot use. */
object StatusLogger {
    private const val TAG = "OtaUpgrade"

    @JvmStatic
    fun logOpCode(opCode: Int) {
        Log.w(TAG, "VMU packet ${g_2.r(opCode)} received outside an upgrade")
    }

    @JvmStatic
    fun log(message: String) {
        Log.w(TAG, message)
    }
}
