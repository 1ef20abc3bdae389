/*
 * Finds, at compile time, how to turn a wrapped or composite value into its plain form, and
 * applies it through unbox. Instances live in the companion's parents: the tuple and IROBindable
 * rules in MidPrioUnboxer take precedence over the LowPrioUnboxer fallback, and those rules
 * recurse into element or field types.
 */
package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core

trait CoreTypeclassUnboxer { this: Core =>
  /**
   * Delegates entirely to the implicit instance; if none resolves for A and B, the call does not
   * compile.
   */
  def unbox[A, B](x: A)(implicit unboxer: Unboxer[A, B]) = unboxer.get(x)

  /**
   * Typeclass that extracts a plain value of type B from an A
   */
  trait Unboxer[-A, B] {
    def get(x: A): B
  }
  /**
   * Because the instances sit in the companion's parent traits, every Unboxer lookup finds them
   * without imports.
   */
  object Unboxer extends MidPrioUnboxer
  trait LowPrioUnboxer {
    /**
     * This fallback accepts any implicit A => B, including Predef's identity, which ends recursion
     * such as Unboxer[Int, Int]. It sits in the parent trait, so it loses whenever a MidPrio rule
     * also applies.
     */
    implicit def normalGetValue[A, B](implicit f: A => B) = new Unboxer[A, B] {
      def get(x: A) = f(x)
    }
  }
  trait MidPrioUnboxer extends LowPrioUnboxer {
    /**
     * Recursive: Unboxer[IROBindable[Int], Int] is built from an Unboxer[Int, Int] applied to x.v.
     */
    implicit def UnboxerBindable[A, B](implicit unb: Unboxer[A, B]) = new Unboxer[IROBindable[A], B] {
      def get(x: IROBindable[A]) = unb.get(x.v)
    }
    /**
     * Each element is unboxed by its own instance, so (IROBindable[Int], String) becomes (Int,
     * String).
     */
    implicit def UnboxerTuple2[F1, F2, T1, T2](implicit f1: Unboxer[F1, T1], f2: Unboxer[F2, T2]) = new Unboxer[(F1, F2), (T1, T2)] {
      def get(x: (F1, F2)) = (f1.get(x._1), f2.get(x._2))
    }
    implicit def UnboxerTuple3[F1, F2, F3, T1, T2, T3](implicit f1: Unboxer[F1, T1], f2: Unboxer[F2, T2], f3: Unboxer[F3, T3]) = new Unboxer[(F1, F2, F3), (T1, T2, T3)] {
      def get(x: (F1, F2, F3)) = (f1.get(x._1), f2.get(x._2), f3.get(x._3))
    }
    implicit def UnboxerTuple4[F1, F2, F3, F4, T1, T2, T3, T4](implicit f1: Unboxer[F1, T1], f2: Unboxer[F2, T2], f3: Unboxer[F3, T3], f4: Unboxer[F4, T4]) = new Unboxer[(F1, F2, F3, F4), (T1, T2, T3, T4)] {
      def get(x: (F1, F2, F3, F4)) = (f1.get(x._1), f2.get(x._2), f3.get(x._3), f4.get(x._4))
    }
    implicit def UnboxerTuple5[F1, F2, F3, F4, F5, T1, T2, T3, T4, T5](implicit f1: Unboxer[F1, T1], f2: Unboxer[F2, T2], f3: Unboxer[F3, T3], f4: Unboxer[F4, T4], f5: Unboxer[F5, T5]) = new Unboxer[(F1, F2, F3, F4, F5), (T1, T2, T3, T4, T5)] {
      def get(x: (F1, F2, F3, F4, F5)) = (f1.get(x._1), f2.get(x._2), f3.get(x._3), f4.get(x._4), f5.get(x._5))
    }
    implicit def UnboxerTuple6[F1, F2, F3, F4, F5, F6, T1, T2, T3, T4, T5, T6](implicit f1: Unboxer[F1, T1], f2: Unboxer[F2, T2], f3: Unboxer[F3, T3], f4: Unboxer[F4, T4], f5: Unboxer[F5, T5], f6: Unboxer[F6, T6]) =
      new Unboxer[(F1, F2, F3, F4, F5, F6), (T1, T2, T3, T4, T5, T6)] {
        def get(x: (F1, F2, F3, F4, F5, F6)) = (f1.get(x._1), f2.get(x._2), f3.get(x._3), f4.get(x._4), f5.get(x._5), f6.get(x._6))
      }
  }
}
