package model

/**
 * The model of the moment a scene shows (time, weather).
 */
typealias SceneModel = yo.lib.mp.model.moment.MomentModel
