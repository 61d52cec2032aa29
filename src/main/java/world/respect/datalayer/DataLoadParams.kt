package world.respect.datalayer

/**
 * Options for a single load; the callers take the defaults.
 */
class DataLoadParams
