package norveza.cores.interfaces.parts

import java.lang.ref.WeakReference
import java.util

import _root_.javafx.geometry
import _root_.javafx.scene.paint.Color
import _root_.javafx.scene.transform
import norveza.cores.interfaces._
import norveza.macros.Extension

import scala.collection.immutable
import scala.language.implicitConversions

trait CoreMath extends CoreMathLowPrio {
	// The self type gives access to Core members such as withGetter, isApplicationThread and the
	// bindable helpers used below.
	this: Core ⇒

	def ZERO1: Double = 0d
	def ZERO2: (Double, Double) = (0d, 0d)
	def ZERO3: (Double, Double, Double) = (0d, 0d, 0d)
	def ZERO4: (Double, Double, Double, Double) = (0d, 0d, 0d, 0d)
	def ZERO5: (Double, Double, Double, Double, Double) = (0d, 0d, 0d, 0d, 0d)
	def ZERO6: (Double, Double, Double, Double, Double, Double) = (0d, 0d, 0d, 0d, 0d, 0d)

	/**
	 * Lets Int or mixed tuples be passed where a (Double, Double) is expected, e.g. (1, 2.5)
	 * becomes (1.0, 2.5).
	 */
	implicit def int2todouble2(x: (Int, Int)) = (x._1.toDouble, x._2.toDouble)
	implicit def intdouble2todouble2(x: (Int, Double)) = (x._1.toDouble, x._2)
	implicit def doubleint2todouble2(x: (Double, Int)) = (x._1, x._2.toDouble)

	class toNthDimentions[A](x: A) {
		def to0D: Unit = ()
		def to1D: A = x
		def to2D: (A, A) = (x, x)
		def to3D: (A, A, A) = (x, x, x)
		def to4D: (A, A, A, A) = (x, x, x, x)
		def to5D: (A, A, A, A, A) = (x, x, x, x, x)
		def to6D: (A, A, A, A, A, A) = (x, x, x, x, x, x)
	}

	implicit def toNthDimentions[A](x: A) = new toNthDimentions(x)

	class ExtendDouble(x: Double) {
		def square: Double = x * x
		@inline final def **(y: Double): Double = Math.pow(x, y)

		def angleToVector = (scala.math.cos(x), scala.math.sin(x))

		/**
		 * Puts the scalar on the left, e.g. 2.0 * (1.0, 3.0) gives (2.0, 6.0).
		 */
		final def *(y: (Double, Double)): (Double, Double) = ExtendDouble2(y) * x
		final def *(y: (Double, Double, Double)): (Double, Double, Double) = ExtendDouble3(y) * x
	}

	implicit def ExtendDouble(x: Double) = new ExtendDouble(x)

	/**
	 * Scala applies only one implicit conversion per expression, so mixed tuples need a direct
	 * route to the vector operations.
	 */
	implicit def intdouble2todouble2E(x: (Int, Double)) = new ExtendDouble2((x._1.toDouble, x._2))
	implicit def doubleint2todouble2E(x: (Double, Int)) = new ExtendDouble2((x._1, x._2.toDouble))

	class ExtendDouble2(first: (Double, Double)) {
		@inline final def +(second: (Double, Double)): (Double, Double) = (first._1 + second._1, first._2 + second._2)
		@inline final def -(second: (Double, Double)): (Double, Double) = (first._1 - second._1, first._2 - second._2)
		@inline final def *(second: (Double, Double)): (Double, Double) = (first._1 * second._1, first._2 * second._2) // component wise
		@inline final def /(second: (Double, Double)): (Double, Double) = (first._1 / second._1, first._2 / second._2)
		@inline final def *(second: Double): (Double, Double) = (first._1 * second, first._2 * second) // component wise
		@inline final def /(second: Double): (Double, Double) = (first._1 / second, first._2 / second)
		@inline final def %(second: (Double, Double)): (Double, Double) = (first._1 % second._1, first._2 % second._2) // component wise

		@inline final def x = first._1
		@inline final def y = first._2

		final def unary_- : (Double, Double) = ExtendDouble2(first) * -1.0

		def length: Double = Math.sqrt(ExtendDouble(first._1).square + ExtendDouble(first._2).square)
		/**
		 * A zero-length vector gives (NaN, NaN), because 0/0 is NaN.
		 */
		def normalize: (Double, Double) = this / this.length
		def toInt2: (Int, Int) = (first._1.toInt, first._2.toInt)
		/**
		 * The result is in radians, from -π to π, measured from the positive x axis.
		 */
		def angle: Double = Math.atan2(first._2, first._1)

		/**
		 * Rotates the current vector about 90 degree. This method is a shorthand for:
		 * {{{
		 * vec2(-this.y, this.x)
		 * }}}
		 *
		 * @return the orthogonal vector of this vector.
		 */
		final def orthogonal = (-first._2, first._1)
	}

	implicit def ExtendDouble2(first: (Double, Double)) = new ExtendDouble2(first)

	class ExtendDouble3(first: (Double, Double, Double)) {
		@inline final def +(second: (Double, Double, Double)): (Double, Double, Double) = (first._1 + second._1, first._2 + second._2, first._3 + second._3)
		@inline final def -(second: (Double, Double, Double)): (Double, Double, Double) = (first._1 - second._1, first._2 - second._2, first._3 - second._3)
		@inline final def *(second: (Double, Double, Double)): (Double, Double, Double) = (first._1 * second._1, first._2 * second._2, first._3 * second._3) // component wise
		@inline final def /(second: (Double, Double, Double)): (Double, Double, Double) = (first._1 / second._1, first._2 / second._2, first._3 / second._3)
		@inline final def *(second: Double): (Double, Double, Double) = (first._1 * second, first._2 * second, first._3 * second) // component wise
		@inline final def /(second: Double): (Double, Double, Double) = (first._1 / second, first._2 / second, first._3 / second)
		@inline final def %(second: (Double, Double, Double)): (Double, Double, Double) = (first._1 % second._1, first._2 % second._2, first._3 % second._3) // component wise

		@inline final def x = first._1
		@inline final def y = first._2
		@inline final def z = first._3

		final def unary_- : (Double, Double, Double) = ExtendDouble3(first) * -1.0

		final def normalize: (Double, Double, Double) = this / this.length
		final def length: Double = Math.sqrt(ExtendDouble(first._1) ** 2.0 + ExtendDouble(first._2) ** 2.0 + ExtendDouble(first._3) ** 2.0)
	}

	implicit def ExtendDouble3(first: (Double, Double, Double)) = new ExtendDouble3(first)

	class ExtendInt(x: Int) {
		@inline final def square: Int = x * x
		/**
		 * Computed through Math.pow and truncated: 2 ** 3 is 8, 2 ** -1 is 0, and results beyond
		 * the Int range clamp to Int.MaxValue or Int.MinValue.
		 */
		@inline final def **(y: Int): Int = Math.pow(x.toDouble, y.toDouble).toInt

		final def *(y: (Double, Double)): (Double, Double) = ExtendDouble2(y) * x
		final def *(y: (Double, Double, Double)): (Double, Double, Double) = ExtendDouble3(y) * x
	}

	implicit def ExtendInt(x: Int) = new ExtendInt(x)

	class ExtendInt2(first: (Int, Int)) {
		@inline final def +(second: (Int, Int)): (Int, Int) = (first._1 + second._1, first._2 + second._2)
		@inline final def -(second: (Int, Int)): (Int, Int) = (first._1 - second._1, first._2 - second._2)
		@inline final def *(second: (Int, Int)): (Int, Int) = (first._1 * second._1, first._2 * second._2) // component wise
		/**
		 * Integer division truncates toward zero, and a zero divisor component throws
		 * ArithmeticException.
		 */
		@inline final def /(second: (Int, Int)): (Int, Int) = (first._1 / second._1, first._2 / second._2)
		@inline final def *(second: Int): (Int, Int) = (first._1 * second, first._2 * second) // component wise
		/**
		 * Multiplying by a Double widens the result, e.g. (1, 2) * 0.5 gives (0.5, 1.0).
		 */
		@inline final def *(second: Double): (Double, Double) = (first._1 * second, first._2 * second) // component wise
		@inline final def /(second: Int): (Int, Int) = (first._1 / second, first._2 / second)
		@inline final def %(second: (Int, Int)): (Int, Int) = (first._1 % second._1, first._2 % second._2) // component wise

		@inline final def x = first._1
		@inline final def y = first._2

		final def unary_- : (Int, Int) = ExtendInt2(first) * -1

		final def length: Double = Math.sqrt(ExtendDouble(first._1) ** 2.0 + ExtendDouble(first._2) ** 2.0)
	}

	implicit def ExtendInt2(first: (Int, Int)) = new ExtendInt2(first)

	class ExtendInt3(first: (Int, Int, Int)) {
		@inline final def +(second: (Int, Int, Int)): (Int, Int, Int) = (first._1 + second._1, first._2 + second._2, first._3 + second._3)
		@inline final def -(second: (Int, Int, Int)): (Int, Int, Int) = (first._1 - second._1, first._2 - second._2, first._3 - second._3)
		@inline final def *(second: (Int, Int, Int)): (Int, Int, Int) = (first._1 * second._1, first._2 * second._2, first._3 * second._3) // component wise
		@inline final def /(second: (Int, Int, Int)): (Int, Int, Int) = (first._1 / second._1, first._2 / second._2, first._3 / second._3)
		@inline final def *(second: Int): (Int, Int, Int) = (first._1 * second, first._2 * second, first._3 * second) // component wise
		@inline final def *(second: Double): (Double, Double, Double) = (first._1 * second, first._2 * second, first._3 * second) // component wise
		@inline final def /(second: Int): (Int, Int, Int) = (first._1 / second, first._2 / second, first._3 / second)
		@inline final def %(second: (Int, Int, Int)): (Int, Int, Int) = (first._1 % second._1, first._2 % second._2, first._3 % second._3) // component wise

		@inline final def x = first._1
		@inline final def y = first._2
		@inline final def z = first._3

		final def unary_- : (Int, Int, Int) = ExtendInt3(first) * -1

		final def length: Double = Math.sqrt(ExtendDouble(first._1) ** 2.0 + ExtendDouble(first._2) ** 2.0 + ExtendDouble(first._3) ** 2.0)
	}

	implicit def ExtendInt3(first: (Int, Int, Int)) = new ExtendInt3(first)

	implicit def point2ToDouble2(x: geometry.Point2D) = (x.getX, x.getY)
	implicit def point3ToDouble3(x: geometry.Point3D) = (x.getX, x.getY, x.getZ)

	/**
	 * The constant π.
	 */
	val π:Double = scala.math.Pi

	object ZeroDefined {
		private def defineZero[A](x: A) = new ZeroDefined[A] { def zero = x }

		/**
		 * Any type with an Arithmetic instance also gets its zero from it.
		 */
		implicit def fromArithmetic[A](implicit sup: Arithmetic[A]) = new ZeroDefined[A] { def zero = sup.zero }

		implicit val zeroPoint2D = defineZero(geometry.Point2D.ZERO)
		implicit val zeroPoint3D = defineZero(geometry.Point3D.ZERO)
	}

	trait ZeroDefined[A] {
		def zero: A
	}

	def ZERO[A](implicit sup: ZeroDefined[A]): A = sup.zero

	object OneDefined {
		private def defineOne[A](x: A) = new OneDefined[A] { def one = x }

		implicit val int1 = defineOne(1: Int)
		implicit val int2 = defineOne((1: Int, 1: Int))
		implicit val int3 = defineOne((1: Int, 1: Int, 1: Int))
		implicit val int4 = defineOne((1: Int, 1: Int, 1: Int, 1: Int))

		implicit val double1 = defineOne(1d: Double)
		implicit val double2 = defineOne((1d: Double, 1d: Double))
		implicit val double3 = defineOne((1d: Double, 1d: Double, 1d: Double))
		implicit val double4 = defineOne((1d: Double, 1d: Double, 1d: Double, 1d: Double))
	}

	trait OneDefined[A] {
		def one: A
	}

	type One[A] = OneDefined[A]

	def ONE[A](implicit sup: One[A]): A = sup.one

	def √(x: Double) = Math.sqrt(x)
	/**
	 * Calculates the length of the tuple.
	 *
	 * @return the length
	 */
	def length(x: (Double, Double)) = x.length

	def length(x: (Double, Double, Double)) = x.length

	def abs(x: Double) = x.abs
	def abs(x: Int) = x.abs
	def abs(x: (Double, Double)): (Double, Double) = (x._1.abs, x._2.abs)

	object RandomGenerator {
		/**
		 * A single generator is shared by every instance below.
		 */
		private val r = new util.Random()
		implicit val randomFill = new RandomGenerator[Color] {
			// Each channel is uniform in [0, 1), and the color is always fully opaque.
			def generateRandom(): Color = new Color(r.nextDouble(), r.nextDouble(), r.nextDouble(), 1d)
		}

		implicit val randomBoolean = new RandomGenerator[Boolean] {
			def generateRandom(): Boolean = r.nextBoolean()
		}
		implicit val randomInt = new RandomGenerator[Int] {
			def generateRandom(): Int = r.nextInt()
		}
		implicit val randomLong = new RandomGenerator[Long] {
			def generateRandom(): Long = r.nextLong()
		}
		implicit val randomDouble = new RandomGenerator[Double] {
			def generateRandom(): Double = r.nextDouble()
		}
		implicit val randomFloat = new RandomGenerator[Float] {
			def generateRandom(): Float = r.nextFloat()
		}
		/**
		 * Tuple generators are built from their component generators, so nested tuples such as
		 * (Int, (Double, Boolean)) resolve too.
		 */
		implicit def randomTuple2[A: RandomGenerator, B: RandomGenerator] = new RandomGenerator[(A, B)] {
			def generateRandom(): (A, B) = (random[A], random[B])
		}
		implicit def randomTuple3[A: RandomGenerator, B: RandomGenerator, C: RandomGenerator] = new RandomGenerator[(A, B, C)] {
			def generateRandom(): (A, B, C) = (random[A], random[B], random[C])
		}
	}

	trait RandomGenerator[A] {
		def generateRandom(): A
	}

	/**
	 * Generates a random value of `A`.
	 *
	 * @return a new calculated random value.
	 */
	def random[A](implicit sup: RandomGenerator[A]): A = sup.generateRandom()

	/**
	 * Keeps only the elements of the list which are of type `A`.
	 *
	 * @tparam A the type of the elements to keep
	 */
	class extendList[B](x: List[B]) {
		/**
		 * The Manifest lets the `y: A` pattern check the runtime class, which erasure would
		 * otherwise hide.
		 */
		def of[A: Manifest]: List[A] = x.flatMap {
			case y: A ⇒ Some(y)
			case _ ⇒ None
		}
	}

	implicit def extendList[B](x: List[B]) = new extendList(x)

	class extendedListWithSum[T](list: Seq[T])(implicit sup: Arithmetic[T]) {
		/**
		 * An empty sequence gives the zero of T.
		 */
		def total: T = list.fold(sup.zero)((a, b) ⇒ sup.ops.ops(a) + b)
	}

	implicit def extendedListWithSum[T](list: Seq[T])(implicit sup: Arithmetic[T]) = new extendedListWithSum(list)(sup)

	/**
	 * Calculates the arithmetic average of all the arguments.
	 *
	 * @param args the arguments
	 * @tparam T the type
	 * @return the arithmetic average
	 */
	def average[T](args: T*)(implicit sup: Arithmetic[T]): T = {
		// Each argument is divided by the count before summing, e.g. average(2.0, 4.0) is 1.0 +
		// 2.0 = 3.0. With no arguments nothing is divided, and the result is the zero of T.
		val parts = args.map(sup.ops.ops(_) / args.length)
		parts.total
	}

	/**
	 * Mixes the colors to a single colors. This is the same as calling [[average()]] for colors.
	 *
	 * @param args the colors to mix
	 * @return the mixed color
	 */
	def mix(args: Color*): Color = average(args: _*)

	/**
	 * Mixes the colors defined by a map with the double as their factors.
	 *
	 * Note that the sum of all factors does not have to be 1. The factors are automatically scaled.
	 *
	 * Example:
	 * {{{
	 * mix(Map(
	 *   0d -> BLUE,
	 *   1d -> RED
	 * ))
	 * }}}
	 *
	 * @param map the colors with their factors
	 * @return the mixed colors
	 */
	def mix(map: immutable.Map[Double, Color]): Color = mix(map.toList: _*)

	/**
	 * Mixes the colors defined by a tuple with the double as their factors.
	 *
	 * Note that the sum of all factors does not have to be 1. The factors are automatically scaled.
	 *
	 * Example:
	 * {{{
	 * mix(
	 *   0d -> BLUE,
	 *   1d -> RED
	 * )
	 * }}}
	 *
	 * @param args the colors with their factors
	 * @return the mixed colors
	 */
	def mix(args: (Double, Color)*)(implicit a: Unit = ()): Color = {
		// the second parameter list keeps the erased signature apart from [[mix(Color*)]]
		val sup = implicitly[Arithmetic[Color]]
		val zero = ZERO[Color]
		// Factors 1 and 3 give the weights 0.25 and 0.75. With no arguments the sum is 0, no part
		// is computed, and the result is the zero color.
		val sumOfFactors = args.map { _._1 }.sum
		val parts = args.map {
			case (factor, value) =>
				sup.ops.ops(value) * (factor / sumOfFactors)
		}
		parts.total
	}

	/**
	 * Generates a sum of all values defined by `x` and `fun`.
	 *
	 * Example:
	 * {{{
	 * val x = Σ((0 to 3).toList, { x ⇒ x * x }) // x = 0 + 1 + 4 + 9 = 14
	 * }}}
	 *
	 * @note This takes a list instead of [[Range]], because otherwise there would be type inference problems.
	 *
	 * @param x the list to iterate
	 * @param fun the function which provides the return value for each iteration
	 * @return the sum
	 */
	def Σ[A, B](x: List[A], fun: A ⇒ B)(implicit sup: Arithmetic[B]): B = {
		// An empty list gives the zero of B.
		x.map(fun).fold(sup.zero)(sup.ops.ops(_) + _)
	}

	/**
	 * Converts an angle to a vector with the length of 1.
	 *
	 * @return the corresponding vector with the length of 1
	 */
	def angleToVector(x: Double) = x.angleToVector

	def orthogonal(x: (Double, Double)) = x.orthogonal

	/**
	 * Calculates the angle of a vector in degrees.
	 *
	 * @param a component y
	 * @param b component x
	 * @return the angle for the given vector (x, y) in degrees from -180 to 180
	 */
	def atan2toDegrees(a: Double, b: Double): Double = Math.toDegrees(Math.atan2(a, b))

	/**
	 * Java's % keeps the sign of the dividend, so adding 360 before the second % maps into [0,
	 * 360): -90 becomes 270 and 450 becomes 90.
	 */
	def normalizeDegrees(x: Double): Double = (x % 360 + 360) % 360

	final class ExtensionTransform(first: transform.Transform) {
		/**
		 * Lazy, so the event and its listener are created only once per extension.
		 */
		lazy val onTransformChanged = first.onTransformChangedProperty.toEvent

		/**
		 * Simple counter which increments everytime the transform has changed.
		 * Use this in your bindable implementation to create a dependency on the Transform.
		 */
		lazy val changeCounterBindable: IBindable[Int] = withGetter(DefaultBindableGetter) {
			withDetectDisposer(DefaultDetectDisposer) {
				implicit val implicitBindableName: String = "changeCounter"
				// The counter starts at 0 and goes up by one for each transform change event.
				val x = :=[Int](0)
				onTransformChanged --> { x := x.v + 1 }
				x
			}
		}

		def changeCounter: Int = changeCounterBindable.v

		def changeCounter_=(value: Int): Unit = changeCounterBindable.set(value, "CoreMath.scala:226")
	}

	/**
	 * This is a private key per CoreMath instance, so separate instances keep separate extensions
	 * on the same transform.
	 */
	private val extensionMarker = new Object
	implicit def toExtensionTransform(first: transform.Transform): ExtensionTransform = {
		// the extension is cached in a map which is weakly attached to the transform
		if (!norveza.macros.Extension.weakMap.containsKey(first)) {
			val map = new util.HashMap[AnyRef, AnyRef]()
			norveza.macros.Extension.setRef(first, map, transformRefSetter)
			norveza.macros.Extension.weakMap.put(first, new WeakReference(map))
		}
		// The map comes back through the stored WeakReference.
		val map = norveza.macros.Extension.weakMap.get(first).get()
		map.get(extensionMarker) match {
			case null ⇒
				// Creating the extension only once per transform means the change listener is
				// registered only once.
				val x = withGetter(DefaultBindableGetter)(withDetectDisposer(DefaultDetectDisposer)(new ExtensionTransform(first)))
				map.put(extensionMarker, x)
				x
			// Any other value stored under the marker throws a MatchError.
			case x: ExtensionTransform ⇒ x
		}
	}

	class ExtendsTransform(first: transform.Transform) {

		/**
		 * Multiplies two transformations, by creating a new transformation that first applies the
		 * right transformation and then the left transformation.
		 */
		def *(second: transform.Transform) = {
			// Reading both counters on the application thread makes a surrounding binding depend
			// on changes to either operand. Off that thread the read is skipped.
			if (isApplicationThread) {
				toExtensionTransform(first).changeCounter
				toExtensionTransform(second).changeCounter
			}
			first.createConcatenation(second)
		}

		def **(i: Int): transform.Transform = {
			// A power of 0 gives an identity translate, and a negative power raises the inverse,
			// so t ** -2 is inverse(t) ** 2.
			if (i == 0)
				new transform.Translate(0, 0, 0)
			else if (i <= 0)
				// createInverse throws NonInvertibleTransformException for a singular transform.
				first.createInverse() ** -i
			else if (i == 1)
				first
			else
				// t ** 3 expands to t * (t * t), so the recursion depth is i.
				first * (first ** (i - 1))
		}

		/**
		 * Applies the transformation to the vector and returns the result.
		 */
		def *(second: (Double, Double)): (Double, Double) = {
			if (isApplicationThread) {
				// This creates the same change dependency as the product above, but only on this
				// one transform.
				toExtensionTransform(first).changeCounter
			}
			// The vector goes through Point2D and back, because Transform.transform works on
			// points.
			point2ToDouble2(first.transform(Double2Topoint2(second)))
		}

		/**
		 * Applies the transformation to the vector and returns the result.
		 */
		def *(second: (Double, Double, Double)): (Double, Double, Double) = {
			if (isApplicationThread) {
				toExtensionTransform(first).changeCounter
			}
			point3ToDouble3(first.transform(Double3Topoint3(second)))
		}
	}

	implicit def ExtendsTransform(first: transform.Transform): ExtendsTransform = new ExtendsTransform(first)
}
