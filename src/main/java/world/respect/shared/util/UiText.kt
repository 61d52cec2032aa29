package world.respect.shared.util

import world.respect.shared.generated.resources.StringResource

/**
 * Text to show, held as the string resource that gives it.
 */
data class UiText(val resource: StringResource)
