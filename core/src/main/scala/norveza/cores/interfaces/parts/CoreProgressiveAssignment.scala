/*
 * Animates a bindable toward an end value over a time span: `x in d` builds a BindingIn, which
 * using, onFinished or startAt can adjust, and assign or bind then drives the bindable. Each run
 * goes through a per-bindable container that disposes the previous run first, so a new progression
 * on the same bindable cancels the old one. When the duration passes, the value snaps to the end
 * and the onFinished callbacks run.
 */
package norveza.cores.interfaces.parts

import _root_.javafx.animation.Interpolator

import norveza.cores.interfaces.Core
import norveza.cores.statics._

trait CoreProgressiveAssignment { self: Core =>
  import TimeImport._

  class BindingIn[A](endValueFunTmp: => A, duration: Time) extends SpecialBinding[Disposer] with SpecialAssignment[Disposer] {
    /**
     * Callbacks chain: each onFinished call wraps the previous function, so earlier callbacks run
     * first.
     */
    var onFinishedFun = () => {}
    def onFinished(expr: => Any): this.type = {
      val oldFun = onFinishedFun
      onFinishedFun = () => {
        oldFun()
        expr
      }
      this
    }

    private var interpolator = (a: Double) => a
    def using(f: Double => Double): this.type = {
      interpolator = f
      this
    }
    def using(i: Interpolator): this.type = {
      // Maps progress x in 0..1 through the JavaFX interpolator's curve between 0.0 and 1.0.
      using(x => i.interpolate(0.0, 1.0, x))
      this
    }

    private[parts] def assign[B](bindable: IBindable[B])(implicit
      fend: Unboxer[A, B],
      support: Arithmetic[B],
      loc: String): Disposer = {
      import support.ops._
      toprogressiveAssignmentContainer(bindable).replaceProg {
        val oldValue = bindable.v
        // Unlike bind, assign reads the end value only once, when the run starts.
        val endValue = fend.get(endValueFunTmp)
        def currTime = time
        val startTime = time
        val endTime = startTime + duration
        val disp = bindable <-- {
          // Linear example: old value 10, end value 20 and half the duration gone give partNew 0.5
          // and value 15; min 1.0 stops it going past the end.
          val partNew = interpolator((currTime - startTime) / (endTime - startTime)) min 1.0
          oldValue * (1.0 - partNew) + endValue * partNew
        }
        // After the duration, unless the run was already disposed, this sets the exact end value
        // and fires the callbacks; the combined disposer cancels timer and binding together.
        in(duration) --> {
          if (!disp.isDisposed) {
            disp.dispose()
            bindable := endValue
            updated(onFinishedFun())
          }
        } combine disp
      }
    }
    private[parts] def bind[B](bindable: IBindable[B])(implicit
      fend: Unboxer[A, B],
      support: Arithmetic[B],
      loc: String): Disposer = {
      import support.ops._
      toprogressiveAssignmentContainer(bindable).replaceProg {
        // Re-evaluated on every use, so bind follows an end value that keeps changing.
        val endValueFun = () => fend.get(endValueFunTmp)
        //rework in terms of assign? What about startValue:= ?
        bindable.binding.dispose
        val startTime = time
        def timeGone = time - startTime
        def fGone = interpolator(timeGone / duration)
        def fLeft = 1.0 - fGone
        var disp = ΔBindable(bindable) <-- {
          def valueLeft = endValueFun() - prev(bindable)
          // Each step moves by the remaining gap times a factor built from fGone and divided by
          // fLeft, the share of time still left, clamped to at most 1.
          valueLeft * ((((Δ(fGone) max 0.0) / fLeft) min 1.0))
        }

        (onceWhen(startTime + duration < time) --> {
          if (!disp.isDisposed) {
            disp.dispose()
            disp = bindable <-- endValueFun()
            updated(onFinishedFun())
          }
        }) combine Disposer(disp.dispose())
      }
    }

    def startAt[C](startValue: => C): BindingInStart[A, C] = new BindingInStart[A, C](this, startValue)
  }

  class BindingInStart[A, C](in: BindingIn[A], startValue: => C) extends SpecialBinding[Disposer] with SpecialAssignment[Disposer] {
    def onFinished(expr: => Any): this.type = {
      in.onFinished(expr)
      this
    }

    def using(f: Double => Double): this.type = {
      in.using(f)
      this
    }
    def using(i: Interpolator): this.type = {
      in.using(i)
      this
    }

    private[parts] def bind[B](bindable: IBindable[B])(implicit
      fend: Unboxer[A, B],
      support: Arithmetic[B],
      fstart: Unboxer[C, B],
      loc: String): Disposer = {
      // Sets the start value first, so the delegated run begins from it.
      bindable <-- startValue
      in.bind(bindable)(fend, support, loc)
    }
    private[parts] def assign[B](bindable: IBindable[B])(implicit
      fend: Unboxer[A, B],
      support: Arithmetic[B],
      fstart: Unboxer[C, B],
      loc: String): Disposer = {
      bindable := startValue
      in.assign(bindable)(fend, support, loc)
    }
  }

  class inSyntax[A](x: => A) {
    def in(time: Time): BindingIn[A] = new BindingIn(x, time)
  }

  protected final class progressiveAssignmentContainer[A](private val extended: IBindable[A]) {
    var progressiveAssignment: Disposer = null
    /**
     * Disposes the earlier run on this bindable before starting the new one.
     */
    def replaceProg(expr: => Disposer): Disposer = {
      if (progressiveAssignment != null)
        progressiveAssignment.dispose()

      progressiveAssignment = detectLastDisposer(expr)

      progressiveAssignment
    }
  }

  /**
   * One container per bindable, cached in its extensionMap under the private marker and built with
   * the default getter and detect-disposer.
   */
  implicit def toprogressiveAssignmentContainer[A](fresh: IBindable[A]): progressiveAssignmentContainer[A] = {
    val map = fresh.extensionMap
    val v = map.get(extensionMarker)
    if (v != null) v.asInstanceOf[progressiveAssignmentContainer[A]]
    else {
      val extension = withGetter(DefaultBindableGetter) {
        withDetectDisposer(DefaultDetectDisposer) {
          new progressiveAssignmentContainer[A](fresh)
        }
      }
      map.put(extensionMarker, extension)
      extension
    }
  }

  private val extensionMarker = new Object()

  implicit def inSyntax[A](x: => A): inSyntax[A] = new inSyntax(x)

}
