package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core

trait CoreProperty { self: Core =>
  /**
   * A bindable can be read wherever its value is expected.
   */
  implicit def bindableToValue[A](bindable: IROBindable[A]): A = bindable.v
}
