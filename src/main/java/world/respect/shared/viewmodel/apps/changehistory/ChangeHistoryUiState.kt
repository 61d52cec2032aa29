/*
 * Change-history screen state: the target guid and per-person entry groups, which stay null until
 * first loaded.
 */
package world.respect.shared.viewmodel.apps.changehistory

import world.respect.datalayer.school.model.ChangeHistoryEntryWithWhoDid

data class ChangeHistoryUiState(
    val guid: String = "",
    val changeHistoryEntryWithWhoDid: List<ChangeHistoryEntryWithWhoDid>? = null
)
