package rwcp

import android.os.Handler

/** What an RwcpSender needs from its owner. */
interface RwcpSenderListener {
    /** The thread the sender's timeout runs on, the same one that handles the server's segments. */
    val worker: Handler

    /** Writes one segment to the data endpoint without response; false when it cannot go out. */
    fun writeSegment(bytes: ByteArray): Boolean

    /** The session failed and the data it held is lost. */
    fun onRwcpFailed()
}
