/*
 * Checks the arithmetic and helper functions the core provides: Arithmetic instances for numbers,
 * tuples, times, colors and paints; vector operations on tuples; powers, zeros, angles and type
 * filtering; random values; averages, color mixes and sums; transform composition and bindings
 * over transforms; and the Time type's units, arithmetic, printing and conversions. Most tests run
 * outside inFX and call the functions directly. Only those that create bindables run inside it.
 * Expected values are chosen so that each can be worked out by hand.
 */
package norveza

import java.util.Date
import java.util.concurrent.TimeUnit
import javafx.geometry.Point2D
import javafx.scene.paint.{Color, CycleMethod, LinearGradient, Paint}
import javafx.scene.transform.{NonInvertibleTransformException, Scale, Translate}
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import scala.concurrent.duration.{Duration, FiniteDuration}
import norveza.util._

class MathTest {
  val core = norveza.cores.default
  import core._

  /**
   * Checks one Arithmetic instance: plus and minus of a and b, a scaled by factor, and zero.
   */
  def check[A](a: A, b: A, sum: A, difference: A, factor: Double, scaled: A, zero: A)(implicit arithmetic: Arithmetic[A]): Unit = {
    assertEquals(sum, arithmetic.plus(a, b))
    assertEquals(difference, arithmetic.minus(a, b))
    assertEquals(scaled, arithmetic.mult(a, factor))
    assertEquals(zero, arithmetic.zero)
  }

  @Test def arithmeticInstancesAddSubtractScaleAndGiveZero(): Unit = {
    check(1.5, 2.0, 3.5, -0.5, 3.0, 4.5, 0.0)
    // Scaling an Int truncates toward zero: 7 * 0.5 = 3.5 gives 2? No: 5 * 0.5 = 2.5 gives 2, and
    // -5 * 0.5 = -2.5 gives -2.
    check(5, 7, 12, -2, 0.5, 2, 0)
    assertEquals(-2, implicitly[Arithmetic[Int]].mult(-5, 0.5))
    check[(Double, Double)]((1.0, 2.0), (0.5, 4.0), (1.5, 6.0), (0.5, -2.0), 3.0, (3.0, 6.0), (0.0, 0.0))
    check[(Int, Int)]((5, -5), (1, 2), (6, -3), (4, -7), 0.5, (2, -2), (0, 0))
    check[(Double, Double, Double)]((1.0, 2.0, 3.0), (1.0, 1.0, 1.0), (2.0, 3.0, 4.0), (0.0, 1.0, 2.0), 0.5, (0.5, 1.0, 1.5), (0.0, 0.0, 0.0))
    check(2.s, 500.ms, 2500.ms, 1500.ms, 2.5, 5.s, 0.s)

    val colors = implicitly[Arithmetic[Color]]
    val half = new Color(0.5, 0.5, 0.5, 0.5)
    // 0.5003 is 512.3 / 1024, rounded down to 512 / 1024
    assertEquals(half, colors.mult(Color.WHITE, 0.5003))
    assertEquals(half, colors.plus(new Color(0.25, 0.25, 0.25, 0.25), new Color(0.2503, 0.2503, 0.2503, 0.2503)))
    assertEquals(Color.TRANSPARENT, colors.zero)
    // Color arithmetic throws when a component would go past 1, as with white times 2 or white
    // plus red.
    assertThrows(classOf[IllegalArgumentException], () => colors.mult(Color.WHITE, 2))
    assertThrows(classOf[IllegalArgumentException], () => colors.plus(Color.WHITE, Color.RED))
    assertEquals(half, colors.minus(Color.WHITE, half))

    val paints = implicitly[Arithmetic[Paint]]
    assertEquals(Color.RED, paints.plus(Color.RED, paints.zero))
    assertEquals(half, paints.minus(Color.WHITE, half))
    // Paint arithmetic works for colors, but scaling a gradient throws AssertionError.
    assertThrows(classOf[AssertionError], () => paints.mult(new LinearGradient(0, 0, 1, 1, true, CycleMethod.NO_CYCLE), 0.5))
  }

  @Test def unboxReadsBindablesAndTuplesOfThemAsPlainValues(): Unit = inFX {
    val a = :=(1.5)
    val b = :=(2)
    assertEquals(1.5, unbox(a))
    assertEquals((1.5, 2), unbox((a, b)))
    assertEquals(((1.5, 2), "x"), unbox(((a, b), "x")))
  }

  @Test def tuplesCalculateAsVectors(): Unit = {
    assertEquals((4.0, 6.0), (1.0, 2.0) + (3.0, 4.0))
    assertEquals((-2.0, -2.0), (1.0, 2.0) - (3.0, 4.0))
    assertEquals((8.0, 15.0), (2.0, 3.0) * (4.0, 5.0))
    assertEquals((2.0, 3.0), (8.0, 15.0) / (4.0, 5.0))
    // Operations are per component: 7 % 4 = 3 and 5 % 3 = 2.
    assertEquals((3.0, 2.0), (7.0, 5.0) % (4.0, 3.0))
    assertEquals((2.0, 6.0), 2.0 * (1.0, 3.0))
    assertEquals(5.0, (3.0, 4.0).length)
    assertEquals((0.6, 0.8), (3.0, 4.0).normalize)
    assertEquals(π / 2, (0.0, 1.0).angle)
    assertEquals((-2.0, 1.0), (1.0, 2.0).orthogonal)
    assertEquals((2.0, 4.0, 6.0), (1.0, 2.0, 3.0) + (1.0, 2.0, 3.0))
    assertEquals(3.0, (1.0, 2.0, 2.0).length)
    assertEquals((4, 6), (1, 2) + (3, 4))
    // Int tuples divide as integers: 7 / 2 = 3 and 9 / 2 = 4.
    assertEquals((3, 4), (7, 9) / (2, 2))
    assertEquals(5.0, (3, 4).length)
    // A mixed Int and Double tuple added to a Double tuple gives Doubles.
    assertEquals((2.0, 3.5), (1, 2.5) + (1.0, 1.0))
  }

  @Test def helpersForPowersZerosAnglesAndLists(): Unit = {
    assertEquals(1024.0, 2.0 ** 10)
    assertEquals(9.0, 3.0.square)
    assertEquals(8, 2 ** 3)
    // An Int raised to a negative power gives 0.
    assertEquals(0, 2 ** -1)
    assertEquals((0.0, 0.0, 0.0), ZERO[(Double, Double, Double)])
    assertEquals(Color.TRANSPARENT, ZERO[Color])
    assertEquals(Point2D.ZERO, ZERO[Point2D])
    assertEquals((1, 1), ONE[(Int, Int)])
    assertEquals(3, abs(-3))
    assertEquals((1.0, 2.0), abs((-1.0, 2.0)))
    val (x, y) = angleToVector(π / 2)
    assertEquals(0.0, x, 1e-12)
    assertEquals(1.0, y, 1e-12)
    assertEquals(135.0, atan2toDegrees(1, -1))
    // Degrees are brought into the range from 0 up to 360: -90 becomes 270 and 450 becomes 90.
    assertEquals(270.0, normalizeDegrees(-90))
    assertEquals(90.0, normalizeDegrees(450))
    // of keeps only the elements of the given type, in their order.
    assertEquals(List("a", "b"), List[Any](1, "a", 2.0, "b").of[String])
    assertEquals(List(1), List[Any](1, "a", 2.0).of[Int])
  }

  @Test def randomGivesValuesOfTheListedTypesAndTuples(): Unit = {
    // Random colors are fully opaque. Random Double and Float parts lie in [0, 1).
    assertEquals(1.0, random[Color].getOpacity)
    val (_, (d, _)) = random[(Int, (Double, Boolean))]
    assertTrue(d >= 0 && d < 1)
    val (_, f, _) = random[(Long, Float, Boolean)]
    assertTrue(f >= 0 && f < 1)
    // Ten random Ints must contain at least two different values.
    assertTrue(Seq.fill(10)(random[Int]).distinct.size > 1)
  }

  @Test def averagesMixesAndSums(): Unit = {
    assertEquals(4.0, average(1.0, 3.0, 4.0, 8.0))
    assertEquals((2.0, 3.0), average((1.0, 2.0), (3.0, 4.0)))
    // The average of no values is zero.
    assertEquals(0.0, average[Double]())
    assertEquals(new Color(0.5, 0, 0.5, 1), mix(Color.RED, Color.BLUE))
    val weighted = new Color(0.25, 0, 0.75, 1)
    // Weights 1 and 3 give a quarter red and three quarters blue. With a weight of 0, blue drops
    // out entirely.
    assertEquals(weighted, mix(1d -> Color.RED, 3d -> Color.BLUE))
    assertEquals(weighted, mix(Map(1d -> Color.RED, 3d -> Color.BLUE)))
    assertEquals(Color.RED, mix(0d -> Color.BLUE, 1d -> Color.RED))
    // 0 + 1 + 4 + 9 = 14. The sum of 1, 2 and 3 seconds is 6 s.
    assertEquals(14, Σ((0 to 3).toList, (x: Int) => x * x))
    assertEquals(6.s, Σ((1 to 3).toList, (i: Int) => i * second))
  }

  @Test def transformsConcatenateRaiseAndMapPoints(): Unit = {
    val t = new Translate(1, 2)
    val s = new Scale(2, 3)
    // In t * s, s is applied first: (1, 1) scales to (2, 3), then moves to (3, 5). In s * t, the
    // point first moves to (2, 3), then scales to (4, 9).
    assertEquals((3.0, 5.0), (t * s) * (1.0, 1.0))
    assertEquals((4.0, 9.0), (s * t) * (1.0, 1.0))
    assertEquals((3.0, 6.0), (t ** 3) * (0.0, 0.0))
    // A negative power repeats the inverse: two steps of (-1, -2) give (-2, -4). Power 0 is the
    // identity.
    assertEquals((-2.0, -4.0), (t ** -2) * (0.0, 0.0))
    assertEquals((5.0, 5.0), (t ** 0) * (5.0, 5.0))
    // A three-part point is moved in x and y, and its third part is unchanged.
    assertEquals((2.0, 3.0, 1.0), t * (1.0, 1.0, 1.0))
    // The inverse of a scale by zero does not exist, so a negative power throws.
    assertThrows(classOf[NonInvertibleTransformException], () => new Scale(0, 0) ** -1)
  }

  @Test def aBindingOverTransformsFollowsTheirChanges(): Unit = inFX {
    val t = new Translate(1, 2)
    val s = new Scale(2, 2)
    val point = <--(t * (0.0, 0.0))
    val point3 = <--(t * (0.0, 0.0, 0.0))
    // After t.setX(10), (1, 1) scales to (2, 2), then moves by (10, 2) to (12, 4). After s.setX(3)
    // it scales to (3, 2), giving (13, 4).
    val product = <--((t * s) * (1.0, 1.0))
    var changes = 0
    t.onTransformChanged --> { changes += 1 }
    t.setX(10)
    assertEquals((10.0, 2.0), point.v)
    assertEquals((10.0, 2.0, 0.0), point3.v)
    assertEquals((12.0, 4.0), product.v)
    // One setX is one transform change and raises the change counter to 1.
    assertEquals(1, changes)
    assertEquals(1, t.changeCounter)
    s.setX(3)
    assertEquals((13.0, 4.0), product.v)
  }

  @Test def timeUnitsCalculateAndCompare(): Unit = {
    // Each unit in nanoseconds. A month here is 30 days and a year is 365 days.
    assertEquals(List(1L, 1000L, 1000000L, 1000000000L, 60000000000L, 3600000000000L, 86400000000000L, 604800000000000L, 2592000000000000L, 31536000000000000L),
      List(nanosecond, microsecond, millisecond, second, minute, hour, day, week, month, year).map(_.nanos))
    assertEquals(90 * minute, 1.h(30).m)
    assertEquals(5000 * millisecond, 5 * second)
    assertEquals(2500.ms, 2.5 * second)
    assertEquals(1500.ms, 1.5.s)
    // % is the remainder, div is the whole count (7 s holds 2 s three times), and / between times
    // is their ratio.
    assertEquals(1.s, 7.s % 2.s)
    assertEquals(3L, 7.s div 2.s)
    assertEquals(1.5, 3.s / 2.s)
    assertEquals(250.ms, 1.s / 4)
    assertEquals(-(1.s), 1.s - 2.s)
    assertTrue(1.s < 2.s)
    assertEquals(2.s, 1.s max 2.s)
    assertEquals(1.s, 1.s min 2.s)
    assertEquals(List(1.s, 3.s), List(3.s, 1.s).sorted)
  }

  @Test def timesPrintAsClockWithinADayAndAsDatesBeyond(): Unit = {
    // 90061001 ms is 1 day, 1 hour, 1 minute, 1 second and 1 millisecond.
    assertEquals("1 days 01:01:01.001", (90061001L * millisecond).toTimeString)
    assertEquals("01:30:00.000", 1.h(30).m.toString)
    assertEquals("00:00:05.050", 5.s(50).ms.toString)
    assertEquals("00:00:00.005", 5.ms.toString)
    assertEquals("-01:30:00.000", (-(1.h(30).m)).toString)
    assertEquals("1 days 00:00:00.000", (24 * hour).toString)
    // 25 hours, and -25 hours, print as the Date that lies that many milliseconds from the epoch.
    assertEquals(new Date(90000000L).toString, (25 * hour).toString)
    assertEquals(new Date(-90000000L).toString, (-25 * hour).toString)
  }

  @Test def timesConvertToDurationsAndDates(): Unit = {
    val scalaDuration: FiniteDuration = 1500.ms
    assertEquals(FiniteDuration(1500, TimeUnit.MILLISECONDS), scalaDuration)
    val fromScala: Time = Duration(2, TimeUnit.SECONDS)
    assertEquals(2.s, fromScala)
    // A fractional 1.5 ms stays 1.5 ms in JavaFX, and 1.5 ms from JavaFX becomes 1500000 ns.
    val fx: javafx.util.Duration = 1.5.ms
    assertEquals(1.5, fx.toMillis)
    val fromFx: Time = javafx.util.Duration.millis(1.5)
    assertEquals(1500000L, fromFx.nanos)
    // 1000 days are 86400000000 ms after the epoch.
    assertEquals(new Date(86400000000L), (1000 * day).toDate)
    assertEquals(1234.ms, new Date(1234L).toTime)
  }

  @Test def sleepAndWaitPauseForFractionalMilliseconds(): Unit = {
    val lock = new Object
    val before = systemTime
    val start = System.nanoTime()
    sleep(20.5.ms)
    // Measured with nanoTime, so the full 20.5 ms, fraction included, must pass.
    assertTrue(System.nanoTime() - start >= 20500000L)
    val waitStart = System.nanoTime()
    // Object.wait takes a Time here. The check requires only 10 ms, as the fraction may be
    // dropped.
    lock.synchronized { lock.wait(10.5.ms) }
    assertTrue(System.nanoTime() - waitStart >= 10000000L)
    // Together the sleep and the wait must have taken at least 30 ms by the core's system time.
    assertTrue(systemTime - before >= 30.ms)
  }
}
