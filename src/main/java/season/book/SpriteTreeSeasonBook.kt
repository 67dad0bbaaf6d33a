/*
 * Keeps one sprite tree for the landscape's current season and swaps it when the season changes. A
 * load task reads the tree from disk or downloads it from the appdata server, according to
 * fileResidence. It is created by the preload step, ensureSeasonLoaded or startSeasonLoad, and
 * seasonLoadTask and loadingSeasonId are set and cleared together. The task's start and finish
 * callbacks bracket landscape.beginSeasonLoad and endSeasonLoad; on success the old tree is
 * disposed and the new root becomes the content. While no tree is shown, a LandscapeStub covers
 * the area below the landscape top and is later removed at once or after a fade.
 */
package season.book

import app.landscape.tasks.Landscape
import app.landscape.tasks.SpriteTreeDownloadTask
import platform.BuildFlags
import platform.Platform
import logging.AppLogger
import rs.core.event.EventCallback
import rs.core.file.FileSystem
import rs.core.file.dirname
import rs.core.info
import rs.core.severe
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RenderedTask
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import season.SeasonIds
import timer.FadeTimer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer

/**
 * This season book implementation controls one sprite tree.
 */
abstract class SpriteTreeSeasonBook(name: String): SeasonBook(name) {
	/**
	 * 1 - season files are read from disk, 2 - season files are downloaded from the appdata server.
	 */
	private var fileResidence = 1
	/**
	 * Passed to SpriteTreeDownloadTask; only used after setRemote.
	 */
	private var remoteVersion = 0
	/**
	 * Set by setRemote; it prefixes the download URLs and the relative paths recorded as file
	 * usage.
	 */
	private var landscapePath: String? = null
	private var subfolder: String? = null

	/**
	 * True from attachSpriteTree until detachSpriteTree.
	 */
	@JvmField
	protected var rendered = false

	@JvmField
	protected var landscapeStubEnabled = true

	private var seasonLoadTask: RenderedTask? = null
	private var spriteTree: SpriteTree? = null

	/**
	 * A special stub that is used while de-serializing of the sprite tree.
	 */
	private var landscapeStub: LandscapeStub? = null

	/**
	 * Id of a season for which seasonLoadTask is running now.
	 * Null if no task is running.
	 */
	private var loadingSeasonId: String? = null

	private var fadeTimer: FadeTimer? = null

	/**
	 * Opacity applied to the content by applyAlpha; it is 0 when a fade starts and clamped to 1 at
	 * its end.
	 */
	private var seasonAlpha: Float = 0f

	/**
	 * Set when the renderer reloads while the book is detached, so the next doAttach starts a
	 * fresh load instead of reusing the tree.
	 */
	private var attachPending = false
	/**
	 * Set by the start callback and cleared on finish; a finish with no recorded start is logged
	 * as severe.
	 */
	private var seasonLoadRecorded = false
	private var seasonFadeEnabled = false

	/**
	 * On a renderer reload the season is loaded again at once when attached, otherwise on the next
	 * attach.
	 */
	private val onRendererReload: () -> Unit = {
		if (attached) {
			startSeasonLoad()
		} else {
			attachPending = true
		}
	}

	private val onSeasonStart: (TaskEvent) -> Unit = { _: TaskEvent ->
		seasonLoadRecorded = true
		if (isDisposed) {
			AppLogger.reportException(IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed"))
		} else {
			landscape.beginSeasonLoad()
		}
	}

	private val seasonFinishListener = object: Task.FinishListener {

		/**
		 * Swap current sprite tree if any, dispose if necessary.
		 */
		private fun applyLoadedSeason() {
			// Only reached from onFinish, so the task must have started and stopped; any other
			// state throws.
			val seasonLoadTask = seasonLoadTask ?: throw IllegalStateException("Required value was null.")
			if (seasonLoadTask.isRunning) {
				throw IllegalStateException("seasonLoadTask is running")
			}
			if (!seasonLoadTask.isStarted) {
				throw IllegalStateException("seasonLoadTask was not started")
			}

			val loadedSeasonId = loadingSeasonId
			if (loadedSeasonId == null) {
				throw IllegalStateException("SeasonBook, loadingSeasonId is null, skipped, this=$this")
			}

			// Callbacks and fields are cleared before the result is read, so a new load can begin
			// afterwards; on failure seasonId and the shown tree stay unchanged.
			seasonLoadTask.onStartSignal.remove(onSeasonStart)
			seasonLoadTask.onFinishCallback = null
			this@SpriteTreeSeasonBook.seasonLoadTask = null
			loadingSeasonId = null

			if (seasonLoadTask.isSuccess) {
				val result = seasonLoadTask.spriteTree ?: throw IllegalStateException("Required value was null.")
				// A tree that finishes after disposal is freed rather than shown.
				if (isDisposed) {
					result.dispose()
					return
				}
				seasonId = loadedSeasonId
				if (attached) {
					// The old root leaves the display before the old tree is disposed; the new
					// root is attached only while still attached.
					detachSpriteTree()
				}

				getSpriteTree()?.dispose()
				setSpriteTree(result)

				if (isSeasonFadeEnabled()) {
					landscape.loadingQueue.add(result.getTexture().baseTexture)
				}

				val info = landscape.requireInfo()

				if (getSpriteTree() == null) {
					throw IllegalStateException("spriteTree is null, loadedSeasonId=$loadedSeasonId, landscape=${info.id}, task.error=${seasonLoadTask.error}, " +
							"task.isSuccess=${seasonLoadTask.isSuccess}, task.isCancelled=${seasonLoadTask.isCancelled}")
				}

				if (attached) {
					attachSpriteTree()
				}
			}
		}

		override fun onFinish(event: TaskEvent) {
			// A finish without a recorded start is logged; the flag is then reset for the next
			// task.
			if (!seasonLoadRecorded) severe("Season load start is not recorded, path=$path")
			seasonLoadRecorded = false
			applyLoadedSeason()
			landscape.endSeasonLoad()
		}
	}

	private val fadeTimerListener = object: EventCallback<FadeTimer> {
		override fun onEvent(value: FadeTimer) {
			val timer = fadeTimer ?: throw IllegalStateException("Required value was null.")
			// Alpha grows by tick delta over 600. A delta of 16 per tick adds about 0.027, so full
			// opacity comes after about 38 ticks.
			seasonAlpha += timer.getTickDelta() / 600f
			// At full opacity the timer stops and unhooks itself, and any remaining stub is
			// removed.
			if (seasonAlpha > 1f) {
				seasonAlpha = 1f
				timer.stop()
				timer.onTick.remove(this)
				fadeTimer = null
				if (landscapeStub != null) {
					removeLandscapeStub()
				}
			}
			applyAlpha()
		}
	}

	/**
	 * The task is not started here; it is returned inside a TimeoutTask with a 2000 limit. Only
	 * one load task may exist at a time, so an existing one throws.
	 */
	override fun doCreatePreloadTask(): Task {
		val renderer = requireRenderer()
		val seasonId = getSeasonPathOrId()
		if (seasonLoadTask != null) throw IllegalStateException("seasonLoadTask is not null, seasonId=$seasonId")
		loadingSeasonId = seasonId
		val seasonLoadTask = createLoadTask(renderer, seasonId)
		this.seasonLoadTask = seasonLoadTask
		val result = TimeoutTask(2000L, seasonLoadTask)
		result.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask")
		return result
	}

	override fun doDispose() {
		if (landscapeStub != null) {
			removeLandscapeStub()
		}

		detachSpriteTree()
	}

	override fun doDetach() {
		requireRenderer().glEventDispatcher.remove(onRendererReload)

		// A running load is cancelled; an idle one only loses its callbacks, so its finish
		// handling no longer touches this book.
		val seasonLoadTask = seasonLoadTask
		if (seasonLoadTask != null) {
			info("seasonLoadTask.isRunning()=${seasonLoadTask.isRunning}")
			if (!seasonLoadTask.isRunning) {
				seasonLoadTask.onStartSignal.remove(onSeasonStart)
				seasonLoadTask.onFinishCallback = null
			} else seasonLoadTask.cancel()
			this.seasonLoadTask = null
			loadingSeasonId = null
		}
		// Detaching frees the tree, so the next attach finds no tree and shows the stub until a
		// load completes.
		spriteTree?.dispose()
		spriteTree = null
		fadeTimer?.stop()
		fadeTimer?.onTick?.remove(fadeTimerListener)
		fadeTimer = null
		if (landscapeStub != null) {
			removeLandscapeStub()
		}
		super.doDetach()
	}

	override fun doMarkFileUsage() {
		markSeasonFileUsage()
	}

	override fun doAttachBegin() {
		requireRenderer().glEventDispatcher.add(onRendererReload)
	}

	override fun doAttach() {
		// After a renderer reload during detach, the whole tree is loaded again here.
		if (attachPending) {
			attachPending = false
			startSeasonLoad()
			return
		}

		val spriteTree = spriteTree
		// With no tree yet, the stub is shown and the tree is attached later, when its load
		// finishes.
		if (spriteTree == null) {
			if (landscapeStubEnabled) {
				createLandscapeStub()
			}
			return
		}
		if (spriteTree.getRoot() == null) throw IllegalStateException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId=$seasonId, path=$path")
		attachSpriteTree()
		// The kept tree may belong to an older season, so a load starts if the current season
		// differs.
		ensureSeasonLoaded()
	}

	override fun doSeasonChange() {
		ensureSeasonLoaded()
	}

	/**
	 * Attachment is judged by whether content is set, with no separate flag.
	 */
	override fun isAttached(): Boolean {
		return contentDob != null
	}

	override fun requestDob(name: String?): DisplayObject? {
		// Dobs are built from the current sprite tree, so this needs an attached book with a
		// loaded tree; a null name returns null.
		if (!attached) throw IllegalStateException("SeasonBook is not attached")
		if (name == null) return null
		val spriteTree = spriteTree ?: throw IllegalStateException("Required value was null.")
		return spriteTree.createDob(name)
	}

	fun fadeIn() {
		val stage = landscape.getStage() ?: throw IllegalStateException("Required value was null.")
		// A ready renderer skips the fade and shows the content at full opacity. Otherwise the
		// content starts transparent and a FadeTimer raises its alpha.
		if (stage.renderer.isReady()) {
			if (landscapeStub != null) {
				removeLandscapeStub()
			}
			seasonAlpha = 1f
			applyAlpha()
			return
		}
		seasonAlpha = 0f
		applyAlpha()
		// An existing timer is reported but not stopped; the new timer replaces it in the field.
		if (fadeTimer != null) {
			AppLogger.reportException(IllegalStateException("seasonFadeInTimer != null"))
		}
		val timer = FadeTimer(16L)
		timer.onTick.add(fadeTimerListener)
		timer.start()
		fadeTimer = timer
	}

	protected fun getSpriteTree(): SpriteTree? {
		return spriteTree
	}

	protected fun setSpriteTree(value: SpriteTree?) {
		spriteTree = value
	}

	fun isSeasonFadeEnabled(): Boolean {
		return seasonFadeEnabled
	}

	fun setSeasonFadeEnabled(value: Boolean) {
		seasonFadeEnabled = value
	}

	fun setSubfolder(value: String?) {
		subfolder = value
	}

	/**
	 * Switches later loads to downloads from the appdata server, under the path resolved from the
	 * landscape id.
	 */
	fun setRemote(landscape: Landscape, version: Int) {
		fileResidence = 2
		landscapePath = AppdataServer.resolveNativeLandscapePath(landscape.requireInfo().id)
		remoteVersion = version
	}

	protected fun onAttachHook() {
	}

	protected fun onDetachHook() {
	}

	/**
	 * Example: a top of 300, a height of 800 and a scale of 2 give a full-width stub at y 298 with
	 * height 500. The stub is added as a child, so displayObject must be a container.
	 */
	private fun createLandscapeStub() {
		if (landscapeStub != null) throw RuntimeException("landscapeStub is not null")
		val landscapeStub = LandscapeStub(requireLandscapeContext())
		val stubY = requireLandscapeContext().getTop()
		(displayObject as DisplayObjectContainer).addChild(landscapeStub)

		landscapeStub.setY(stubY - 1 * getScale())
		landscapeStub.setWidth(requireLandscapeContext().getWidth())
		landscapeStub.setHeight(requireLandscapeContext().getHeight() - stubY)

		this.landscapeStub = landscapeStub
	}

	private fun attachSpriteTree() {
		rendered = true
		val spriteTree = spriteTree ?: throw IllegalStateException("Required value was null.")
		val spriteTreeRoot = spriteTree.getRoot() ?: throw IllegalStateException("Required value was null.")
		(displayObject as DisplayObjectContainer).addChild(spriteTreeRoot)
		setContent(spriteTreeRoot)

		if (landscapeStub != null) {
			// A stub still present means the book was waiting for this tree, so fadeIn removes the
			// stub, at once or after the fade.
			fadeIn()
		}

		onAttachHook()
	}

	/**
	 * Example: seasonId winter under /l builds /l/winter and checks /l/winter.png; if that file is
	 * missing, /l/summer is loaded instead.
	 */
	private fun createPlainLoadTask(renderer: Renderer, seasonId: String): RenderedTask {
		val seasonFilePath = buildSeasonPath(seasonId)
		val dir = dirname(seasonFilePath)
		val loadPath = if (!FileSystem.exists("$dir/$seasonId.png")) {
			buildSeasonPath("summer")
		} else {
			seasonFilePath
		}
		return SpriteTreeDiskLoadTask(renderer, loadPath, 4)
	}

	private fun createRemoteLoadTask(renderer: Renderer, seasonId: String): RenderedTask {
		// The download root is the appdata landscape root plus landscapePath, and the task is
		// given appdata/landscape/ plus landscapePath as its storage path.
		val landscapeRootUrl = AppdataServer.getLandscapeRootUrl(null) + "/" + landscapePath
		val relativePath = AppdataServer.buildRelativePathForLandscapeResource(landscapePath + "/" + seasonId)
		val task = SpriteTreeDownloadTask(landscape, seasonId, remoteVersion, landscapeRootUrl, "appdata/landscape/$landscapePath")
		task.priority = 12
		// When the task starts, it is added to the landscape's tasks; when it ends, usage of its
		// season file is recorded.
		task.onStartSignal.addOnce { _: TaskEvent -> onRemoteLoadStart(task) }
		task.endSignal.addOnce(object: EventCallback<Any?> {
			override fun onEvent(value: Any?) {
				markFileUsed(relativePath)
			}
		})
		return task
	}

	private fun onRemoteLoadStart(task: SpriteTreeDownloadTask) {
		landscape.addTask(task)
	}

	private fun createLoadTask(renderer: Renderer, seasonId: String): RenderedTask {
		// Value 1 reads from disk and 2 downloads; any other value throws.
		val task = when (fileResidence) {
			1 -> createPlainLoadTask(renderer, seasonId)
			2 -> createRemoteLoadTask(renderer, seasonId)
			else -> throw IllegalStateException("Unexpected fileResidence=$fileResidence")
		}
		// Each load task, from either source, gets the fade flag and the shared start and finish
		// callbacks.
		task.setSeasonFadeEnabled(seasonFadeEnabled)
		task.onStartSignal.add(onSeasonStart)
		task.onFinishCallback = seasonFinishListener
		return task
	}

	private fun removeLandscapeStub() {
		val container = displayObject as DisplayObjectContainer
		val landscapeStub = landscapeStub ?: throw IllegalStateException("Required value was null.")
		container.removeChild(landscapeStub)
		landscapeStub.dispose()
		this.landscapeStub = null
	}

	/**
	 * Stops any fade and removes the content only if this container still holds it, then sets an
	 * empty container as content.
	 */
	private fun detachSpriteTree() {
		rendered = false
		onDetachHook()
		val timer = fadeTimer
		if (timer != null) {
			timer.stop()
			timer.onTick.remove(fadeTimerListener)
		}
		fadeTimer = null
		val content = contentDob
		if (content != null) {
			val container = displayObject as DisplayObjectContainer?
			if (content.parent == container && container != null) {
				container.removeChild(content)
			}
		}
		setContent(DisplayObjectContainer())
	}

	private fun markFileUsed(relativePath: String) {
		// Example: a relative path ending in /winter gives winter, which must be in SeasonIds.ALL.
		// A path with no slash throws; a last segment that is not a season is logged as custom
		// keys, then throws.
		val slashIndex = relativePath.lastIndexOf("/")
		if (slashIndex == -1) {
			throw IllegalStateException("slash missing in path")
		}
		val fileName = relativePath.substring(slashIndex + 1)
		if (!SeasonIds.ALL.contains(fileName)) {
			AppLogger.setCustomKey("season", fileName)
			AppLogger.setCustomKey("filePath", relativePath)
			throw IllegalStateException("File name is not a season")
		}
		// 12 hours in debug builds, 7 days otherwise
		val usageTtl = if (BuildFlags.isDebug) 43200000L else 604800000L
		YoModel.appdataRepo.markFileUsage(relativePath, usageTtl)
	}

	private fun markSeasonFileUsage() {
		val seasonId = seasonId ?: return
		val relativePath = AppdataServer.buildRelativePathForLandscapeResource(landscapePath + "/" + seasonId)
		// Recording is posted to the thread controller and skipped if the book is disposed before
		// it runs; with no seasonId nothing is posted.
		Platform.getThreadController().post {
			if (!isDisposed) {
				markFileUsed(relativePath)
			}
		}
	}

	private fun applyAlpha() {
		val content = contentDob ?: throw IllegalStateException("Required value was null.")
		content.setAlpha(seasonAlpha)
	}

	/**
	 * Unlike ensureSeasonLoaded, this always reloads. It detaches the shown tree, adds the stub if
	 * enabled, cancels any running load and starts one for the current season.
	 */
	private fun startSeasonLoad() {
		val renderer = requireRenderer()
		if (contentDob != null) {
			detachSpriteTree()
		}
		if (landscapeStub == null && landscapeStubEnabled) {
			createLandscapeStub()
		}
		seasonLoadTask?.cancel()
		val seasonId = getSeasonPathOrId()
		loadingSeasonId = seasonId
		val task = createLoadTask(renderer, seasonId)
		task.start()
		seasonLoadTask = task
	}

	private fun buildSeasonPath(seasonId: String): String {
		val dirPath = getSeasonDirPath() ?: landscape.getDirPath()
		val subfolder = subfolder
		// Example: dir /l, subfolder hd and season winter give /l/hd/winter; with no subfolder the
		// result is /l/winter.
		return "${if (subfolder != null) "$dirPath/$subfolder" else dirPath}/$seasonId"
	}

	private fun ensureSeasonLoaded() {
		val newSeasonId = getSeasonPathOrId()
		val loadingSeasonId = loadingSeasonId
		// A load for the same season is left running; a load for another season is cancelled.
		if (loadingSeasonId != null) {
			if (loadingSeasonId == newSeasonId) {
				return
			}
			val task = seasonLoadTask ?: throw IllegalStateException("Required value was null.")
			task.cancel()
			seasonLoadTask = null
		}
		// A new load starts only if the shown season differs, so going back to the shown season
		// during a load just cancels that load.
		if (seasonId != newSeasonId) {
			val renderer = requireRenderer()
			if (seasonLoadTask != null) {
				throw IllegalStateException("seasonLoadTask is not null, seasonId=$newSeasonId")
			}
			this.loadingSeasonId = newSeasonId
			val task = createLoadTask(renderer, newSeasonId)
			task.start()
			seasonLoadTask = task
		}
	}

	companion object
}
