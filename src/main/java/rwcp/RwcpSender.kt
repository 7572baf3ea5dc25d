package rwcp

import android.os.Handler
import java.util.LinkedList

/**
 * Client side of RWCP on the GAIA data endpoint. state: 0 idle, 1 SYN sent, 2 established,
 * 3 closing (RST sent). Data waits in pendingSegments until a credit lets it out; sent segments
 * stay in unacknowledged until the server acknowledges them, and a timeout sends them again.
 * DispatchRunnable kind 1 reacts to the server's segments and calls into this class.
 */
class RwcpSender(val listener: RwcpSenderListener) {
    companion object {
        const val MAX_WINDOW = 32
        const val INITIAL_WINDOW = 15
        const val DATA_TIMEOUT_MS = 100L
        const val MAX_TIMEOUT_MS = 2000L
        const val SYN_TIMEOUT_MS = 1000L
    }

    val handler: Handler = listener.worker
    var state = 0
    /** GAIA frames waiting to go out, one per DATA segment. */
    val pendingSegments = LinkedList<ByteArray>()
    /** Sent and not yet acknowledged, oldest first; state and sequences change under its lock. */
    val unacknowledged = LinkedList<RwcpSegment>()
    var window = INITIAL_WINDOW
    var credits = INITIAL_WINDOW
    /** Data segments acknowledged since the window last grew. */
    var ackCount = 0
    var nextSequence = 0
    /** Sequence of the last acknowledged segment, -1 in a new session. */
    var lastSequence = -1
    var delayMs = DATA_TIMEOUT_MS
    var timeoutPosted = false
    val timeoutTask = Runnable { onTimeout() }

    /** Opens a session with SYN; false when the SYN cannot go out or a session is running. */
    fun startSession(): Boolean {
        if (state != 0) return false
        state = 1
        return sendControl(1, SYN_TIMEOUT_MS)
    }

    /** Gives up a session that could not start; its queued data goes with it. */
    fun terminateSession(notify: Boolean) {
        reset(true)
        if (notify) listener.onRwcpFailed()
    }

    /** Sends queued data while the window has credits; a segment that cannot go out fails the session. */
    fun sendData() {
        synchronized(unacknowledged) {
            while (state == 2 && credits > 0 && pendingSegments.isNotEmpty()) {
                val segment = RwcpSegment(0, nextSequence, pendingSegments.peekFirst())
                if (!sendSegment(segment, delayMs)) {
                    reset(true)
                    listener.onRwcpFailed()
                    return
                }
                pendingSegments.removeFirst()
                unacknowledged.add(segment)
                nextSequence = (nextSequence + 1) % 64
                credits--
            }
        }
    }

    /** Ends the session with RST once everything is acknowledged; RST_ACK completes it (state 3). */
    fun close() {
        state = 3
        if (!sendControl(2, delayMs)) reset(false)
    }

    /**
     * Removes the outstanding segments of the given opcode up to and including sequence and
     * returns how many went, or -1 when no such segment is outstanding. Each one frees a credit,
     * and a window's worth of acknowledged data widens the window by one, up to MAX_WINDOW.
     */
    fun acknowledge(type: Int, sequence: Int): Int {
        synchronized(unacknowledged) {
            val index = unacknowledged.indexOfFirst { it.opCode == type && it.sequence == sequence }
            if (index < 0) return -1
            val count = index + 1
            repeat(count) { unacknowledged.removeFirst() }
            lastSequence = sequence
            delayMs = DATA_TIMEOUT_MS
            credits = minOf(window, credits + count)
            if (type == 0) {
                ackCount += count
                if (ackCount >= window && window < MAX_WINDOW) {
                    window++
                    credits++
                    ackCount = 0
                }
            }
            return count
        }
    }

    /** Sends every outstanding segment again, oldest first; the timeout restarts with them. */
    fun resendUnacknowledged() {
        synchronized(unacknowledged) {
            // A segment that cannot go out means the link is down; reconnecting resets the session.
            for (segment in unacknowledged) if (!sendSegment(segment, delayMs)) return
        }
    }

    /** Writes a segment and (re)arms the single timeout. */
    fun sendSegment(segment: RwcpSegment, timeoutMs: Long): Boolean {
        if (!listener.writeSegment(segment.toBytes())) return false
        if (timeoutPosted) handler.removeCallbacks(timeoutTask)
        timeoutPosted = true
        handler.postDelayed(timeoutTask, timeoutMs)
        return true
    }

    fun cancelTimeout() {
        if (!timeoutPosted) return
        handler.removeCallbacks(timeoutTask)
        timeoutPosted = false
    }

    /** Back to idle with a fresh window; clearPending also drops the data not yet sent. */
    fun reset(clearPending: Boolean) {
        synchronized(unacknowledged) {
            cancelTimeout()
            state = 0
            unacknowledged.clear()
            nextSequence = 0
            lastSequence = -1
            window = INITIAL_WINDOW
            credits = INITIAL_WINDOW
            ackCount = 0
            delayMs = DATA_TIMEOUT_MS
            if (clearPending) pendingSegments.clear()
        }
    }

    /** SYN or RST: sent, kept for acknowledgement, and counted against the window. */
    private fun sendControl(opCode: Int, timeoutMs: Long): Boolean {
        synchronized(unacknowledged) {
            val segment = RwcpSegment(opCode, nextSequence)
            if (!sendSegment(segment, timeoutMs)) return false
            unacknowledged.add(segment)
            nextSequence = (nextSequence + 1) % 64
            credits--
            return true
        }
    }

    /** No acknowledgement in time: back off (doubling up to MAX_TIMEOUT_MS) and send again. */
    private fun onTimeout() {
        timeoutPosted = false
        if (state == 0 || unacknowledged.isEmpty()) return
        delayMs = minOf(delayMs * 2, MAX_TIMEOUT_MS)
        resendUnacknowledged()
    }
}
