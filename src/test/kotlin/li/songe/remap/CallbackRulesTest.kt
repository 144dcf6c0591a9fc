/*
 * Checks on hand-built type maps which methods callbackConsumerRules keeps outright, which it
 * keeps only under -if, and which it does not keep at all, and which classes remapConsumerRules
 * leaves out of -dontwarn.
 */
package li.songe.remap

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.objectweb.asm.Opcodes.ACC_ABSTRACT
import org.objectweb.asm.Opcodes.ACC_PUBLIC

class CallbackRulesTest {
    /**
     * Splits each "name(descriptor)" at its first parenthesis and returns a pair, ready for mapOf.
     */
    private fun type(name: String, parents: List<String>, vararg methods: Pair<String, Int>) =
        name to CallbackType(name, parents, methods.map { (method, access) -> CallbackMethod(method.substringBefore('('), method.substring(method.indexOf('(')), access) })

    @Test
    fun `callbacks are the stub methods the SDK lacks, and every accessible method above a missing stub`() {
        val sdk = mapOf(type("sdk/I", emptyList(), "run()V" to ACC_PUBLIC), type("sdk/Shown", listOf("sdk/I"), "old()V" to ACC_PUBLIC))
        // pkg is package-private, so it binds only implementations in package s.
        val stubs = mapOf(
            type("s/Gone", listOf("sdk/I"), "gone()V" to ACC_PUBLIC, "pkg()V" to 0),
            type("sdk/Shown", listOf("sdk/I"), "old()V" to ACC_PUBLIC, "fresh()V" to ACC_PUBLIC),
        )
        val all = listOf("gone()V", "pkg()V", "run()V", "old()V", "fresh()V").map { it to ACC_PUBLIC }.toTypedArray()
        val program = mapOf(type("s/Same", listOf("s/Gone"), *all), type("app/Other", listOf("s/Gone"), *all), type("app/Shown", listOf("sdk/Shown"), *all))
        val expected = """
            -keepclassmembers class app.Other {
                void gone();
                void run();
            }
            -keepclassmembers class app.Shown {
                void fresh();
            }
            -keepclassmembers class s.Same {
                void gone();
                void pkg();
                void run();
            }
        """.trimIndent() + "\n"
        assertEquals(expected, callbackConsumerRules(program, stubs, sdk, emptyMap()))
    }

    @Test
    fun `the first declaration claims a method, an abstract one makes no rule, and no -if repeats an unconditional rule`() {
        val stubs = mapOf(type("s/L", emptyList(), "a()V" to ACC_PUBLIC, "b()V" to ACC_PUBLIC, "c()V" to ACC_PUBLIC))
        // Base is a dependency and declares a first, so each program class below it gets an -if
        // rule on Base for a; b is abstract there and gets none.
        val dependencies = mapOf(type("d/Base", listOf("s/L"), "a()V" to ACC_PUBLIC, "b()V" to (ACC_PUBLIC or ACC_ABSTRACT), "c()V" to ACC_PUBLIC))
        // Mid declares c itself and keeps it outright, so Leaf, which inherits c from Mid, gets no
        // -if for it.
        val program = mapOf(type("p/Mid", listOf("d/Base"), "c()V" to ACC_PUBLIC), type("p/Leaf", listOf("p/Mid")))
        val expected = """
            -keepclassmembers class p.Mid {
                void c();
            }
            -if class p.Leaf
            -keepclassmembers class d.Base {
                void a();
            }
            -if class p.Mid
            -keepclassmembers class d.Base {
                void a();
            }
        """.trimIndent() + "\n"
        // With an empty SDK, every method of s/L counts as missing.
        assertEquals(expected, callbackConsumerRules(program, stubs, emptyMap(), dependencies))
    }

    @Test
    fun `generated and descriptor classes get no -dontwarn`() {
        // a/R$id falls to the /R$ check, and module-info, which has no slash, falls to its whole
        // name.
        val stubs = setOf("a/R", "a/R\$id", "a/BuildConfig", "module-info", "a/package-info", "a/Missing")
        assertEquals("-dontwarn a.Missing\n", remapConsumerRules(stubs, emptySet()))
    }
}
