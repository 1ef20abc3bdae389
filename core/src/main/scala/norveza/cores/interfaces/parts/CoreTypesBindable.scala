package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core
import norveza.util.Predef.SourceLocation

trait CoreTypesBindable { self: Core =>

  /**
   * The debug name of a bindable, by default the name of the val that holds it.
   */
  type BindableName = String

  /**
   * Thrown on reading a bindable that holds an exception instead of a value.
   */
  class BindableHasException(cause: Throwable, msg: String) extends Exception(msg, cause)

  /**
   * Held by a bindable created without a value.
   */
  object UndefinedBindableException extends Exception("The bindable has no value yet")

  /**
   * A bindable that can be read and listened to.
   */
  trait IROBindable[A] extends EventLike[A] with ICanReference[Binding[A]] {
    type tt = A

    /**
     * Reads through the current BindableGetter, so a binding that reads it depends on it.
     */
    def get(): A
    /**
     * Reads without tracking; throws BindableHasException while the bindable holds an exception.
     */
    def getSilent(): A
    def isProvided: Boolean
    def hasError: Boolean
    def onChange: Event[A]
    def onBindingChanged(fun: Binding[A] => Unit): Disposer
    def binding: Binding[A]
    def allBindings: List[Binding[A]]
    def getExpression: () => A
    def sourceLocationConstructor: SourceLocation
    def sourceLocationValue: SourceLocation
    def bindableName: String

    def v: A = get()

    /**
     * Extension objects (prev, Δ, ...) cached per bindable.
     */
    lazy val extensionMap: java.util.Map[AnyRef, AnyRef] = new java.util.HashMap[AnyRef, AnyRef]()

    def toROB: ROB[A] = toROBindable(this)

    /**
     * Like `-->`, and runs f at once with the current value.
     */
    def -->*(f: A => Any): Disposer = {
      val result = triggerOnChange(f)
      f(getSilent())
      result
    }
  }

  /**
   * A bindable that can be set and bound.
   */
  trait ISOBindable[A] {
    def setValue(value: A)(implicit location: SourceLocation): Unit
    def setException(exception: Throwable)(implicit location: SourceLocation): Unit
    def bindStrong(expr: => A)(implicit location: SourceLocation): Binding[A]
    def bindWeak(expr: => A)(implicit location: SourceLocation): Binding[A]

    def set(value: A)(implicit location: SourceLocation): Unit = setValue(value)

    /**
     * Sets the value with the location written out as "file:line".
     */
    def set(value: A, location: String): Unit = {
      val colon = location.lastIndexOf(':')
      setValue(value)(SourceLocation(location.take(colon), location.drop(colon + 1).toInt))
    }

    def :=[C](value: C)(implicit unboxer: Unboxer[C, A], location: SourceLocation): Unit = setValue(unboxer.get(value))

    def <--[C](expr: => C)(implicit unboxer: Unboxer[C, A], location: SourceLocation): Binding[A] = bindStrong(unboxer.get(expr))
  }

  trait IBindable[A] extends IROBindable[A] with ISOBindable[A] {
    // the animated assignments, `x := (20.0 in 1.s)` and `x <-- (expr in 1.s)`
    def :=[X](special: BindingIn[X])(implicit fend: Unboxer[X, A], support: Arithmetic[A], location: SourceLocation): Disposer =
      special.assign(this)(fend, support, location.toString)
    def <--[X](special: BindingIn[X])(implicit fend: Unboxer[X, A], support: Arithmetic[A], location: SourceLocation): Disposer =
      special.bind(this)(fend, support, location.toString)
    def :=[X, C](special: BindingInStart[X, C])(implicit fend: Unboxer[X, A], support: Arithmetic[A], fstart: Unboxer[C, A], location: SourceLocation): Disposer =
      special.assign(this)(fend, support, fstart, location.toString)
    def <--[X, C](special: BindingInStart[X, C])(implicit fend: Unboxer[X, A], support: Arithmetic[A], fstart: Unboxer[C, A], location: SourceLocation): Disposer =
      special.bind(this)(fend, support, fstart, location.toString)
  }

  type ROBindable[A] <: IROBindable[A]
  type SOBindable[A] <: ISOBindable[A]
  type Bindable[A] <: IBindable[A]
  type ROB[A] = ROBindable[A]
  type SOB[A] = SOBindable[A]
  type B[A] = Bindable[A]

  def toROBindable[A](bindable: IROBindable[A]): ROB[A]

  /**
   * Marks what `<--` takes to give back an R instead of a binding.
   */
  trait SpecialBinding[R]
  /**
   * Marks what `:=` takes to give back an R.
   */
  trait SpecialAssignment[R]
}
