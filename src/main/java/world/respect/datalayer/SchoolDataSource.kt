/*
 * Groups the four per-table data sources of one school, so that callers such as
 * GetPermissionLastModifiedUseCase reach class, enrollment, person and change-history data through
 * one object.
 */
package world.respect.datalayer

import world.respect.datalayer.school.ChangeHistoryDataSource
import world.respect.datalayer.school.ClassDataSource
import world.respect.datalayer.school.EnrollmentDataSource
import world.respect.datalayer.school.PersonDataSource

/**
 * All the data of one school.
 */
interface SchoolDataSource {
    val changeHistoryDataSource: ChangeHistoryDataSource
    val classDataSource: ClassDataSource
    val enrollmentDataSource: EnrollmentDataSource
    val personDataSource: PersonDataSource
}
