/*
 * Lets a maintainer react to an event with `==>`. Each time the event fires, the disposers left by
 * the previous run are disposed, and then the expression runs twice inside detectDisposers. The
 * disposers from the first run are thrown away at once, and the ones from the second run are kept
 * until the next value arrives. The returned Disposer stops the listener and releases whatever is
 * still kept. A scheduler start and stop brackets the subscription.
 */
package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core
import norveza.util.Predef.SourceLocation

trait CoreImply { core: Core ⇒
  implicit class ImplyOperatorForEvent[A](event: EventLike[A])(implicit location: SourceLocation) {
    def ==>(expr: ⇒ Unit): Disposer =
      ==>((x: A) ⇒ expr)

    def ==>(expr: ⇒ Disposer)(implicit workaround: Unit = ()): Disposer = // the implicit parameter keeps this overload apart from the => Unit one after erasure
      ==>((x: A) ⇒ expr)

    def ==>(expr: A ⇒ Any): Disposer =
      try {
        // sched is true only when this call started the scheduler, so the finally block stops it
        // only in that case.
        val sched = tryStartSchedulerStart()

        try detectLastDisposer {

          var disposed = false
          var disps: Disposer = Disposer.empty

          val listenerDisp = event.-->(value ⇒ {
            if (disposed) {
              println(s"Imply was allready disposed, location: $location")
            } else {

              // Releases the disposers kept from the previous value before the expression runs
              // again.
              disps.dispose()
              val disps1 = detectDisposers {
                try expr(value) catch { case ex: Throwable ⇒ getLogger.logException(ex) }
              }
              // The disposers from the first run are disposed straight away; only those from the
              // second run survive.
              disps1._1.map(_ dispose)

              val disps2 = detectDisposers {
                try expr(value) catch { case ex: Throwable ⇒ getLogger.logException(ex) }
              }
              // An empty list folds to Disposer.empty, and three disposers become one combined
              // Disposer.
              disps = disps2._1.fold(Disposer.empty)((a, b) ⇒ a combine b)

              if (disps1._1.length != disps2._1.length) {
                println(s"Invariant contains changing amount of disposers!( location: $location amount: ${disps1._1.length} and ${disps2._1.length})")
              }

              // The returned Disposer may have run while the expression executed, and it disposed
              // only the earlier disps, so the new ones are released here.
              if (disposed) {
                println("IMPLY WAS DISPOSED BEFORE FINISHING, location: " + location)
                disps.dispose()
              }
            }
          })

          // Once disposed is set, any later event only prints a message instead of running the
          // expression.
          Disposer {
            disposed = true
            listenerDisp.dispose()
            disps.dispose()
          }
        }
        finally {
          if (sched)
            tryStartSchedulerStop(sched)
        }

      } catch {
        // The exception is logged and then rethrown unchanged.
        case ex: Throwable ⇒
          getLogger.logException(ex)
          throw ex
      }

  }
}
