/*
 * Queues binding and event callbacks and drains them on the application thread, always taking
 * bindings before events. The caller for which tryStartSchedulerStart returns true is expected to
 * hand that result to tryStartSchedulerStop, which drains both queues and clears the flag. Nested
 * callers get false, so only the outermost one drains. The updated method queues an event that its
 * Disposer can cancel.
 */
package norveza.cores.standard.parts

import java.util
import norveza.cores.statics.TimeImport._
import norveza.cores.standard._
import norveza.experimental._
import norveza.all._
import norveza.core._

private[norveza] trait CoreScheduler {core:Core =>
  final private[this] var schedulerStarted = false
  final private[this] val scheduledBindings = new util.ArrayDeque[() => Unit]
  final private[this] val scheduledEvents = new util.ArrayDeque[() => Unit]

  def setSchedulerStarted(x:Boolean): Unit = schedulerStarted = x

  def tryStartSchedulerStart(): Boolean = {
    if (!isApplicationThread) {
      if (isApplicationThreadInitialized) assert(false, "Please make sure, that you are using the JavaFX-Application-Thread")
      else assert(false, "Couldn't check if the current Thread is the JavaFX-Application-Thread because the core isn't completely initialized!")
    }

    // True only when the scheduler was not already started, so a nested start leaves draining to
    // the outer caller.
    val result = !schedulerStarted
    schedulerStarted = true
    result
  }

  def tryStartSchedulerStop(x:Boolean): Unit = if (x) {
    runSchedulerImpl()
    schedulerStarted = false
  }

  def runSchedulerImpl(): Unit = {
    // Repeat until there are no more Tasks available
    // New Tasks can be created while executing the last ones
    var updates = 0
    var startTime:Time = null
    while (!scheduledBindings.isEmpty || !scheduledEvents.isEmpty) {
      try {
        // Check for long Update-Cycle (only every 1000 cycles)
        updates += 1
        // The time check runs once per 1000 tasks, and startTime is set at the first check, so
        // timing starts after the first 1000 tasks.
        if (updates == 1000) {
          updates = 0
          if (startTime == null) startTime = systemTime
          if (startTime + ConfigLogger.logBindingsAfterBindable.getSilent < systemTime) setLongUpdateCycle(true)
        }

        // Get next Task
        var toEval:() => Unit = scheduledBindings.poll()
        // An event runs only once the binding queue is empty.
        if (toEval == null) toEval = scheduledEvents.poll()

        // run next task
        if (toEval != null) toEval()
      } catch {
        // A failing task is logged and the loop goes on with the rest.
        case t:Throwable => getLogger.logException(t)
      }
    }
    if (time != null) setLongUpdateCycle(false)
  }

  def schedulerIsRunning:Boolean = schedulerStarted

  def scheduleBinding(action: () => Unit): Unit = {
    scheduledBindings.offerLast(action)
  }
  def scheduleEvent(action: () => Unit): Unit = {
    scheduledEvents.offerLast(action)
  }

  def updated(expr: => Any): Disposer = {
    var disposed = false
    // Disposing before the drain leaves the closure queued but makes it do nothing.
    scheduleEvent(() => if (!disposed) expr)
    Disposer {disposed = true}.detect
  }

}
