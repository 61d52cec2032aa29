/*
 * Navigation route carrying a record guid and its table as a plain string, built from the enum
 * through create.
 */
package world.respect.shared.navigation

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import world.respect.datalayer.school.model.ChangeHistoryTableEnum

@Serializable
data class ChangeHistory(
    val guid: String,
    val table: String
) : RespectAppRoute {
    companion object {
        fun create(guidStr: String, tableEnum: ChangeHistoryTableEnum): ChangeHistory{
            return ChangeHistory(guidStr, tableEnum.value)
        }
    }
    /**
     * Left out of serialization and recomputed from table whenever an instance is built or
     * decoded.
     */
    @Transient
    val tableEnum = ChangeHistoryTableEnum.fromValue(value = table)
}
