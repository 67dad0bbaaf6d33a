package app.actions

/**
 * Settings of an arena shared by its actors. Its members (dataModel, movement, used by the
 * village scripts) are still to be written.
 */
class Settings
