// Stand-in for Apache Tika's ExternalEmbedder and the R8-made static a().
package org.apache.tika.embedder

import java.io.InputStream
import java.io.OutputStream

class ExternalEmbedder {
    companion object {
        fun a(input: InputStream, output: OutputStream) {}
    }
}
