package world.respect.shared.viewmodel.app.appstate

/**
 * FAB state; it is hidden by default.
 */
data class FabUiState(
    val visible: Boolean = false,
)
