/*
 * Supplies a type class for adding, subtracting, scaling by a Double and dividing values, with a
 * neutral zero, plus implicit instances for Double, Int, Double2, Int2, Double3, Time, JavaFX
 * Color and Paint. The instances are implicit vals in the Arithmetic companion, so generic code
 * finds them by implicit search. Importing an instance's ops member adds infix operators that
 * delegate to that same instance. The self-type means the trait is only ever mixed into a Core.
 */
package norveza.cores.interfaces.parts

import _root_.javafx.scene.paint.{Color, Paint}

import norveza.cores.interfaces.Core

trait CoreTypeclassArithmetic { this: Core =>

  /**
    * A type class for objects that can be added and multiplied. Defines a neutral element
    * (zero).
    * Comes with the infix operations provided by [[Arithmetic#ops]].
    *  @tparam A the type for which [[Core#Arithmetic]] is implemented
    *
    */
  trait Arithmetic[A] {
    def mult(x: A, factor: Double): A

    def plus(x: A, y: A): A

    def zero: A

    /**
     * The default adds the second operand scaled by -1.0, so an instance needs only mult, plus and
     * zero. Every instance in the companion overrides it anyway.
     */
    def minus(x: A, y: A): A = plus(x, mult(y, -1.0))

    /**
     * The default multiplies by 1 / divisor; the Int instance divides directly, since the
     * rounded reciprocal can put a whole quotient just below it, e.g. 49 * (1 / 49.0) < 1.
     */
    def div(x: A, divisor: Double): A = mult(x, 1 / divisor)

    object ops {

      /**
       * Each operator calls back into the enclosing instance, so that instance's overrides apply.
       * For example, after importing Arithmetic.supportInt.ops._, the expression 7 / 2.0 runs the
       * Int div.
       */
      implicit class ops(first: A) {
        def *(second: Double): A = mult(first, second)
        def /(second: Double): A = div(first, second)
        def +(second: A): A = plus(first, second)
        def -(second: A): A = minus(first, second)
      }

    }
  }

  object Arithmetic {
    implicit val supportDouble: Arithmetic[Double] = new Arithmetic[Double] {
      override def minus(x: Double, y: Double): Double = x - y
      override def mult(x: Double, factor: Double): Double = x * factor
      override def plus(x: Double, y: Double): Double = x + y
      override def zero: Double = 0d
    }
    implicit val supportInt: Arithmetic[Int] = new Arithmetic[Int] {
      override def minus(x: Int, y: Int): Int = x - y
      // The product is computed as a Double and then truncated toward zero: 7 * 0.5 = 3.5 becomes
      // 3, and -7 * 0.5 = -3.5 becomes -3.
      override def mult(x: Int, factor: Double): Int = (x * factor).toInt
      // The quotient is truncated as well, so 7 / 2.0 = 3.5 gives 3.
      override def div(x: Int, divisor: Double): Int = (x / divisor).toInt
      override def plus(x: Int, y: Int): Int = x + y
      override def zero: Int = 0
    }
    implicit val supportDouble2: Arithmetic[Double2] = new Arithmetic[Double2] {
      override def minus(x: (Double, Double), y: (Double, Double)): (Double, Double) = x - y
      override def mult(x: (Double, Double), factor: Double): (Double, Double) = x * factor
      override def plus(x: (Double, Double), y: (Double, Double)): (Double, Double) = x + y
      override def zero: Double2 = (0d, 0d)
    }
    implicit val supportInt2: Arithmetic[Int2] = new Arithmetic[Int2] {
      override def minus(x: (Int, Int), y: (Int, Int)): (Int, Int) = x - y
      // The components are scaled through the Double2 operator and then converted back with
      // toInt2.
      override def mult(x: (Int, Int), factor: Double): Int2 = (x * factor).toInt2
      override def plus(x: (Int, Int), y: (Int, Int)): (Int, Int) = x + y
      override def zero: Int2 = (0, 0)
    }
    implicit val supportDouble3: Arithmetic[Double3] = new Arithmetic[Double3] {
      override def minus(x: (Double, Double, Double), y: (Double, Double, Double)): (Double, Double, Double) = x - y
      override def mult(x: (Double, Double, Double), factor: Double): (Double, Double, Double) = x * factor
      override def plus(x: (Double, Double, Double), y: (Double, Double, Double)): (Double, Double, Double) = x + y
      override def zero: (Double, Double, Double) = (0d, 0d, 0d)
    }
    implicit val supportTime: Arithmetic[Time] = new Arithmetic[Time] {
      override def minus(x: Time, y: Time): Time = x - y
      override def mult(x: Time, factor: Double): Time = x * factor
      override def plus(x: Time, y: Time): Time = x + y
      override def zero: Time = 0.s
    }
    implicit val supportColor: Arithmetic[Color] = new Arithmetic[Color] {
      // Cuts the value down to a multiple of 2^-10 (1/1024). For example, 0.5005 % 0.0009765625 =
      // 0.0005, which leaves exactly 0.5.
      private def roundDouble(d: Double): Double = d - d % (2.0 ** -10)
      // Opacity is scaled too, so a factor of 0.5 also halves the alpha. The JavaFX Color
      // constructor throws for components above 1, so a factor greater than 1 can throw.
      override def mult(color: Color, factor: Double): Color = new Color(
        roundDouble(color.getRed * factor),
        roundDouble(color.getGreen * factor),
        roundDouble(color.getBlue * factor),
        roundDouble(color.getOpacity * factor))
      // Sums above 1 throw in the Color constructor; for example, red 0.6 + 0.6 = 1.2.
      override def plus(first: Color, second: Color): Color = new Color(
        roundDouble(first.getRed + second.getRed),
        roundDouble(first.getGreen + second.getGreen),
        roundDouble(first.getBlue + second.getBlue),
        roundDouble(first.getOpacity + second.getOpacity))
      // Component-wise, since scaling by -1.0 always throws; differences below 0 throw as well.
      override def minus(first: Color, second: Color): Color = new Color(
        roundDouble(first.getRed - second.getRed),
        roundDouble(first.getGreen - second.getGreen),
        roundDouble(first.getBlue - second.getBlue),
        roundDouble(first.getOpacity - second.getOpacity))
      // Transparent black, which leaves any color unchanged under plus.
      override def zero: Color = new Color(0, 0, 0, 0)
    }
    /**
     * The refinement fixes the result types of mult, plus and zero to Color, so callers get a
     * Color without a cast. Minus is not in the refinement, so through this val's type it returns
     * Paint.
     */
    implicit val supportPaintAsColor: Arithmetic[Paint] {
      def mult(color: Paint, factor: Double): Color

      def plus(first: Paint, second: Paint): Color

      def zero: Color
    } = new Arithmetic[Paint] {
      override def mult(color: Paint, factor: Double): Color = {
        // Any Paint that is not a Color fails here with an AssertionError before the cast is
        // reached.
        assert(color.isInstanceOf[Color], s"The method * only works for Paint, when the first operand ($color) is of type Color!")
        supportColor.mult(color.asInstanceOf[Color], factor)
      }
      override def plus(first: Paint, second: Paint): Color = {
        assert(first.isInstanceOf[Color], s"The method + only works for Paint, when the first operand ($first) is of type Color!")
        assert(second.isInstanceOf[Color], s"The method + only works for Paint, when the second operand ($second) is of type Color!")
        supportColor.plus(first.asInstanceOf[Color], second.asInstanceOf[Color])
      }
      // Overridden so both operands are checked and the work goes to the component-wise Color
      // minus, not the default scaling by -1.0.
      override def minus(first: Paint, second: Paint): Color = {
        assert(first.isInstanceOf[Color], s"The method - only works for Paint, when the first operand ($first) is of type Color!")
        assert(second.isInstanceOf[Color], s"The method - only works for Paint, when the second operand ($second) is of type Color!")
        supportColor.minus(first.asInstanceOf[Color], second.asInstanceOf[Color])
      }
      override def zero: Color = supportColor.zero
    }
  }
}
