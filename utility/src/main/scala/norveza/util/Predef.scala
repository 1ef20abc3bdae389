package norveza.util

import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch

object Predef {
  type SourceLocation = norveza.util.SourceLocation
  val SourceLocation = norveza.util.SourceLocation

  /**
   * Hands expr to runner and blocks until it has run there, then returns its value or rethrows
   * what it threw.
   */
  def runInAndBlock[A](runner: (=> Any) => Unit)(expr: => A): A = {
    val latch = new CountDownLatch(1)
    var result: Either[Throwable, A] = null
    runner {
      try result = Right(expr)
      catch { case e: Throwable => result = Left(e) }
      finally latch.countDown()
    }
    latch.await()
    result.fold(e => throw e, x => x)
  }

  /**
   * A weak reference, e.g. to a listener that must not keep its owner alive.
   */
  class Weak[A <: AnyRef](x: A) extends WeakReference[A](x)
  object Weak {
    def apply[A <: AnyRef](x: A): Weak[A] = new Weak(x)
  }
}
