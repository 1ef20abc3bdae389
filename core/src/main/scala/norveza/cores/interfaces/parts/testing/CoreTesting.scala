package norveza.cores.interfaces.parts.testing

import java.util.concurrent.{CountDownLatch, TimeUnit}

import javafx.application.Platform
import norveza.cores.interfaces._
import norveza.util.Predef.runInAndBlock

trait CoreTesting {
  selfCore: Core =>

  def inFX[A](expr: => A): A = {
    initializeJavaFX()
    // Blocking on the FX thread while waiting for it to run `expr` would deadlock, so run it
    // directly.
    if (Platform.isFxApplicationThread) expr
    else {
      runInAndBlock(runAsAnimation)(expr)
    }
  }

  /**
   * Waits until the expression is true.
   * Don't do long calculations in the expression, because it may be called often.
   */
  def waitUntil(expr: => Boolean): Unit = {
    // The latch would block the very thread that must evaluate `expr`.
    if (Platform.isFxApplicationThread) {
      throw new Exception("Don't call waitUntil from the JavaFX-Thread!")
    }
    val latch = new CountDownLatch(1)
    // The condition is registered on the FX thread.
    runLater {
      onceWhen(expr) --> { latch.countDown() }
    }
    latch.await()
  }

  /**
   * Waits until the expression is true or the time is elapsed.
   * Don't do long calculations in the expression, because it may be called often.
   * An exception is thrown, if the waiting timed out.
   */
  def waitUntil(expr: => Boolean, toWait: Time): Unit = {
    if (Platform.isFxApplicationThread) {
      throw new Exception("Don't call waitUntil from the JavaFX-Thread!")
    }
    val latch = new CountDownLatch(1)
    runLater {
      onceWhen(expr) --> { latch.countDown() }
    }
    // `div millisecond` gives the wait in milliseconds, e.g. 2 seconds becomes 2000.
    assert(latch.await(toWait div millisecond, TimeUnit.MILLISECONDS), "waitUntil timed out!")
  }

  def initializeJavaFX(): Unit = {
    // Touching the object runs its initializer, so JavaFX starts only once per JVM.
    testing
  }

  // Start JavaFX
  object testing {
    ApplicationStarter.initialize()
  }
}
