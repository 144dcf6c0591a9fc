/*
 * Holds one method read from a class file and renders it as a member line of a keep rule.
 */
package li.songe.remap

import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

internal data class CallbackMethod(val name: String, val descriptor: String, val access: Int) {
    val key get() = name + descriptor
    /**
     * False for names starting with '<' and for private or static methods.
     */
    val virtual get() = !name.startsWith("<") && (access and (Opcodes.ACC_PRIVATE or Opcodes.ACC_STATIC)) == 0

    fun rule() = buildString {
        append(Type.getReturnType(descriptor).className).append(' ').append(name).append('(')
        Type.getArgumentTypes(descriptor).joinTo(this, ", ") { it.className }
        append(");")
    }
}
