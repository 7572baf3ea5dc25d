// Stand-in for androidx.activity (R8 names): n_2 is the ComponentActivity, w_2 the back dispatcher.
package androidx.activity

class w_2

open class n_2 {
    companion object {
        fun `_access$addObserverForBackInvoker`(activity: n_2, dispatcher: w_2) {}
    }
}
