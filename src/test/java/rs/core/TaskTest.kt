/*
 * Checks the task and signal machinery with tasks finished by hand. Each task test builds a
 * CompositeTask of ManualTask children and starts it. It then drives the children one at a time
 * with done(), errorFinish() or cancel() and asserts on the parent's state after each step, so the
 * order of those calls is what each test varies. The last test drives a Signal directly, with a
 * listener that removes itself during its own dispatch.
 */
package rs.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.event.Signal
import rs.core.task.CompositeTask
import rs.core.task.ManualTask

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    @Test
    fun aCompositeFinishesAfterItsChildrenAndTellsItsListeners() {
        val events = ArrayList<String>()
        val parent = CompositeTask()
        val a = ManualTask()
        val b = ManualTask()
        parent.add(a)
        parent.add(b)
        // The three listeners append to events in the order they fire, so the final assertion also
        // checks that the finish callback runs before the finish signal.
        parent.onStartSignal.add { events.add("start") }
        parent.setOnFinishCallbackFun { events.add("callback") }
        parent.onFinishSignal.add { events.add("finish") }
        parent.start()
        a.done()
        // b is still running, so finishing a alone does not finish the parent.
        assertTrue(parent.isRunning)
        // A child added while running holds the parent until it finishes too.
        val c = ManualTask()
        parent.add(c)
        b.done()
        // b is done, but c joined later and is still running, so the parent is not finished yet.
        assertFalse(parent.isFinished)
        c.done()
        assertTrue(parent.isSuccess)
        assertEquals(listOf("start", "callback", "finish"), events)
    }

    @Test
    fun aChildErrorFailsTheParentUnlessOptionalAndCanBeRetried() {
        val parent = CompositeTask()
        val optional = ManualTask().apply { setOptional(true) }
        val required = ManualTask().apply { setAllowRetry(true) }
        parent.add(optional)
        parent.add(required)
        parent.setAllowRetry(true)
        parent.start()
        // An optional child's error leaves the parent running instead of failing it.
        optional.errorFinish(RsError("error", "optional"))
        assertTrue(parent.isRunning)
        required.errorFinish(RsError("error", "required"))
        // The required child's error becomes the parent's error; its message is the second
        // argument given to RsError.
        assertEquals("required", parent.getError()?.message)

        // Both the parent and the failed child allow retry, so retry() starts the child again and
        // the parent waits for it.
        parent.retry()
        assertTrue(required.isRunning)
        required.done()
        assertTrue(parent.isSuccess)
    }

    @Test
    fun cancellingTheParentCancelsItsChildren() {
        val parent = CompositeTask()
        val child = ManualTask()
        parent.add(child)
        parent.start()
        parent.cancel()
        // Cancel reaches the running child; the parent then counts as finished but not as a
        // success.
        assertTrue(child.isCancelled)
        assertTrue(parent.isFinished)
        assertFalse(parent.isSuccess)
    }

    @Test
    fun aCancelledTaskStartedAgainCanSucceed() {
        val task = ManualTask()
        // The flag lets start() run the same task a second time, and that second run can end in
        // success after the first was cancelled.
        task.isRestartAllowed = true
        task.start()
        task.cancel()
        task.start()
        task.done()
        assertTrue(task.isSuccess)
    }

    @Test
    fun signalListenersAddedOnceOrRemovedDuringDispatch() {
        val signal = Signal()
        val calls = ArrayList<Any?>()
        val once: (Any?) -> Unit = { calls.add("once:$it") }
        // lateinit lets the lambda refer to itself, so it can remove itself while being
        // dispatched.
        lateinit var self: (Any?) -> Unit
        self = { calls.add("self:$it"); signal.remove(self) }
        signal.addOnce(once)
        signal.add(self)
        signal.dispatch(1)
        signal.dispatch(2)
        // Dispatch 2 reaches no one: addOnce dropped once after its first call and self removed
        // itself, so hasListeners() is false.
        assertEquals(listOf<Any?>("once:1", "self:1"), calls)
        assertSame(false, signal.hasListeners())
    }
}
