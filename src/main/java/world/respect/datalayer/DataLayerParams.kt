/*
 * Holds fixed string keys as compile-time constants, so all code that reads or writes these
 * parameters uses the same spelling; the object has no state or methods.
 */
package world.respect.datalayer

object DataLayerParams {
    const val LIMIT = "limit"
    const val OFFSET = "offset"
    const val SINCE = "since"
    const val SINCE_IF_PERMISSIONS_NOT_CHANGED_SINCE = "sinceIfPermissionsNotChangedSince"
    const val GUID = "guid"
    const val INCLUDE_RELATED = "includeRelated"
    const val INCLUDE_DELETED = "includeDeleted"
    const val IN_CLASS_ON_DAY = "inClassOnDay"
    const val ACTIVE_ON_DAY = "activeOnDay"
    const val SEARCH_QUERY = "q"
    const val FILTER_BY_CLASS_UID = "filterByClassUid"
    const val FILTER_BY_ENROLLMENT_ROLE = "filterByEnrollmentRole"
    /**
     * The key text is filterByEnrollmentStatus, not the constant's name, so code that matches raw
     * strings must use that value.
     */
    const val FILTER_BY_PERSON_STATUS = "filterByEnrollmentStatus"
    const val FILTER_BY_NAME = "filterByName"
    const val ORDER_BY = "orderBy"
    const val INVITE_REQUIRED = "inviteRequired"
    const val INVITE_STATUS = "inviteStatus"
    const val FILTER_BY_TABLE = "filterByTable"
    const val FILTER_BY_WHO_GUID = "filterByWhoGuid"
}
