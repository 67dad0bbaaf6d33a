package base

/**
 * The base of the app's plain model objects.
 */
abstract class BaseElement
