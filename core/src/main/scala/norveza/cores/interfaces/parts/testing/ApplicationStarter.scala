package norveza.cores.interfaces.parts.testing

import java.util.concurrent.CountDownLatch
import javafx.application.Platform

private[norveza] object ApplicationStarter {

  def initialize(): Unit = {
    val latch = new CountDownLatch(1)
    try {
      Platform.startup(() => latch.countDown())
    } catch {
      // The toolkit is already running, so release the latch at once; otherwise await would block.
      case ex: IllegalStateException => {
        latch.countDown()
      }
      case ex: Throwable => {
        println("Got error while javafx.application.Application.launch")
        ex.printStackTrace()
        // Rethrown, since the latch is never released and await would block forever.
        throw ex
      }
    }
    latch.await()
  }
}
