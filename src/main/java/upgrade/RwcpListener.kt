package upgrade

import android.os.Handler
import java.util.ArrayDeque

/** What the upgrader and its VMU state need from the service that runs them. */
interface RwcpListener {
    /** The thread GAIA packets are handled on; delayed upgrade steps are posted there. */
    val worker: Handler

    /** The GAIA link is up: connected and its notifications on. */
    val connected: Boolean

    /** Confirmations are answered without asking when true. */
    val autoConfirm: Boolean

    /** Progress values of data segments handed to RWCP, consumed as they are acknowledged. */
    val progressQueue: ArrayDeque<Double>

    fun sendGaiaCommand(data: ByteArray, viaRwcp: Boolean): Boolean

    fun broadcastEvent(type: String, values: Map<String, Any?>)

    fun logMessage(message: String)

    fun sendFinished(success: Boolean)

    /**
     * The upgrade is being aborted: with awaitingDevice the device was asked and its answer ends
     * the session, otherwise there is nothing to wait for.
     */
    fun onAbortStarted(awaitingDevice: Boolean)
}
