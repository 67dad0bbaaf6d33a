package behaviors

import app.tasks.AnimationTask

/**
 * The human scratches his head, wondering.
 */
class ScratchHead : AnimationTask("mini_scene/scratch_head")
