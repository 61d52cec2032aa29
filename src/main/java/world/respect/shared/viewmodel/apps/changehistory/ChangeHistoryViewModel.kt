/*
 * Loads the change history of one record, picked by the guid in the navigation route, and exposes
 * it through uiState as per-person groups. The init block starts collecting the history flow. Each
 * emission regroups the entries by who made them, looks up each person and replaces the list in
 * state. Init also hides the FAB and sets the screen title.
 */
package world.respect.shared.viewmodel.apps.changehistory

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.koin.core.component.KoinScopeComponent
import org.koin.core.component.inject
import org.koin.core.scope.Scope

import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.SchoolDataSource
import world.respect.datalayer.ext.dataOrNull
import world.respect.datalayer.school.model.ChangeHistoryEntryWithWhoDid
import world.respect.shared.domain.account.RespectAccountManager
import world.respect.shared.generated.resources.Res
import world.respect.shared.generated.resources.change_history
import world.respect.shared.navigation.ChangeHistory
import world.respect.shared.util.ext.asUiText
import world.respect.shared.viewmodel.RespectViewModel
import world.respect.shared.viewmodel.app.appstate.FabUiState

class ChangeHistoryViewModel(
    savedStateHandle: SavedStateHandle,
    accountManager: RespectAccountManager
) : RespectViewModel(savedStateHandle), KoinScopeComponent {

    /**
     * Dependencies injected below resolve from the active account's Koin scope, so an active
     * account must exist when this view model is created.
     */
    override val scope: Scope = accountManager.requireActiveAccountScope()

    private val schoolDataSource: SchoolDataSource by inject()

    /**
     * The route's guid seeds the state and selects which history to load.
     */
    private val route: ChangeHistory = savedStateHandle.toRoute<ChangeHistory>()

    private val _uiState = MutableStateFlow(ChangeHistoryUiState(guid = route.guid))

    val uiState = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            val changeHistoryFlow = schoolDataSource.changeHistoryDataSource
                .findByGuidAsFlow(guid = route.guid)
                .shareIn(viewModelScope, SharingStarted.Lazily, 1)
            // Null data becomes an empty list, so once any emission arrives the state holds a
            // list, possibly empty, rather than null.
            changeHistoryFlow.collect { changeHistoryList ->
                val changeHistoryData = changeHistoryList.dataOrNull().orEmpty()

                // Group entries by who made them; groups whose person can't be loaded are skipped
                val changeHistoryByWhoGuid = changeHistoryData.groupBy { it.whoGuid }
                // Example: entries by A, A and B give two groups; if B's person cannot be loaded,
                // the state holds one item carrying A's two entries.
                val changeHistoryEntriesWithWhoDid = changeHistoryByWhoGuid.mapNotNull { whoGuidAndEntries ->
                    schoolDataSource.personDataSource.findByGuid(
                        loadParams = DataLoadParams(),
                        guid = whoGuidAndEntries.key
                    ).dataOrNull()?.let {
                        ChangeHistoryEntryWithWhoDid(
                            person = it,
                            changeHistoryEntry = whoGuidAndEntries.value
                        )
                    }
                }

                _uiState.update { prev ->
                    prev.copy(
                        changeHistoryEntryWithWhoDid = changeHistoryEntriesWithWhoDid
                    )
                }
            }
        }

        // Runs right after the launch above, without waiting for any history data.
        _appUiState.update { prev ->
            prev.copy(
                fabState = FabUiState(
                    visible = false
                ),
                title = Res.string.change_history.asUiText()
            )
        }
    }
}
