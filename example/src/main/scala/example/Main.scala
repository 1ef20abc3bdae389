package example

import norveza.cores
import norveza.util._

/**
 * Binds one bindable to an expression of two others, changes an input and reads the values back,
 * then listens to an event, all on the JavaFX thread.
 */
object Main {
  def main(args: Array[String]): Unit = {
    val core = cores.default
    import core._

    inFX {
      val a = :=(1)
      val b = :=(2)
      val c = <--(a.v + b.v)
      println(s"a = ${a.v}, b = ${b.v}, c = a + b = ${c.v}")
      a := 10
      println(s"after a := 10: c = ${c.v}")

      val clicks = EventEmitter[String]()
      clicks --> { (x: String) => println(s"clicked: $x") }
      clicks.emit("first")
      clicks.emit("second")
    }
    println(s"NorveZa ${NorveZaAbout.version}, frame time ${time}")
    System.exit(0)
  }
}
