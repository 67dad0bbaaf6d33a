package bug

import animal.PassByScript

/**
 * A bug crawls in along the front of the scene, stops for a while and crawls off the other side.
 */
class BugScript : PassByScript("bug", 60f, 0f, "front", "walk", "idle", 1000L..4000L)
