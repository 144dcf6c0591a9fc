package li.songe.remap

import org.objectweb.asm.commons.SimpleRemapper

/** Maps each stub class in the index onto its target; any other class maps to null and keeps its name. */
internal class RemapRemapper(mapping: Map<String, String>) : SimpleRemapper(mapping)

/**
 * Parses the remap index: one class a line, the stub's internal name, whitespace, the target's
 * internal name. Blank lines are skipped.
 */
internal fun parseRemapIndex(text: String): Map<String, String> =
    text.lineSequence().filter { it.isNotBlank() }.associate { line ->
        val (stub, target) = line.trim().split(Regex("\\s+"), limit = 2)
        stub to target
    }
