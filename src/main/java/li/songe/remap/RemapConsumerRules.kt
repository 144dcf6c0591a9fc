/*
 * Emits sorted "-dontwarn" lines for stub classes missing from sdk, skipping R, nested R$ classes,
 * BuildConfig and descriptor classes; an empty result gives an empty string.
 */
package li.songe.remap

internal fun remapConsumerRules(stubs: Set<String>, sdk: Set<String>): String {
    val excluded = setOf("R", "BuildConfig", "module-info", "package-info")
    val rules = stubs.asSequence()
        .filterNot { it.substringAfterLast('/') in excluded || it.contains("/R$") }
        .filterNot { it in sdk }
        .map { it.replace('/', '.') }
        .toSortedSet()
    return rules.joinToString("\n", postfix = if (rules.isEmpty()) "" else "\n") { "-dontwarn $it" }
}
