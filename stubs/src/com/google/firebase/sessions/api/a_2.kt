// Stand-in for Firebase sessions' R8-named a_2: holds the latch a that callers await.
package com.google.firebase.sessions.api

import java.util.concurrent.CountDownLatch

class a_2(@JvmField val a: CountDownLatch)
