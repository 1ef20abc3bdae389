package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core
import norveza.util.Predef.SourceLocation

trait CoreConstructors extends CoreTypesBindable with CoreTypesEvent with lowPrio { self: Core =>

  /**
   * A new bindable without value, in error until it gets one.
   */
  def :=[A]()(implicit location: SourceLocation, name: BindableName): B[A] = createBindable[A]()

  def :=[A](value: A)(implicit location: SourceLocation, name: BindableName): B[A] = createBindable[A](value)

  /**
   * A new bindable bound to expr.
   */
  def <--[A](expr: => A)(implicit location: SourceLocation, name: BindableName): B[A] = {
    val result = createBindable[A]()
    result.bindStrong(expr)
    result
  }
}
