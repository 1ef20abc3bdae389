/*
 * Holds the active Logger that the core reports bindable errors, exceptions and time changes to,
 * starting with a console logger. It reads the FX-thread-check flag from Typesafe config. It also
 * decides whether bindings are logged: logging is forced on during long update cycles and
 * otherwise follows the explicit setting.
 */
package norveza.cores.interfaces.parts

import com.typesafe.config.ConfigFactory
import norveza.cores.interfaces.Core

trait CoreLogger { this: Core ⇒

  trait Logger {
    def onBindableHasError(bindable: ROB[_])
    def logException(ex: Throwable)
    def onLoggerChanged(logger: Logger)
    def onTimeChanged(newTime: Time)
  }

  private var logger: Logger = ConsoleLogger
  def getLogger: Logger = logger
  /**
   * The old logger and the new logger both receive onLoggerChanged with the new logger, the old
   * one before the swap.
   */
  def setLogger(newLogger: Logger) {
    logger.onLoggerChanged(newLogger)
    logger = newLogger
    logger.onLoggerChanged(newLogger)
  }

  private val conf = ConfigFactory.load()
  /**
   * Read once at construction; getBoolean throws if the key is missing from the config.
   */
  private[cores] val checkFXThreadAlways = conf.getBoolean("norveza.checkFXThreadAlways")

  private var explizitLogBindings = false
  object ConfigLogger {
    def setLogBinding(x: Boolean) = explizitLogBindings = x

    def logBindingsAfter: Time = logBindingsAfterBindable.v
    def logBindingsAfter_=(value: logBindingsAfterBindable.tt): Unit = logBindingsAfterBindable.set(value)
    // bindable behind logBindingsAfter, 3 seconds by default
    lazy val logBindingsAfterBindable: B[Time] = withGetter(DefaultBindableGetter) {
      withDetectDisposer(DefaultDetectDisposer) {
        implicit val implicitBindableName = "logBindingsAfter"
        :=[Time](3.s)
      }
    }
  }

  private[cores] var logBindings = false
  /**
   * Passing true forces logBindings on; passing false restores the value stored by
   * ConfigLogger.setLogBinding.
   */
  private[cores] def setLongUpdateCycle(x: Boolean) = {
    if (x) {
      logBindings = true
    } else {
      logBindings = explizitLogBindings
    }
  }

  object ConsoleLogger extends Logger {
    /**
     * Prints the stack trace of anything getSilent throws; a value that reads without error prints
     * nothing.
     */
    def onBindableHasError(bindable: ROB[_]) {
      try {
        bindable.getSilent
      } catch {
        case e: Throwable ⇒ e.printStackTrace()
      }
    }
    def logException(ex: Throwable) = ex.printStackTrace()
    def onLoggerChanged(logger: Logger) {}
    def onTimeChanged(newTime: Time) {}
  }
}
