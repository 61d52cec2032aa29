/*
 * Sealed serializable base for the app's navigation routes, such as ChangeHistory.
 */
package world.respect.shared.navigation

import kotlinx.serialization.Serializable

@Serializable
sealed interface RespectAppRoute {

}
