/*
 * Builds ProGuard-style keep rules so that methods implementing supertype contracts keep their
 * names. callbackType and callbackTypes read class headers and method signatures with ASM, and
 * callbackHierarchy gathers the SDK and dependency supertypes reachable from program and stub
 * types. callbackConsumerRules merges these maps. For each program type, contractsFrom collects
 * the method keys its supertypes impose, and rulesFrom walks upward from the type to record where
 * each is implemented. Rules are grouped by condition class and target class.
 */
package li.songe.remap

import java.io.File
import java.util.SortedMap
import kotlin.collections.ArrayDeque
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.ClassRemapper

internal fun callbackConsumerRules(
    programTypes: Map<String, CallbackType>,
    stubTypes: Map<String, CallbackType>,
    sdkTypes: Map<String, CallbackType>,
    dependencies: Map<String, CallbackType>,
): String {
    // Later maps win on duplicate names, so program types override stubs, dependencies and SDK
    // types. A winner that differs from the SDK's copy gets the union of both parent lists and
    // both method lists, deduplicated by key.
    val hierarchy = (sdkTypes + dependencies + stubTypes + programTypes).mapValues { (name, type) ->
        val bundled = sdkTypes[name]
        if (bundled == null || bundled == type) type else {
            type.copy(
                parents = (type.parents + bundled.parents).distinct(),
                methods = (type.methods + bundled.methods).distinctBy { it.key },
            )
        }
    }
    // Method keys the SDK declares for each stub type it also has; contractsFrom skips these,
    // leaving only stub methods the SDK lacks.
    val platform = sdkTypes.filterKeys { it in stubTypes }.mapValues { (_, type) -> type.methods.mapTo(mutableSetOf()) { it.key } }
    // An empty condition means unconditional; it sorts first, so all unconditional groups are
    // written before conditional ones.
    val rules = sortedMapOf<Pair<String, String>, MutableSet<String>>(compareBy({ it.first }, { it.second }))
    for (rootType in programTypes.values) {
        // Methods of supertypes that must keep their names in the implementing types.
        val contracts = mutableSetOf<String>()
        // Tracked per (name, hidden) pair, so a type reached both below a hidden stub and directly
        // is scanned both ways.
        val visited = mutableSetOf<Pair<String, Boolean>>()
        for (parent in rootType.parents) contractsFrom(stubTypes, sdkTypes, visited, hierarchy, programTypes, rootType, platform, contracts, parent, false)
        rulesFrom(hierarchy, contracts, mutableSetOf(), mutableSetOf(), programTypes, dependencies, sdkTypes, stubTypes, rootType, rules, rootType.name)
    }
    return rules.entries.joinToString("") { (key, values) ->
        val required = if (key.first.isEmpty()) values else values - rules["" to key.second].orEmpty()
        if (required.isEmpty()) "" else {
            buildString {
                if (key.first.isNotEmpty()) append("-if class ").append(key.first).append('\n')
                append("-keepclassmembers class ").append(key.second).append(" {\n")
                required.forEach { append("    ").append(it).append('\n') }
                append("}\n")
            }
        }
    }
}

/** Reads the class hierarchy and declared methods of a class file. */
internal fun callbackType(bytes: ByteArray, remapper: RemapRemapper?): CallbackType {
    var name = ""
    var parents = emptyList<String>()
    val methods = mutableListOf<CallbackMethod>()
    val base = object : ClassVisitor(Opcodes.ASM9) {
        override fun visit(version: Int, access: Int, className: String, signature: String?, superName: String?, interfaces: Array<out String>) {
            name = className
            parents = listOfNotNull(superName) + interfaces
        }

        override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
            methods += CallbackMethod(name, descriptor, access)
            return null
        }
    }
    // With a remapper, names are recorded as ClassRemapper rewrites them; code, debug info and
    // frames are skipped since only signatures are needed.
    ClassReader(bytes).accept(if (remapper == null) base else ClassRemapper(base, remapper), ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)
    return CallbackType(name, parents, methods)
}

/** Reads every class found in the given files. */
internal fun callbackTypes(files: Iterable<File>, remapper: RemapRemapper?) =
    CallbackTypeIndex(remapper).use { index ->
        index.add(files)
        index.names.associateWith { index.read(it)!! }
    }

/** Collects the SDK and dependency types among the supertypes of the program and stub types. */
internal fun callbackHierarchy(
    program: Map<String, CallbackType>,
    stubs: Map<String, CallbackType>,
    sdkIndex: CallbackTypeIndex,
    dependencyIndex: CallbackTypeIndex,
): Pair<Map<String, CallbackType>, Map<String, CallbackType>> {
    val sdk = mutableMapOf<String, CallbackType>()
    val dependencies = mutableMapOf<String, CallbackType>()
    val queue = ArrayDeque(program.keys + stubs.keys)
    val seen = mutableSetOf<String>()
    while (queue.isNotEmpty()) {
        val name = queue.removeFirst()
        if (!seen.add(name)) continue
        // Program and stub names are looked up too, so an SDK copy of such a class is merged in
        // callbackConsumerRules.
        sdkIndex.read(name)?.let { sdk[name] = it }
        dependencyIndex.read(name)?.let { dependencies[name] = it }
        listOfNotNull(program[name], stubs[name], sdk[name], dependencies[name]).forEach { queue += it.parents }
    }
    return sdk to dependencies
}

private fun contractsFrom(stubTypes: Map<String, CallbackType>, sdkTypes: Map<String, CallbackType>, visited: MutableSet<Pair<String, Boolean>>, hierarchy: Map<String, CallbackType>, programTypes: Map<String, CallbackType>, implementation: CallbackType, platform: Map<String, Set<String>>, contracts: MutableSet<String>, name: String, hiddenPath: Boolean) {
    // A stub type missing from the SDK hides everything above it.
    val hidden = hiddenPath || name in stubTypes && name !in sdkTypes
    if (!visited.add(name to hidden)) return
    val type = hierarchy[name] ?: return
    if (name !in programTypes) {
        // Package-private methods count only when the supertype shares the implementation's
        // package.
        val samePackage = type.name.substringBeforeLast('/') == implementation.name.substringBeforeLast('/')
        for (method in type.methods) {
            val accessible = (method.access and (Opcodes.ACC_PUBLIC or Opcodes.ACC_PROTECTED)) != 0 || samePackage
            if (method.virtual && accessible) {
                // Outside a hidden path, only stub types contribute, and only the methods their
                // SDK version lacks.
                if (!hidden) {
                    if (name !in stubTypes) continue
                    if (method.key in platform[name].orEmpty()) continue
                }
                contracts += method.key
            }
        }
    }
    type.parents.forEach { contractsFrom(stubTypes, sdkTypes, visited, hierarchy, programTypes, implementation, platform, contracts, it, hidden) }
}

private fun rulesFrom(hierarchy: Map<String, CallbackType>, contracts: Set<String>, seen: MutableSet<String>, resolved: MutableSet<String>, programTypes: Map<String, CallbackType>, dependencies: Map<String, CallbackType>, sdkTypes: Map<String, CallbackType>, stubTypes: Map<String, CallbackType>, condition: CallbackType, rules: SortedMap<Pair<String, String>, MutableSet<String>>, name: String) {
    if (!seen.add(name)) return
    val type = hierarchy[name] ?: return
    // resolved.add runs before the abstract and location checks, so the first declaration met in
    // this depth-first walk claims the key even if it is abstract or sits in an SDK or stub type,
    // and later ones yield no rule. Only concrete methods in program types or dependency-only
    // types are kept.
    type.methods.filter { it.virtual && it.key in contracts && resolved.add(it.key) && (it.access and Opcodes.ACC_ABSTRACT) == 0 && (name in programTypes || name in dependencies && name !in sdkTypes && name !in stubTypes) }.forEach {
        // A declaration in the root itself is kept unconditionally, while an inherited one is kept
        // only if the root is present. For example, root com/a/Impl over com/b/Base gives key
        // ("com.a.Impl", "com.b.Base").
        rules.getOrPut((if (name == condition.name) "" else condition.name.replace('/', '.')) to name.replace('/', '.')) { sortedSetOf() } += it.rule()
    }
    type.parents.forEach { rulesFrom(hierarchy, contracts, seen, resolved, programTypes, dependencies, sdkTypes, stubTypes, condition, rules, it) }
}
