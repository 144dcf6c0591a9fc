package li.songe.remap

internal fun remapConsumerRules(stubs: Set<String>, sdk: Set<String>): String {
    val invalid = setOf("R", "BuildConfig", "module-info", "package-info")
    val rules = stubs.asSequence()
        .filterNot { it.substringAfterLast('/') in invalid || it.contains("/R$") }
        .filterNot { it in sdk }
        .map { it.replace('/', '.') }
        .toSortedSet()
    return rules.joinToString("\n", postfix = if (rules.isEmpty()) "" else "\n") { "-dontwarn $it" }
}
