package time

/**
 * The moment a landscape shows.
 */
typealias Moment = rs.core.time.Moment
