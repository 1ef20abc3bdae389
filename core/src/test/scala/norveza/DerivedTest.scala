/*
 * Checks what the default core derives from bindables: values and deltas relative to the last
 * frame, timed assignments and bindings, bidirectional bindings, and virtual bindables that map
 * another one. Each test creates and reads bindables inside inFX and lets real frames pass through
 * Frames.frames between reads, so frame-dependent values are compared after the clock has moved.
 * Results that depend on frame length are compared with a tolerance or worked out from the
 * measured time.
 */
package norveza

import javafx.animation.Interpolator
import javafx.scene.paint.Color
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import norveza.util._
import norveza.Frames.frames

class DerivedTest {
  val core = norveza.cores.default
  import core._

  @Test def prevDeltaAndDiffCompareWithTheLastFrame(): Unit = {
    val x = inFX(:=(10.0))
    // Reads the history of x while it still holds 10, before the frames pass.
    inFX((x.prev, ΔΔΔ(x.v)))
    frames(50.ms)
    val (changed, nextFrameValues) = inFX {
      x := 13.0
      // x has held 10 and now becomes 13. So prev is 10, and Δ, ΔΔ and ΔΔΔ are all 3 because the
      // earlier deltas were 0. prev(x.v * 2) is 20. diff is a rate, so multiplying it by the frame
      // length in seconds gives back 3.
      val values = (x.prev, Δ(x.v), x.Δ, ΔΔ(x.v), ΔΔΔ(x.v), prev(x.v * 2), diff(x.v) * (Δ(time) / second), x.diff * (Δ(time) / second))
      val next = :=[(Double, Double, Double, Double)]()
      // On the following frame x stays 13. So prev is 13 and Δ is 0. ΔΔ is 0 - 3 = -3 and ΔΔΔ is
      // -3 - 3 = -6.
      nextFrame --> { next := ((x.prev, Δ(x.v), ΔΔ(x.v), ΔΔΔ(x.v))) }
      (values, next)
    }
    // The last two fields depend on the frame length, so they are zeroed here and checked with a
    // tolerance below.
    assertEquals((10.0, 3.0, 3.0, 3.0, 3.0, 20.0), changed.copy(_7 = 0, _8 = 0).productIterator.take(6).toList match {
      case List(a, b, c, d, e, f) => (a, b, c, d, e, f)
    })
    assertEquals(3.0, changed._7, 1e-9)
    assertEquals(3.0, changed._8, 1e-9)
    waitUntil(nextFrameValues.isProvided, 5.s)
    assertEquals((13.0, 0.0, -3.0, -6.0), inFX(nextFrameValues.v))

    val (setByDelta, setByUpdate) = inFX {
      x := 1.0
      val before = x.prev
      // Setting a delta sets the value relative to prev, not to the current value. So x.Δ = 5 and
      // then Δ(x) = 4 give differences of 5 and 4, not 9.
      x.Δ = 5.0
      val first = x.v - before
      Δ(x) = 4.0
      (first, x.v - before)
    }
    assertEquals((5.0, 4.0), (setByDelta, setByUpdate))
  }

  @Test def animatedAssignmentMovesToItsEndValueAndCallsBack(): Unit = {
    val x = inFX(:=(0.0))
    var finished = List.empty[Int]
    // finished is built by prepending, so List(2, 1) in the assertion means the callbacks ran in
    // the order they were added.
    val assigned = inFX { x := (20.0 in 1.s).onFinished(finished ::= 1).onFinished(finished ::= 2); time }
    frames(500.ms)
    // The fraction of the second that has passed is capped at 1, and by default the value grows
    // linearly: 20 * gone.
    val (halfway, gone) = inFX((x.v, (time - assigned) / 1.s min 1.0))
    assertEquals(20.0 * gone, halfway, 1e-9)
    waitUntil({ time; finished.nonEmpty }, 5.s)
    assertEquals(20.0, inFX(x.v))
    assertEquals(List(2, 1), finished)

    val (start, eased, easedStart) = inFX {
      // startAt(10.0) makes x start at 10, and the interpolator that always returns 0 keeps it
      // there until the animation ends at 40.
      x := (40.0 in 1.s).startAt(10.0).using(_ => 0.0)
      val eased = :=(0.0)
      eased := (10.0 in 1.s).using(Interpolator.EASE_BOTH)
      (x.v, eased, time)
    }
    assertEquals(10.0, start)
    frames(300.ms)
    val (shaped, easedNow, progress) = inFX((x.v, eased.v, (time - easedStart) / 1.s min 1.0))
    assertEquals(if (progress < 1) 10.0 else 40.0, shaped)
    assertEquals(10 * Interpolator.EASE_BOTH.interpolate(0.0, 1.0, progress), easedNow, 1e-9)
    // A new timed assignment replaces the one still running, so x ends at -20.
    inFX(x := (-20.0 in 200.ms))
    frames(1200.ms)
    assertEquals(-20.0, inFX(x.v))
  }

  @Test def animatedBindingKeepsFollowingItsTarget(): Unit = {
    val (x, target) = inFX((:=(0.0), :=(10.0)))
    inFX(x <-- (target.v in 300.ms))
    frames(600.ms)
    assertEquals(10.0, inFX(x.v))
    inFX(target := 30.0)
    // The expected value is 30 when read in the same inFX call that changed the target.
    assertEquals(30.0, inFX(x.v))
  }

  @Test def animatedAssignmentWorksForEachArithmetic(): Unit = {
    // One bindable for each of the Int, tuple, Time and Color arithmetics that animated assignment
    // uses.
    val (i, t, d, c) = inFX((:=(0), :=((0.0, 0.0)), :=(0.s), :=(Color.BLACK)))
    inFX {
      i := (10 in 200.ms)
      t := ((2.0, 4.0) in 200.ms)
      d := (2.s in 200.ms)
      c := (Color.WHITE in 200.ms)
    }
    frames(500.ms)
    assertEquals((10, (2.0, 4.0), 2.s, Color.WHITE), inFX((i.v, t.v, d.v, c.v)))
  }

  @Test def bidirectionalBindingFollowsTheLastAssignedSide(): Unit = inFX {
    val a = :=(1)
    val b = :=(2)
    // After binding, a takes b's value, 2. Then whichever side is assigned last sets both.
    val disposer = a bindBidirectional b
    assertEquals(2, a.v)
    b := 5
    assertEquals(5, a.v)
    a := 7
    assertEquals(7, b.v)
    b := 9
    assertEquals(9, a.v)
    disposer.dispose()
    a := 100
    b := 50
    assertEquals((100, 50), (a.v, b.v))

    val t = :=((1, 2))
    val x = :=(0)
    val y = :=(0)
    // A tuple bindable bound to a pair of bindables takes their values, here (0, 0), and writes
    // its parts back to them.
    t bindBidirectional ((x, y))
    assertEquals((0, 0), t.v)
    x := 3
    assertEquals((3, 0), t.v)
    t := ((5, 6))
    assertEquals((5, 6), (x.v, y.v))
    y := 8
    assertEquals((5, 8), t.v)
  }

  @Test def virtualBindablesMapTheirOriginal(): Unit = inFX {
    val celsius = :=(100.0)
    // 100 °C maps to 100 * 9 / 5 + 32 = 212 °F. Assigning fahrenheit writes celsius through the
    // inverse function.
    val fahrenheit = VB(celsius, (c: Double) => c * 9 / 5 + 32, (f: Double) => (f - 32) * 5 / 9)
    assertEquals(212.0, fahrenheit.v)
    var seen = List.empty[Double]
    fahrenheit --> { (f: Double) => seen ::= f }
    val doubled = <--(fahrenheit.v * 2)
    fahrenheit := 32.0
    assertEquals(0.0, celsius.v)
    assertEquals(64.0, doubled.v)
    val input = :=(50.0)
    fahrenheit <-- input.v
    assertEquals(10.0, celsius.v)
    input := 212.0
    assertEquals(100.0, celsius.v)
    // The list is newest first. It holds 212 from registering the listener, then 32, then 50 from
    // binding to input, then 212.
    assertEquals(List(212.0, 50.0, 32.0, 212.0), seen)

    val plusOne = createVirtualROBindable(celsius)(_ + 1)
    val fromText = createVirtualSOBindable(celsius)((s: String) => s.toDouble)
    // "7" is written to celsius as 7.0, so plusOne reads 8.
    fromText.setValue("7")
    assertEquals(8.0, plusOne.v)
    val e = EventEmitter[Int]()
    var mapped = List.empty[Int]
    createVirtualEvent(e)(_ * 10) --> { (x: Int) => mapped ::= x }
    e.emit(2)
    assertEquals(List(20), mapped)
  }
}
