package world.respect.datalayer.school.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The table that a change history entry is about, written in JSON as its value.
 */
@Serializable
enum class ChangeHistoryTableEnum(val value: String) {
    /**
     * SerialName and value must stay equal: JSON uses the first, filters and fromValue the second.
     */
    @SerialName("person") PERSON("person"),
    @SerialName("class") CLASS("class"),
    @SerialName("enrollment") ENROLLMENT("enrollment");

    companion object {
        /**
         * Null for unknown or differently cased values.
         */
        fun fromValue(value: String): ChangeHistoryTableEnum? = entries.firstOrNull { it.value == value }
    }
}
