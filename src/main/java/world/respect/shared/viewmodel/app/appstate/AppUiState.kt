package world.respect.shared.viewmodel.app.appstate

import world.respect.shared.util.UiText

/**
 * What the app shows around a screen: FAB and title.
 */
data class AppUiState(
    val fabState: FabUiState = FabUiState(),
    val title: UiText? = null,
)
