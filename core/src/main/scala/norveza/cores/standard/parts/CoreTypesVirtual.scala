/////////////////////////////////////
//  VIRTUAL                        //
/////////////////////////////////////
package norveza.cores.standard.parts

import norveza.util.Predef._

/**
 * Provides views over an original whose reads pass through f and whose writes pass through g.
 * Listeners, errors and bindings all come from the original, so a view keeps no value of its own.
 */
private[norveza] trait CoreTypesVirtual { this: norveza.cores.standard.Core =>

  def createVirtualEvent[X, Y](orig: Event[X])(f: X => Y): Event[Y] = new VirtualEvent(orig, f)
  def createVirtualROBindable[X, Y](orig: ROB[X])(f: X => Y)(implicit location: SourceLocation, name: BindableName): ROB[Y] = new VirtualROBindable(orig, f)
  def createVirtualSOBindable[X, Y](orig: SOB[X])(g: Y => X)(implicit location: SourceLocation, name: BindableName): SOB[Y] = new VirtualSOBindable(orig, g)
  def createVirtualBindable[X, Y](orig: B[X])(f: X => Y, g: Y => X)(implicit location: SourceLocation, name: BindableName): B[Y] = new VirtualBindable(orig, f, g)
  /**
   * The wrapper's expression yields f of the original expression, and disposing the wrapper
   * disposes the original binding.
   */
  def createVirtualBinding[X, Y](orig: Binding[X])(f: X => Y): IBinding[Y] = {
    new IBinding[Y] {
      // Evaluates the expression anew on every call and lists the bindables it reads.
      def dependencys = detectBindables(expression())
      def expression = () => f(orig.expression())

      def isConstant: Boolean = false
      def isDisposed = orig.isDisposed
      def dispose(): Unit = orig.dispose()

      def sourceLocation = orig.sourceLocation
    }
  }
  /**
   * Unlike createVirtualBinding, the expression is the by-name f, which is evaluated again on each
   * call; disposal and location come from orig.
   */
  def createVirtualBinding2[X, Y](orig: Binding[X])(f: => Y): IBinding[Y] = {
    new IBinding[Y] {
      def dependencys = detectBindables(expression())
      def expression = () => f

      def isConstant: Boolean = false
      def isDisposed = orig.isDisposed
      def dispose(): Unit = orig.dispose()

      def sourceLocation = orig.sourceLocation
    }
  }

  /**
   * Combines the read side and the write side over one original.
   */
  class VirtualBindable[X, Y](val orig: B[X], val f: X => Y, val g: Y => X)(implicit val location: SourceLocation, val name: BindableName) extends IBindable[Y] with VirtualROBindableTrait[X, Y] with VirtualSOBindableTrait[X, Y]

  class VirtualEvent[X, Y](val orig: Event[X], val f: X => Y) extends VirtualEventTrait[X, Y]
  trait VirtualEventTrait[X, Y] extends Event[Y] {
    def orig: Event[X]
    def f: X => Y

    def observeWeak(fun: () => Unit): Unit = orig.observeWeak(fun)
    def observeWeakWrapped(fun: Weak[() => Unit]): Unit = orig.observeWeakWrapped(fun)
    def observe(fun: () => Unit): Disposer = orig.observe(fun)
    /**
     * Each listener gets f applied to the original's value; triggerOnChange here does the same as
     * trigger.
     */
    def trigger(expr: Y => Any): Disposer = orig.trigger(x => expr(f(x)))
    def triggerOnChange(f: Y => Any): Disposer = trigger(f)
  }

  class VirtualROBindable[X, Y](val orig: IROBindable[X], val f: X => Y)(implicit val location: SourceLocation, val name: BindableName) extends VirtualROBindableTrait[X, Y]
  trait VirtualROBindableTrait[X, Y] extends IROBindable[Y] with CanReferenceImpl[Binding[Y]] {
    def location: SourceLocation
    def orig: IROBindable[X]
    def f: X => Y
    /**
     * Each read applies f anew, and a tracked read registers the original bindable, not this view,
     * with the current getter.
     */
    def get: Y = f(orig.get)
    def getSilent: Y = f(orig.getSilent)
    def isProvided = orig.isProvided
    def hasError = orig.hasError
    /**
     * A new virtual event is built on every access.
     */
    def onChange: Event[Y] = createVirtualEvent(orig.onChange)(f)
    /**
     * Goes through binding, so with no binding on the original this maps a constant binding of its
     * value or error.
     */
    def getExpression: () => Y = binding.expression
    def onBindingChanged(fun: Binding[Y] => Unit): Disposer = {
      // Each binding change on the original reaches fun as a new wrapper mapped through f.
      orig.onBindingChanged(b => fun(createVirtualBinding(b)(f)))
    }
    def binding: Binding[Y] = createVirtualBinding(orig.binding)(f)
    def allBindings: List[Binding[Y]] = orig.allBindings.map(createVirtualBinding(_)(f))

    def sourceLocationConstructor: SourceLocation = location
    def sourceLocationValue: SourceLocation = orig.sourceLocationValue

    def name: BindableName
    def bindableName: String = name
    /**
     * Delegates to the original's trigger through -->, mapping each value through f.
     */
    override def trigger(fun: Y => Any): Disposer = orig --> (x => fun(f(x)))
    /**
     * Listens to the mapped onChange, so fun runs only on changes and not at once.
     */
    override def triggerOnChange(f: Y => Any): Disposer = onChange.trigger(f)
  }

  class VirtualSOBindable[X, Y](val orig: ISOBindable[X], val g: Y => X) extends VirtualSOBindableTrait[X, Y]
  trait VirtualSOBindableTrait[X, Y] extends ISOBindable[Y] {
    def orig: ISOBindable[X]
    def g: Y => X

    /**
     * A value goes to the original after g is applied; an exception is forwarded unchanged.
     */
    def setValue(value: Y)(implicit location: SourceLocation): Unit = orig.setValue(g(value))
    def setException(exception: Throwable)(implicit location: SourceLocation): Unit = orig.setException(exception)

    // binds the original through g and exposes the result as a binding of Y
    def bindStrong(expr: => Y)(implicit location: SourceLocation): Binding[Y] = {
      // The original is bound under the default getter and the default detector, so an enclosing
      // binding neither depends on what is read here nor takes the disposers made here. The result
      // is wrapped so that its expression yields Y while disposing it stops the original binding.
      detectLastDisposer {
        createVirtualBinding2(withGetter(DefaultBindableGetter) {
          withDetectDisposer(DefaultDetectDisposer) {
            orig.bindStrong(g(expr))
          }
        })(expr)
      }
    }
    /**
     * Works like bindStrong, but puts a weak binding on the original.
     */
    def bindWeak(expr: => Y)(implicit location: SourceLocation): Binding[Y] = {
      detectLastDisposer {
        createVirtualBinding2(withGetter(DefaultBindableGetter) {
          withDetectDisposer(DefaultDetectDisposer) {
            orig.bindWeak(g(expr))
          }
        })(expr)
      }
    }
  }
}
