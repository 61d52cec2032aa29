/*
 * Extension that gives the data of a ready state, and null otherwise.
 */
package world.respect.datalayer.ext

import world.respect.datalayer.DataLoadState
import world.respect.datalayer.DataReadyState

fun <T> DataLoadState<T>.dataOrNull(): T? = (this as? DataReadyState<T>)?.data
