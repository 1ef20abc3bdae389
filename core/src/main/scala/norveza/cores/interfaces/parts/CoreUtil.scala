/*
 * Keeps an optional garbage-collection interval in a bindable named forcedGC, which starts at
 * None, and exposes it through a plain getter and setter. The self-type means this trait can only
 * be mixed into a core that also supplies bindables, disposers, time and events.
 */
package norveza.cores.interfaces.parts

import norveza.all._

trait CoreUtil {
  self : CoreTypesDisposer with CoreTypesBindable with CoreTypesGetter
         with CoreTypeclassUnboxer with CoreConstructors with CoreProperty
         with CoreTime with CoreImply with CoreTimeEvent =>

  lazy val forcedGCBindable : IBindable[Option[Time]] = withGetter(DefaultBindableGetter) {
    withDetectDisposer(DefaultDetectDisposer) {
      lazy val forcedGCBindable : IBindable[Option[Time]] = withGetter(DefaultBindableGetter) {
        withDetectDisposer(DefaultDetectDisposer) {
          implicit val implicitBindableName : String = "forcedGC"
          :=(None : Option[Time])
        }
      }
      // While a time is set, the garbage collector is run at that interval
      forcedGCBindable ==> { forcedGC =>
        // With None the map does nothing, so no timer is built.
        forcedGC map { time =>
          every(time) --> { System.gc() }
        }
      }
      forcedGCBindable
    }
  }
  def forcedGC : Option[Time] = forcedGCBindable.v
  def forcedGC_=(value : Option[Time]) = forcedGCBindable.set(value)

}
