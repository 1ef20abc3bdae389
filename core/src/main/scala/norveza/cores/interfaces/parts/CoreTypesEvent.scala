package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core

trait CoreTypesEvent { self: Core =>

  /**
   * Anything that can be listened to: events and read-only bindables.
   */
  trait EventLike[A] {
    def trigger(f: A => Any): Disposer
    def triggerOnChange(f: A => Any): Disposer

    def -->(f: A => Any): Disposer = trigger(f)
    def -->(expr: => Unit): Disposer = trigger(_ => expr)
  }

  object EventLike {
    /**
     * For a block whose type is not Unit, which the overload above does not take.
     */
    implicit class EventLikeWithBlock[A](event: EventLike[A]) {
      def -->(expr: => Any): Disposer = event.trigger(_ => expr)
    }
  }

  trait IEvent[A] extends EventLike[A]
  type Event[A] <: IEvent[A]

  trait IEventEmitter[A] {
    def emitWithoutValue(): Unit
    def emitValue(x: A): Unit

    /**
     * Delivers x to the listeners. Only the call that started the scheduler drains it.
     */
    def emit(x: A): Unit = {
      val sched = tryStartSchedulerStart()
      try {
        emitWithoutValue()
        emitValue(x)
      } finally {
        if (sched) tryStartSchedulerStop(sched)
      }
    }
  }
  type EventEmitter[A] <: IEventEmitter[A]
}
