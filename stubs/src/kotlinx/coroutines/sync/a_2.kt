// Stand-in for kotlinx.coroutines.sync's R8-named mutex a_2; f(owner) is unlock.
package kotlinx.coroutines.sync

class a_2 {
    fun f(owner: Any?) {}
}
