/*
 * Checks that CallbackTypeIndex merges a class's multi-release entries into one type, and that the
 * parsed remap index renames a class and its parents through RemapRemapper.
 */
package li.songe.remap

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.Opcodes.ACC_PUBLIC

class CallbackTypeIndexTest {
    @Test
    fun `multi-release entries are read under their plain names and merged`(@TempDir dir: File) {
        val file = jar(File(dir, "mr.jar"), mapOf(
            "a/B.class" to classFile("a/B", "java/lang/Object", emptyList(), "x()V" to ACC_PUBLIC),
            "META-INF/versions/11/a/B.class" to classFile("a/B", "java/lang/Object", listOf("a/I"), "y()V" to ACC_PUBLIC),
        ))
        CallbackTypeIndex(null).use { index ->
            index.add(listOf(file))
            // The versioned entry adds no name of its own; Object, which both entries name,
            // appears once, and the versioned entry's additions follow the base ones.
            assertEquals(setOf("a/B"), index.names)
            val type = index.read("a/B")!!
            assertEquals(listOf("java/lang/Object", "a/I"), type.parents)
            assertEquals(listOf("x()V", "y()V"), type.methods.map { it.key })
        }
    }

    @Test
    fun `the index maps its classes, skips blank lines and leaves other names alone`() {
        val index = parseRemapIndex("s/A t/A\n\n  s/B\tt/B\n")
        assertEquals(mapOf("s/A" to "t/A", "s/B" to "t/B"), index)
        // s/B is renamed as the superclass, while x/C is absent from the index and keeps its name.
        val type = callbackType(classFile("s/A", "s/B", listOf("x/C")), RemapRemapper(index))
        assertEquals("t/A" to listOf("t/B", "x/C"), type.name to type.parents)
    }
}
