package ota.example

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** The session reported [success] once, [error] as its only error code, and its service stopped. */
fun Host.assertEnded(success: Boolean?, error: String? = null) {
    assertEquals(listOfNotNull(success), events("finished").map { it["success"] })
    assertEquals(listOfNotNull(error), events("error").map { it["code"] })
    assertTrue(services.isEmpty())
}
