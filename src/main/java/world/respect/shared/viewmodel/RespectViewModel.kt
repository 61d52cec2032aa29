package world.respect.shared.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import world.respect.shared.viewmodel.app.appstate.AppUiState

/**
 * A screen model: it sets what the app shows around the screen (title, FAB) through _appUiState.
 */
abstract class RespectViewModel(
    protected val savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * Only subclasses can write it; everything else reads appUiState, which starts with a hidden
     * FAB and no title.
     */
    protected val _appUiState = MutableStateFlow(AppUiState())

    val appUiState: StateFlow<AppUiState> = _appUiState.asStateFlow()
}
