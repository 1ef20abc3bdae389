/*
 * Keeps the core's current BindableGetter in one field, which withGetter swaps for the length of a
 * block. detectBindables uses a getter that records each bindable read and then reads it silently.
 */
package norveza.cores.standard.parts

import norveza.cores.standard.Core

private[norveza] trait CoreTypesGetter { self: Core =>
  private[cores] def withBinding(newBinding: Binding[_])(expr: => Any): Unit

  final private[this] var currentGetter: BindableGetter = DefaultBindableGetter
  override def getCurrentGetter: BindableGetter = currentGetter
  override def setCurrentGetter(getter: BindableGetter): Unit = currentGetter = getter

  /**
   * Calls an expression, intercepts and returns all bindables that were read during it.
   */
  def detectBindables(expr: => Any): List[ROB[_]] = {
    var dependencys: List[ROB[_]] = Nil
    withGetter(new BindableGetter {
      def get[A](bind: ROB[A]): A = {
        // The newest read comes first, and a bindable read twice is listed twice; BindingImpl
        // applies distinct to the result.
        dependencys ::= bind
        bind.getSilent
      }
    })(expr)
    dependencys
  }
}
