package villagemap

/**
 * A ground level of the village map: the arena's [app.actions.Level].
 */
typealias Level = app.actions.Level
