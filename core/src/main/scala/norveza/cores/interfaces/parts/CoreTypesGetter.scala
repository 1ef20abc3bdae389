package norveza.cores.interfaces.parts

import norveza.all._

trait CoreTypesGetter {
  self : CoreTypesDisposer with CoreTimeEvent with CoreTypesBindable =>

  trait BindableGetter {
    def get[A](bind : IROBindable[A]) : A
  }

  val DefaultBindableGetter = new BindableGetter {
    def get[A](bind : IROBindable[A]) : A = bind.getSilent
  }

  def detectBindables(expr : => Any) : List[IROBindable[_]]

  def getCurrentGetter : BindableGetter
  def setCurrentGetter(getter : BindableGetter)

  /* Executes the block `expr` and sends every `get` of a Bindable
   * to the implementation of `getter`.
   * @param getter The implementation of `get` for this `expr`.
   * @param expr The block that is executed.
   * @return Returns the result of the expression.
   */
  def withGetter[A](getter : BindableGetter)(expr : => A) : A = {
    // The current getter is only switched on the application thread.
    assert(isApplicationThread,"Please make sure, that you are using the JavaFX-Application-Thread")
    // Saved so that nested withGetter calls, or an exception thrown by expr, hand control back to
    // the caller's getter.
    val oldGetter = getCurrentGetter
    setCurrentGetter(getter)
    try {
      expr
    } finally {
      setCurrentGetter(oldGetter)
    }
  }

}
