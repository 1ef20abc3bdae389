/*
 * Gives short names to tuples of two or three Doubles or two Ints.
 */
package norveza.cores.interfaces

package object parts {
  type Double2 = (Double, Double)
  type Int2 = (Int, Int)
  type Double3 = (Double, Double, Double)
}
