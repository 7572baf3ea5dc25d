// Stand-in for a bundled JSON library's settings base class.
package json

import config.JsonOptions

open class JsonSettings {
    @JvmField var options: JsonOptions? = null
}
