package world.respect.datalayer

/**
 * The result of a load: the data when it is ready, or that nothing was found.
 */
sealed class DataLoadState<out T>

data class DataReadyState<T>(val data: T) : DataLoadState<T>()

/**
 * Returned when nothing matched; typed Nothing, so it fits any DataLoadState<T>.
 */
data object NoDataLoadedState : DataLoadState<Nothing>()
