/*
 * Turns a flat-buffer display tree into display objects that draw regions of one shared base
 * texture. Construction walks every node below the root and stores each node whose index flag is
 * set in nodesByKey, under its name. The key-based getters and creators then build images, movie
 * clips or containers from those nodes on demand, scaling each region rectangle by the texture's
 * pixelRatio. Objects that carry an FbHolder in data can later receive named children, which
 * insertChild places in the order the tree lists them. After dispose the map is empty, so every
 * key lookup misses, and the base texture is disposed.
 */
package rs.lib.mp.pixi

import fb.FbDisplayObject
import fb.FbHolder
import fb.FbRegion
import logging.AppLogger
import rs.core.severe

class SpriteTree(private var texture: BaseTexture, private val dobTree: FbDisplayObject) {
    /**
     * Built lazily by getRoot and cleared by dispose.
     */
    private var root: DisplayObjectContainer? = null

    /**
     * Set only by dispose, and reported in the log when a key lookup fails.
     */
    private var disposed = false
    private var textureScale = 1f

    /**
     * Keyed by node name; a later put with the same name replaces the earlier node.
     */
    private val nodesByKey = HashMap<String?, FbDisplayObject>()

    init {
        // The root node itself is never indexed, only its descendants.
        val childCount = dobTree.getChildCount()
        for (i in 0 until childCount) {
            indexNodes(checkNotNull(dobTree.getChild(i)))
        }
    }

    private fun buildImage(dobTree: FbDisplayObject): TextureImage {
        // A missing region throws IllegalArgumentException, so every image built here has a
        // texture.
        val region = dobTree.getRegion() ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        val texture = buildTexture(region)
        val image = TextureImage(texture)

        if (dobTree.getName() == null){
            image.name = null
        }
        else image.name = dobTree.getName()

        val xs = dobTree.getX()
        val ys = dobTree.getY()

        // x and y are required; a null throws IllegalStateException through error.
        if (xs == null) {
            error("Required value was null.")
        }
        else image.x = xs.toFloat()

        if (ys == null) {
            error("Required value was null.")
        }
        else image.y = ys.toFloat()

        // Pivot and alpha keep the image's defaults when absent or NaN. Rotation is not read for
        // images, unlike the container branch of buildNode.
        val ps1 = dobTree.getPivotX()
        var p: Float
        if (ps1 != null && !ps1.toFloat().isNaN()) {
            p = ps1.toFloat()
            image.pivotX = p.toFloat()
        }

        val ps2 = dobTree.getPivotY()
        if (ps2 != null && !ps2.toFloat().isNaN()) {
            p = ps2.toFloat()
            image.pivotY = p
        }

        val ps3 = dobTree.getAlpha()
        if (ps3 != null && !ps3.toFloat().isNaN()) {
            p = ps3.toFloat()
            image.alpha = p
        }

        return image
    }

    private fun buildMovieClip(dobTree: FbDisplayObject): MovieClip {
        // Frames come from the node's sub-regions, or from its single region when it has none.
        val textures = this.buildTextures(dobTree) ?: throw IllegalArgumentException("Required value was null.")
        val movieClip = MovieClip(textures.toTypedArray())
        movieClip.name = dobTree.getName()

        val xs = dobTree.getX()
        val ys = dobTree.getY()

        if (xs == null) {
            error("Required value was null.")
        }
        if (ys == null) {
            error("Required value was null.")
        }
        movieClip.x = xs.toFloat()
        movieClip.y = ys.toFloat()

        val ps1 = dobTree.getPivotX()
        var p: Float
        if (ps1 != null && !ps1.toFloat().isNaN()) {
            p = ps1.toFloat()
            movieClip.pivotX = p.toFloat()
        }

        val ps2 = dobTree.getPivotY()
        if (ps2 != null && !ps2.toFloat().isNaN()) {
            p = ps2.toFloat()
            movieClip.pivotY = p
        }

        val ps3 = dobTree.getAlpha()
        if (ps3 != null && !ps3.toFloat().isNaN()) {
            p = ps3.toFloat()
            movieClip.alpha = p
        }

        return movieClip
    }

    private fun buildTextures(dobTree: FbDisplayObject?): ArrayList<TextureRegion>? {
        if (dobTree == null) {
            severe("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }

        var textures = ArrayList<TextureRegion>()

        // Sub-regions take precedence. With a count of zero, the node's single region is required
        // instead and yields a one-frame list.
        val count = dobTree.getRegionCount()
        if (count != 0){
            for (i in 0 until count) {
                val region = dobTree.getSubRegion(i)

                // Example: left 10, top 20, right 30, bottom 60 at pixelRatio 2 give a StationItem
                // of 20, 40, 40, 80.
                val x1 = region.getLeft().toFloat() * this.texture.pixelRatio
                val y1 = region.getTop().toFloat() * this.texture.pixelRatio
                val x2 = region.getRight().toFloat() * this.texture.pixelRatio
                val y2 = region.getBottom().toFloat() * this.texture.pixelRatio

                val t = TextureRegion(this.texture, StationItem(x1, y1, x2 - x1, y2 - y1))
                textures.add(t)
            }
        }
        else {
            val region = dobTree.getRegion() ?: error("Required value was null.")

            val x1 = region.getLeft().toFloat() * this.texture.pixelRatio
            val y1 = region.getTop().toFloat() * this.texture.pixelRatio
            val x2 = region.getRight().toFloat() * this.texture.pixelRatio
            val y2 = region.getBottom().toFloat() * this.texture.pixelRatio

            val t = TextureRegion(this.texture, StationItem(x1, y1, x2 - x1, y2 - y1))
            textures.add(t)
        }
        return textures
    }

    /**
     * Uses the same rectangle mapping as buildTextures, for a single region.
     */
    private fun buildTexture(regionNode: FbRegion): TextureRegion {
        val x1 = regionNode.getLeft().toFloat() * this.texture.pixelRatio
        val y1 = regionNode.getTop().toFloat() * this.texture.pixelRatio
        val x2 = regionNode.getRight().toFloat() * this.texture.pixelRatio
        val y2 = regionNode.getBottom().toFloat() * this.texture.pixelRatio

        return TextureRegion(this.texture, StationItem(x1, y1, x2 - x1, y2 - y1))
    }

    fun buildNode(fbDob: FbDisplayObject): DisplayObject {
        // Only "image" and "movieClip" get special builders; a null or any other type falls
        // through to a plain container.
        if (fbDob.getType() != null){
            val type = fbDob.getType() as String
            when (type){
                "image" -> return buildImage(fbDob)
                "movieClip" -> return buildMovieClip(fbDob)
            }
        }

        val container = DisplayObjectContainer()

        if (fbDob.getName() == null){
            container.name = null
        }
        else container.name = fbDob.getName()

        val xs = fbDob.getX()
        var xf: Float
        // Position is optional for containers, but a node that has x and no y throws.
        if (xs != null) {
            xf = xs.toFloat()
            container.x = xf
            val ys = fbDob.getY() ?: error("Required value was null.")
            xf = ys.toFloat()
            container.y = xf
        }
        val ps1 = fbDob.getPivotX()
        if (ps1 != null && !ps1.toFloat().isNaN()) {
            xf = ps1.toFloat()
            container.pivotX = xf
        }
        val ps2 = fbDob.getPivotY()
        if (ps2 != null && !ps2.toFloat().isNaN()) {
            xf = ps2.toFloat()
            container.pivotY = xf
        }

        val rs = fbDob.getRotation()
        if (rs != null && !rs.toFloat().isNaN()) {
            xf = rs.toFloat()
            container.rotation = xf
        }

        val as1 = fbDob.getAlpha()
        if (as1 != null && !as1.toFloat().isNaN()) {
            xf = as1.toFloat()
            container.alpha = xf
        }

        return container
    }

    private fun indexNodes(dobTree: FbDisplayObject) {
        // Children are indexed before their parent, so when a parent and a descendant share a
        // name, the parent's entry wins.
        val childCount = dobTree.getChildCount()

        for (childIndex in 0 until childCount) {
            this.indexNodes(dobTree.getChild(childIndex))
        }

        val it = dobTree.getIndexFlag()
        var isIndexed = false
        // A missing flag counts as not indexed. An indexed node without a name throws
        // IllegalStateException.
        if (it != null) {
            isIndexed = it.toBoolean()
        }
        if (!isIndexed) {
            return
        }

        val name = dobTree.getName() ?: throw IllegalStateException("Required value was null.")
        this.nodesByKey.put(name, dobTree)
    }

    fun createDisplayObject(fbDob: FbDisplayObject): DisplayObject {
        val dob = this.buildNode(fbDob)
        // A built object that is not a DisplayObjectContainer gets no children.
        if (dob !is DisplayObjectContainer) {
            return dob
        }
        if (fbDob.getChildCount() > 0) {
            val childCount = fbDob.getChildCount()
            for (childIndex in 0 until childCount) {
                val childFbDob = fbDob.getChild(childIndex)
                // Only children with no index flag at all are built here. Flagged children are
                // left out of this subtree; those whose flag converts to true can be built through
                // their key.
                if (childFbDob.getIndexFlag() == null) {
                    val childDob = this.createDisplayObject(childFbDob)
                    dob.addChild(childDob)
                }
            }
        }
        return dob
    }

    /**
     * Builds the keyed node and its unflagged subtree. An unknown key throws IllegalStateException
     * after the miss is logged.
     */
    fun getDisplayObject(key: String): DisplayObject {
        val dob = this.findDisplayObjectOrNull(key)

        return dob ?: throw IllegalStateException("Required value was null.")
    }

    fun findDisplayObjectOrNull(key: String): DisplayObject? {
        val fbDob = nodesByKey[key]
        // The miss is logged with the key and the disposed flag, because dispose empties the map
        // and every later key misses.
        if (fbDob == null) {
            AppLogger.putString("key", key)
            AppLogger.putBoolean("SpriteTree.isDisposed", disposed)
            AppLogger.logException(IllegalStateException("SpriteTree, dob not found"))
            return null
        }
        return createDisplayObject(fbDob)
    }

    /**
     * Builds only the node itself, without children, and stores an FbHolder for it in data so that
     * addChildFromTree and addChildWithData can later add its named children. A null or unknown
     * key returns null.
     */
    fun createWithData(key: String?): DisplayObject? {
        val fbDob = getDobForKey(key) ?: return null
        val dob = buildNode(fbDob)
        dob.data = FbHolder(fbDob)
        return dob
    }

    fun createOrNull(key: String): DisplayObject? {
        // Like createWithData but without data. An unknown key returns null without logging.
        val fbDob = this.nodesByKey[key] ?: return null
        return this.buildNode(fbDob)
    }

    fun getTextureForKey(key: String): TextureRegion {
        val texture = findTextureForKeyOrNull(key)

        return texture ?: throw IllegalStateException("Required value was null.")
    }

    fun findTextureForKeyOrNull(key: String): TextureRegion? {
        // An unknown key returns null, but a known node without a region throws
        // IllegalArgumentException.
        val dobTree = nodesByKey.get(key) ?: return null
        val regionNode = dobTree.getRegion()
        if (regionNode == null) {
            throw IllegalArgumentException("SpriteTreeLoadTask.buildTextureForKeyOrNull(), \"region\" node missing, skipped")
        }

        var region = this.buildTexture(regionNode)

        return region
    }

    fun getTexturesForKey(key: String): Array<TextureRegion> {
        return this.findTexturesForKeyOrNull(key) ?: throw IllegalStateException("Required value was null.")
    }

    fun findTexturesForKeyOrNull(key: String): Array<TextureRegion>? {
        val dobTree = nodesByKey.get(key)
        if (dobTree == null) {
            severe("SpriteTree.buildTexturesForKey(), node not found, key=" + key)
            return null
        }
        // buildTextures does not return null for a non-null node, so null from this method means
        // only an unknown key.
        val list = this.buildTextures(dobTree)

        if (list != null) {
            return list.toTypedArray()
        }

        return null
    }

    /**
     * Texture regions handed out earlier refer to this same base texture, which is disposed here.
     */
    fun dispose() {
        this.disposed = true
        this.nodesByKey.clear()
        root = null
        this.texture.dispose()
    }

    fun getDobForKey(key: String?): FbDisplayObject? {
        return this.nodesByKey[key]
    }

    fun getTexture(): BaseTexture {
        return texture
    }

    fun addChildFromTree(parent: DisplayObjectContainer, key: String): DisplayObject? {
        // The parent must carry an FbHolder, as set by createWithData or addChildWithData. A name
        // not found under it returns null.
        val parentFbDobHolder = parent.data as? FbHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val dobTreeLevel = parentFbDobHolder.getDobByName(key) ?: return null
        // The whole unflagged subtree is built, then placed in tree order.
        val child = createDisplayObject(dobTreeLevel)
        insertChild(parent, child)
        return child
    }

    fun addChildWithData(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val parentFbDobHolder = parent.data as? FbHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val dobTreeLevel = parentFbDobHolder.getDobByName(key) ?: return null
        // Only the node itself is built; its FbHolder lets further children be added below it.
        val child = buildNode(dobTreeLevel)
        child.data = FbHolder(dobTreeLevel)
        insertChild(parent, child)
        return child
    }

    fun getRoot(): DisplayObjectContainer? {
        // Built once from the whole tree and then cached. The cast throws if the root builds to
        // something that is not a DisplayObjectContainer.
        if (this.root == null) {
            this.root = createDisplayObject(this.dobTree) as DisplayObjectContainer
        }
        return this.root
    }

    companion object {
        // Inserts newChild before the first existing child that follows it in the tree's child order,
        // index -1 when no such child is found.
        private fun insertAtDobIndex(
            container: DisplayObjectContainer,
            dobTree: FbDisplayObject,
            newChild: DisplayObject
        ) {
            var childCount = dobTree.getChildCount()
            val size = container.children.size
            // index stays -1 unless the new child's name is met in the tree before the name of the
            // existing child being scanned.
            var index: Int = -1
            // dobIndex is never reset, so each existing child resumes the scan where the previous
            // one matched. The scan works as a single pass when the container's children follow
            // tree order.
            var dobIndex = 0
            // Example: tree A, B, C, container A, C, new child B. A matches tree entry 0; for C
            // the scan passes A, then meets B at childIndex 1, so B goes between A and C.
            for (childIndex in 0 until size) {
                var child = container.getChildAt(childIndex)
                // Only the name of an existing child is compared, so any display object may be
                // used here.
                var childContainer: DisplayObject = child
                while (dobIndex < childCount) {
                    var childDob = dobTree.getChild(dobIndex)
                    // The existing child's name is checked first, so the scan stops at that
                    // child's own tree entry without advancing past it.
                    if (childDob.getName() == childContainer.name) {
                        break
                    } else if (childDob.getName() == newChild.name) {
                        index = childIndex
                        break
                    } else {
                        dobIndex++
                    }
                }
                if (index != -1) {
                    break
                }
            }
            container.addChildAt(newChild, index)
        }

        fun insertChild(
            parent: DisplayObjectContainer,
            newChild: DisplayObject
        ) {
            // The holder's tree supplies the order. A parent without an FbHolder throws
            // IllegalArgumentException.
            val parentFbDobHolder = parent.data as? FbHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
            insertAtDobIndex(parent, parentFbDobHolder.getDobTree(), newChild)
        }
    }
}
