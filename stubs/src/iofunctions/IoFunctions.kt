// Stand-in for a bundled IO library's functional interfaces.
package iofunctions

import paths.PathEntry

interface IoConsumer {
    fun accept(p1: Any?)
}

interface IoFunction {
    fun apply(p1: Any?): Any?
}

interface IoResolver {
    fun resolve(p1: PathEntry?): Any?
}
