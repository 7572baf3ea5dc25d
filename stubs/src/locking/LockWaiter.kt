// Stand-in for kotlinx.coroutines' lock waiter.
package locking

class LockWaiter
