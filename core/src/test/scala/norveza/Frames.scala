package norveza

import norveza.cores.statics.TimeImport._

object Frames {
  val core = norveza.cores.default
  import core.{inFX, time, waitUntil}

  /** Waits for the frame clock to pass the given span from now. */
  def frames(span: Time): Unit = {
    val end = inFX(time) + span
    waitUntil(time >= end, 5.s)
  }
}
