/*
 * Stand-in for the Compose resources accessors that the Compose Gradle plugin would generate from
 * the app's strings; Maven has no such generator.
 */
package world.respect.shared.generated.resources

data class StringResource(val key: String, val text: String)

object Res {
    object string
}

/**
 * Fixed English text here; Compose looks strings up per locale.
 */
val Res.string.change_history: StringResource
    get() = StringResource("change_history", "Change history")
