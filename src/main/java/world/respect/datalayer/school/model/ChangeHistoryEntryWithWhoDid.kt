package world.respect.datalayer.school.model

/**
 * The changes that one person made.
 */
data class ChangeHistoryEntryWithWhoDid(
    val person: Person,
    val changeHistoryEntry: List<ChangeHistoryEntry>,
)
