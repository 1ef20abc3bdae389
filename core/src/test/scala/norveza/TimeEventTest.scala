/*
 * Tests the core's timers, frame triggers, condition triggers, FX-thread helpers and forced
 * garbage collection against the real JavaFX frame clock. Most steps hop onto the FX thread with
 * inFX, which blocks and returns the block's value, and let time pass from the test thread with
 * frames or waitUntil.
 */
package norveza

import java.lang.management.ManagementFactory
import java.util.concurrent.{CountDownLatch, TimeUnit}

import javafx.application.Platform
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import norveza.util._
import norveza.Frames.frames

import scala.jdk.CollectionConverters._

class TimeEventTest {
  val core = norveza.cores.default
  import core._

  @Test def inAtAndEveryRunOnTheFrameClock(): Unit = {
    // start fixes the frame time before any timer exists; the bindables record when the one-shot
    // fired, which cancelled timer ran, and how often every ran.
    val (start, fired, cancelled, repeats) = inFX((time, :=(List.empty[Time]), :=(0), :=(0)))
    inFX {
      // Due 200 ms after start. The two timers below are disposed before they are due, so
      // cancelled must stay 0.
      in(200.ms) --> { fired := time :: fired.v }
      (in(100.ms) --> { cancelled := 1 }).dispose()
      (at(start + 100.ms) --> { cancelled := 2 }).dispose()
    }
    val everyDisposer = inFX(every(100.ms) --> { repeats := repeats.v + 1 })
    var atOnce = false
    // start has already been reached, so the handler runs during the call and atOnce is true as
    // soon as inFX returns.
    inFX(at(start) --> { atOnce = true })
    assertTrue(atOnce)
    waitUntil(repeats.v >= 5, 5.s)
    inFX(everyDisposer.dispose())
    // count is taken after the dispose, so any repeat during the following 300 ms of frames would
    // break the last assertion.
    val count = inFX(repeats.v)
    frames(300.ms)
    val times = inFX(fired.v)
    assertEquals(1, times.length)
    assertTrue(times.head - start >= 200.ms, s"fired ${times.head - start} after the start")
    assertEquals(0, inFX(cancelled.v))
    assertEquals(count, inFX(repeats.v))
  }

  @Test def aTimerDisposedByAnotherDueAtTheSameInstantNeverRuns(): Unit = {
    val (ticks, second) = inFX((:=(0), :=(0)))
    inFX {
      var tick: Disposer = null
      var other: Disposer = null
      // This timer is registered before the two it disposes, with the same delay, and the test
      // expects it to stop both when all come due in one frame; the vars let its handler reach
      // disposers made after it.
      in(100.ms) --> { tick.dispose(); other.dispose() }
      tick = every(100.ms) --> { ticks := ticks.v + 1 }
      other = in(100.ms) --> { second := 1 }
    }
    frames(500.ms)
    assertEquals((0, 0), inFX((ticks.v, second.v)))
  }

  @Test def runLaterAndRunAsAnimationRunOnTheFXThread(): Unit = {
    val latch = new CountDownLatch(2)
    var onFX = List.empty[Boolean]
    // The latch of two lets the test thread wait until both blocks have recorded whether they ran
    // on the FX thread.
    runLater { onFX ::= Platform.isFxApplicationThread; latch.countDown() }
    runAsAnimation { onFX ::= Platform.isFxApplicationThread; latch.countDown() }
    assertTrue(latch.await(5, TimeUnit.SECONDS))
    assertEquals(List(true, true), onFX)
    // A task that schedules itself again runs once a frame, not again in the same frame.
    val times = inFX(:=(List.empty[Time]))
    // Times are prepended, so head is the latest run; head later than last shows the
    // self-scheduled runs fell in different frames.
    def task(): Unit = { times := time :: times.v; if (times.v.length < 3) runAsAnimation(task()) }
    runAsAnimation(task())
    waitUntil(times.v.length == 3, 5.s)
    val runs = inFX(times.v)
    assertTrue(runs.head > runs.last, s"all runs at ${runs.head}")
  }

  @Test def nextFrameAndEveryFrameCountFrames(): Unit = {
    // :=[Time]() starts without a value; third.isProvided turns true only once nextFrame(3) has
    // fired.
    val (start, next, third, all) = inFX((time, :=[Time](), :=[Time](), :=(List.empty[Time])))
    val everyFrameDisposer = inFX {
      nextFrame --> { next := time }
      nextFrame(3) --> { third := time }
      everyFrame --> { all := time :: all.v }
    }
    waitUntil(all.v.length >= 5 && third.isProvided, 5.s)
    inFX(everyFrameDisposer.dispose())
    // The frame already scheduled at the dispose still runs; it has run once the clock has moved on.
    frames(100.ms)
    // Reversed into firing order, so head must equal the time nextFrame saw and index 2 the time
    // nextFrame(3) saw.
    val frameTimes = inFX(all.v).reverse
    frames(100.ms)
    assertEquals(frameTimes.length, inFX(all.v).length)
    assertEquals(frameTimes.distinct, frameTimes)
    assertTrue(frameTimes.head > start)
    assertEquals(frameTimes.head, inFX(next.v))
    assertEquals(frameTimes(2), inFX(third.v))
  }

  @Test def whenRunsEachTimeTheConditionBecomesTrue(): Unit = inFX {
    val x = :=(true)
    var runs = 0
    var otherwise = 0
    // x is already true, so the handler runs during the call; otherwise counts each change to
    // false, and the test expects it to keep counting after the dispose.
    val disposer = when(x.v) --> { runs += 1 }
    disposer.otherwise { otherwise += 1 }
    assertEquals((1, 0), (runs, otherwise))
    x := false
    x := true
    assertEquals((2, 1), (runs, otherwise))
    disposer.dispose()
    x := false
    x := true
    assertEquals((2, 2), (runs, otherwise))

    val open = :=(false)
    val e = EventEmitter[Int]()
    var got = List.empty[Int]
    // The inner listener lives only while open holds, so of the three emits only 2 reaches got.
    when(open.v) ==> { e --> { (i: Int) => got ::= i } }
    e.emit(1)
    open := true
    e.emit(2)
    open := false
    e.emit(3)
    assertEquals(List(2), got)
  }

  @Test def onceWhenRunsOnlyOnce(): Unit = inFX {
    val x = :=(false)
    var runs = 0
    onceWhen(x.v) --> { runs += 1 }
    x := true
    x := false
    x := true
    assertEquals(1, runs)
    var atOnce = 0
    onceWhen(x.v) --> { atOnce += 1 }
    assertEquals(1, atOnce)

    val e = EventEmitter[Int]()
    var first = 0
    var all = List.empty[Int]
    // onceWhen on an emitter takes only the first emission; got-style prepending makes all read
    // newest first.
    onceWhen(e) --> { first += 1 }
    when(e) --> { (i: Int) => all ::= i }
    e.emit(1)
    e.emit(2)
    assertEquals(1, first)
    assertEquals(List(2, 1), all)
  }

  @Test def whenAfterNeedsTheConditionToHoldForTheWholeSpan(): Unit = {
    val (x, runs) = inFX((:=(false), :=(0)))
    inFX(whenAfter(1.s, x.v) --> { runs := runs.v + 1 })
    inFX(x := true)
    frames(100.ms)
    // x held for only 100 ms, so the one-second span is broken and no run may follow.
    inFX(x := false)
    frames(1.s)
    assertEquals(0, inFX(runs.v))
    inFX(x := true)
    waitUntil(runs.v == 1, 5.s)
    // The extra 100 ms checks that no second run follows while x stays true.
    frames(100.ms)
    assertEquals(1, inFX(runs.v))
  }

  def collections: Long = ManagementFactory.getGarbageCollectorMXBeans.asScala.map(_.getCollectionCount).sum

  @Test def forcedGCCollectsWhileATimeIsSet(): Unit = {
    val before = collections
    inFX { forcedGC = Some(50.ms) }
    assertEquals(Some(50.ms), inFX(forcedGC))
    frames(1.s)
    val collected = collections - before
    assertTrue(collected >= 5, s"$collected collections")
    inFX { forcedGC = None }
    assertEquals(None, inFX(forcedGC))
    val during = collections
    frames(500.ms)
    // Up to two collections are allowed after the reset, for ones the JVM starts on its own.
    assertTrue(collections - during <= 2)
  }

  @Test def inFXAndWaitUntilBlockTheCaller(): Unit = {
    assertEquals(Platform.isFxApplicationThread, false)
    assertTrue(inFX(Platform.isFxApplicationThread))
    // The inner call runs on the FX thread itself and must still return 3 rather than wait for
    // that thread.
    assertEquals(3, inFX(inFX(1 + 2)))
    val thrown = assertThrows(classOf[IllegalStateException], () => inFX(throw new IllegalStateException("inside")))
    assertEquals("inside", thrown.getMessage)
    val x = inFX(:=(false))
    runLater(in(100.ms) --> { x := true })
    waitUntil(x.v)
    assertTrue(inFX(x.v))
    assertThrows(classOf[AssertionError], () => waitUntil(!x.v, 1.s))
    // On the FX thread, waitUntil throws with and without a limit.
    assertThrows(classOf[Exception], () => inFX(waitUntil(x.v)))
    assertThrows(classOf[Exception], () => inFX(waitUntil(x.v, 1.s)))
  }
}
