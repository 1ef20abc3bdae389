/*
 * Declares scheduler start and stop hooks, running status, and update registration.
 */
package norveza.cores.interfaces.parts

trait CoreScheduler { self: CoreTypesDisposer =>
  protected def tryStartSchedulerStart(): Boolean
  protected def tryStartSchedulerStop(running: Boolean): Unit
  def schedulerIsRunning: Boolean
  def updated(expr: => Any): Disposer
}
