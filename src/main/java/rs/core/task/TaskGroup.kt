package rs.core.task

/**
 * A group of tasks run together: the same class as [CompositeTask].
 */
typealias TaskGroup = CompositeTask
