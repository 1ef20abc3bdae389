package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core
import norveza.util.Predef.SourceLocation

trait CoreTypesBinding { self: Core =>

  /**
   * That a bindable is bound to an expression. Disposing it stops the updates.
   */
  trait IBinding[A] extends Disposer {
    def expression: () => A
    def isDisposed: Boolean
    def sourceLocation: SourceLocation
  }

  type Binding[A] = IBinding[A]
}
