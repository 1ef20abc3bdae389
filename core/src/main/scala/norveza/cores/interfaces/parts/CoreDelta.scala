/*
 * Adds change-over-time operators to bindables of any type with an Arithmetic instance: a previous
 * value per time step, the difference Δ from it, and a rate per second (diff). Each extension
 * object is cached in the bindable's extensionMap under a private marker object, so its lazily
 * built virtual bindables are shared by later calls. prev swaps the current getter so reads inside
 * an expression go to each bindable's prevBindable, and Δ subtracts that from the live value. The
 * update objects turn a written difference or rate back into a value on the underlying bindable.
 */
package norveza.cores.interfaces.parts

import language.implicitConversions
import norveza.cores.interfaces.Core
import norveza.all._
import norveza.core._
import Arithmetic._

trait CoreDelta { core: Core =>

  object Delta { val Δ = "Δ" }
  object Δ {
    /**
     * Scala rewrites Δ(b) = x into this call, which writes x as the new difference, so b ends up
     * at its previous value plus x.
     */
    def update[A : Arithmetic](bind: IBindable[A], value: A): Unit = ΔBindable(bind) := value
  }
  object ΔΔ {
    def update[A : Arithmetic](bind: IBindable[A], value: A): Unit = ΔΔBindable(bind) := value
  }
  object ΔΔΔ {
    def update[A : Arithmetic](bind: IBindable[A], value: A): Unit = ΔΔΔBindable(bind) := value
  }

  private val extensionMarkerBindableWithDelta = new Object
  private val extensionMarkerAddPrevToBindable = new Object
  private val extensionMarkerBindableWithDiff = new Object
  final class BindableWithDelta[A](extended: IBindable[A])(implicit sup: Arithmetic[A]) {
    import sup.ops._
    /**
     * Reads give the value minus prev and writes store the given difference plus prev. With prev
     * 10 and value 13 it reads 3; setting 5 stores 15.
     */
    lazy val ΔBindable: IBindable[A] = withGetter(DefaultBindableGetter) {
      withDetectDisposer(DefaultDetectDisposer) {
        implicit val implicitBindableName: String = "Δ"
        createVirtualBindable(extended)(
          v => v - extended.prev,
          d => d + extended.prev
        )
      }
    }
    def Δ = ΔBindable.v
    def Δ_=(value: A): Unit = ΔBindable set value
  }

  final class AddPrevToBindable[A](bind: IROBindable[A]) {
    /**
     * Both values start at the bindable's silent reading, so prev equals the current value until a
     * change is seen.
     */
    var currentTime = 0.s
    var prevValue = bind.getSilent
    var currentValue = bind.getSilent
    lazy val prevBindable: IROBindable[A] = { // this is lazy to ensure even creation won't trigger, since only the changes matter
      withGetter(DefaultBindableGetter) {
        withDetectDisposer(DefaultDetectDisposer) {
          lazy val prevInner: IBindable[A] = withGetter(DefaultBindableGetter) {
            withDetectDisposer(DefaultDetectDisposer) {
              implicit val implicitBindableName: String = "prev"
              :=(currentValue)
            }
          }
          // When the time has moved since the last run, the last seen value becomes prev. If the
          // value was 5 at time 1 and becomes 7 at time 2, this returns 5. Time is only a
          // dependency while the value differs from prev, so an unchanged bindable is not
          // recomputed on every tick.
          prevInner <-- {
            val timeV = timeBindable.getSilent
            if (currentTime != timeV) {
              currentTime = timeV
              prevValue = currentValue
            }
            // trigger on all changes
            currentValue = bind.v
            if (currentValue != prevValue) timeBindable.v // dependency
            prevValue
          }
          prevInner
        }
      }
    }.toROB
    def prev = prevBindable.v
  }
  // extensions are created once per bindable and cached in its extensionMap
  implicit def toBindableWithDelta[A](fresh: IBindable[A])(implicit sup: Arithmetic[A]): BindableWithDelta[A] = {
    val map = fresh.extensionMap
    val v = map.get(extensionMarkerBindableWithDelta)
    if (v != null) {
      v.asInstanceOf[BindableWithDelta[A]]
    } else {
      // Built under the default getter and detect disposer so that a getter active at the call
      // site, such as the one prev installs, does not apply during construction.
      val extension = withGetter(DefaultBindableGetter) {
        withDetectDisposer(DefaultDetectDisposer) {
          new BindableWithDelta[A](fresh)
        }
      }
      map.put(extensionMarkerBindableWithDelta, extension)
      extension
    }
  }
  implicit def toAddPrevToBindable[A](fresh: IROBindable[A]): AddPrevToBindable[A] = {
    val map = fresh.extensionMap
    val v = map.get(extensionMarkerAddPrevToBindable)
    if (v != null) {
      v.asInstanceOf[AddPrevToBindable[A]]
    } else {
      val extension = withGetter(DefaultBindableGetter) {
        withDetectDisposer(DefaultDetectDisposer) {
          new AddPrevToBindable[A](fresh)
        }
      }
      map.put(extensionMarkerAddPrevToBindable, extension)
      extension
    }
  }

  // evaluates expr with every bindable read replaced by its previous value
  def prev[A](expr: => A): A = {
    val old = getCurrentGetter
    val nnew = new BindableGetter {
      // Reads go through the outer getter, so nested prev calls read the previous value of the
      // previous value.
      def get[B](bind: IROBindable[B]) = old get bind.prevBindable
    }
    withGetter(nnew) {
      expr
    }
  }
  /**
   * Evaluates expr twice, live and under prev. If x was 4 and is now 9, Δ(x) is 5.
   */
  def Δ[A](expr: => A)(implicit sup: Arithmetic[A]): A = sup.minus(expr, prev(expr))
  def ΔBindable[A: Arithmetic](bind: IROBindable[A]): IBindable[A] = bind.asInstanceOf[IBindable[A]].ΔBindable
  def ΔΔ[A: Arithmetic](expr: => A) = Δ(Δ(expr))
  def ΔΔBindable[A: Arithmetic](bind: IROBindable[A]) = ΔBindable(ΔBindable(bind))
  def ΔΔΔ[A: Arithmetic](expr: => A) = Δ(Δ(Δ(expr)))
  def ΔΔΔBindable[A: Arithmetic](bind: IROBindable[A]) = ΔBindable(ΔBindable(ΔBindable(bind)))

  final class BindableWithDiff[A](extended: IBindable[A])(implicit sup: Arithmetic[A]) {
    import sup.ops._
    lazy val diffBindable: IBindable[A] = withGetter(DefaultBindableGetter) {
      withDetectDisposer(DefaultDetectDisposer) {
        implicit val implicitBindableName: String = "diff"
        // Built on the Δ bindable: reads divide the delta by the seconds elapsed since the
        // previous time, and writes multiply back. A delta of 6 over 2 s reads 3; setting 4 writes
        // a delta of 8.
        createVirtualBindable(ΔBindable(extended))(
          v => v / (Δ(time) / second),
          v => v * (Δ(time) / second)
        )
      }
    }
    def diff = diffBindable.v
    def diff_=(value: A): Unit = diffBindable set value
  }
  implicit def toBindableWithDiff[A](fresh: IBindable[A])(implicit sup: Arithmetic[A]): BindableWithDiff[A] = {
    val map = fresh.extensionMap
    val v = map.get(extensionMarkerBindableWithDiff)
    if (v != null) {
      v.asInstanceOf[BindableWithDiff[A]]
    } else {
      val extension = withGetter(DefaultBindableGetter) {
        withDetectDisposer(DefaultDetectDisposer) {
          new BindableWithDiff[A](fresh)
        }
      }
      map.put(extensionMarkerBindableWithDiff, extension)
      extension
    }
  }
  object diff {
    def update[A : Arithmetic](bind: IBindable[A], value: A): Unit = diffBindable(bind) := value
  }
  /**
   * Expression form of the same rate: Δ of expr times the reciprocal of the elapsed seconds.
   */
  def diff[A](expr: => A)(implicit sup: Arithmetic[A]): A = sup.mult(Δ(expr), 1 / (Δ(time) / second))
  def diffBindable[A: Arithmetic](bind: IROBindable[A]): IBindable[A] = bind.asInstanceOf[IBindable[A]].diffBindable
}
