// Stand-in for Firebase platform-info: library version entries, their registry and the user agent.
package platforminfo

class LibraryVersionEntry

class LibraryVersionRegistry(val kind: Int) {
    companion object {
        var instance: LibraryVersionRegistry? = null
    }
}

class UserAgentProvider(val versions: Set<*>, val registry: LibraryVersionRegistry?)
