// Stand-in for kotlinx.serialization's generated descriptor: holds its name, element names and descriptors.
package serialization

class GeneratedDescriptor(
    val serialName: String,
    val elementNames: Array<String>,
    val elements: Array<GeneratedDescriptor>,
) {
    fun name(): String = serialName

    fun elementDescriptor(index: Int): GeneratedDescriptor = elements[index]
}
