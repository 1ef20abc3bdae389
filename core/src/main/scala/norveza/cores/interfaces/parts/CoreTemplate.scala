/*
 * Wraps any value in a Dynamic Extension that implicitly converts back to it.
 */
package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core

trait CoreTemplate { self: Core =>
  class Extension[A](val extended: A) extends scala.Dynamic
  object Extension { implicit def getExtended[A](x: Extension[A]): A = x.extended }
}
