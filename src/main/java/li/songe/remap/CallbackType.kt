/*
 * Holds one class name with its parent names and callback methods.
 */
package li.songe.remap

internal data class CallbackType(
    val name: String,
    val parents: List<String>,
    val methods: List<CallbackMethod>,
)
