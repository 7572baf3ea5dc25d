// Stand-in for Apache Tika's org.apache.tika.metadata.Metadata.
package org.apache.tika.metadata

class Metadata
