/*
 * Declares the abstract event-emitter and bindable factories that a concrete Core must supply,
 * plus an interface for referencing and unreferencing objects.
 */
package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core
import norveza.util.Predef.SourceLocation

trait CoreTypes { this: Core =>

  def createEventEmitter[@special A](): EventEmitter[A] with Event[A]
  def createBindable[@special A]()(implicit location: SourceLocation, name: BindableName): B[A]
  def createBindable[@special A](x: A)(implicit location: SourceLocation, name: BindableName): B[A]

  /**
   * Constructor-style alias that only forwards to createEventEmitter.
   */
  def EventEmitter[@special A](): EventEmitter[A] with Event[A] = createEventEmitter[A]()

  trait ICanReference[A <: AnyRef] {
    def reference(ref: A)
    def unreference(ref: A)
  }

}
