/*
 * Wraps a string resource as UiText.
 */
package world.respect.shared.util.ext

import world.respect.shared.generated.resources.StringResource
import world.respect.shared.util.UiText

fun StringResource.asUiText(): UiText = UiText(this)
