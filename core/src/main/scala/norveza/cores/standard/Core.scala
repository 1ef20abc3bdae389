/*
 * Builds the standard core by mixing scheduler, time-event and type-handling traits into one
 * class, created through a factory that initializes it.
 */
package norveza.cores.standard

class Core() extends norveza.cores.interfaces.Core
    with parts.CoreScheduler
    with parts.CoreTimeEvent
    with parts.CoreTypes
    with parts.CoreTypesBindable
    with parts.CoreTypesBinding
    with parts.CoreTypesEvent
    with parts.CoreTypesGetter
    with parts.CoreTypesVirtual

object Core {
  def createNewCore(): Core = {
    // Returns whatever initializeTheCore yields, not the bare constructed instance.
    new Core().initializeTheCore()
  }
}
