// Stand-in for Apache Tika's ExternalParser and the R8-made static c().
package org.apache.tika.parser.external

import java.io.InputStream
import org.apache.tika.metadata.Metadata

class ExternalParser {
    companion object {
        fun c(parser: ExternalParser, input: InputStream, metadata: Metadata) {}
    }
}
