package village.grandpa

import game.skate.WalkAnimations

/**
 * Grandpa's part of an interaction with grandma (e.g. a talk on the bench): the interaction lasts
 * while this script runs.
 */
open class GrandpaInteractionScript(id: String = "grandpa_interaction") : WalkAnimations(id)
