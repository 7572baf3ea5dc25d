// Stand-in for a bundled component registry: container, factory and qualified key.
package components

class QualifiedKey<T>(val type: Class<T>) {
    companion object {
        fun <T> of(type: Class<T>): QualifiedKey<T> = QualifiedKey(type)
    }
}

open class InstanceContainer {
    open fun <T> setOf(key: QualifiedKey<T>): Set<T> = emptySet()
}

interface InstanceFactory {
    fun create(p1: InstanceContainer): Any?
}
