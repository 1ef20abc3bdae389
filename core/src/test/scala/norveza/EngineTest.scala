/*
 * Exercises the engine of the standard core: the frame clock and a second independent core,
 * failure to start without a display, bindings, error states, change and binding-change listeners,
 * events and their disposal, listeners that change the listener set while an event is emitted,
 * scheduler nesting, imply, and disposer detection scopes. Most tests run wholly inside one inFX
 * call. The display test starts a separate JVM running StartWithoutDisplay and inspects its exit
 * code and output.
 */
package norveza

import java.nio.file.{Files, Paths}
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import norveza.cores.standard
import norveza.util._

class EngineTest {
  val core = norveza.cores.default
  import core._

  @Test def startsACoreWithARunningFrameClock(): Unit = {
    // A second core, created apart from the default one, whose clock is checked to advance on its
    // own below.
    val other = standard.Core.createNewCore()
    assertEquals("2.2.0-SNAPSHOT", other.NorveZaAbout.version)
    val start = inFX(time)
    Thread.sleep(200)
    val (now, nowDate) = inFX((time, date))
    assertTrue(now > start, s"time $now did not advance from $start")
    // time and date are read in one inFX call, so converting the time must give exactly that date.
    assertEquals(now.toDate, nowDate)
    val otherStart = other.inFX(other.time)
    Thread.sleep(200)
    assertTrue(other.inFX(other.time) > otherStart)

    // Without a display the toolkit cannot start: the program ends with the error, it does not wait.
    val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString
    // A child JVM with the same classpath runs StartWithoutDisplay. Its output and errors go to a
    // temporary log file.
    val builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "norveza.StartWithoutDisplay")
    builder.environment().remove("DISPLAY")
    val log = Files.createTempFile("start-without-display", ".log")
    val process = builder.redirectErrorStream(true).redirectOutput(log.toFile).start()
    // waitFor returns false after 60 seconds, which fails the assertion. destroyForcibly in
    // finally ensures the child never outlives the test.
    try assertTrue(process.waitFor(60, TimeUnit.SECONDS)) finally process.destroyForcibly()
    assertNotEquals(0, process.exitValue())
    // The log content is also the failure message, so a failing run shows what the child printed.
    assertTrue(Files.readString(log).contains("ExceptionInInitializerError"), Files.readString(log))
    Files.delete(log)
  }

  @Test def aBindingFollowsItsInputsUntilTheBindableIsAssigned(): Unit = inFX {
    val a = :=(1)
    val b = :=(2)
    val c = <--(a.v + b.v)
    assertEquals(3, c.v)
    a := 10
    assertEquals(12, c.v)
    // Assigning c directly drops its binding. After that, changing a no longer affects c, which
    // stays 5.
    c := 5
    a := 20
    assertEquals(5, c.v)
    val weak = :=(0)
    // A weak binding still follows a while it runs: 30 + 1 = 31.
    weak.bindWeak(a.v + 1)
    a := 30
    assertEquals(31, weak.v)
  }

  @Test def disposingABindingStopsItsUpdates(): Unit = inFX {
    val a = :=(1)
    val c = :=(0)
    val binding = c <-- a.v * 2
    a := 2
    assertEquals(4, c.v)
    binding.dispose()
    assertTrue(binding.isDisposed)
    a := 3
    assertEquals(4, c.v)
  }

  @Test def aBindableIsInErrorWithoutValueAndWhileItsExpressionThrows(): Unit = inFX {
    // A bindable created without a value is in error, and reading it throws with
    // UndefinedBindableException as the cause.
    val undefined = :=[Int]()
    assertTrue(undefined.hasError)
    val e = assertThrows(classOf[BindableHasException], () => undefined.getSilent())
    assertSame(UndefinedBindableException, e.getCause)

    val a = :=(1)
    val c = <--(if (a.v < 0) throw new IllegalArgumentException("negative") else a.v)
    a := -1
    assertTrue(c.hasError)
    assertTrue(assertThrows(classOf[BindableHasException], () => c.getSilent()).getCause.isInstanceOf[IllegalArgumentException])
    // The error of c carries over to d, which depends on it. Both recover once a is valid again: 4
    // and 4 + 1.
    val d = <--(c.v + 1)
    assertTrue(d.hasError)
    a := 4
    assertFalse(c.hasError)
    assertEquals(4, c.v)
    assertEquals(5, d.v)
  }

  @Test def onChangeAndOnBindingChangedFire(): Unit = inFX {
    val a = :=(1)
    var changes = List.empty[Int]
    a.onChange --> { (x: Int) => changes ::= x }
    var bindings = 0
    a.onBindingChanged(_ => bindings += 1)
    a := 2
    // Assigning the same 2 again adds nothing to the onChange list. Yet each of the three
    // assignments counts as a binding change, giving 3.
    a := 2
    a <-- 7
    assertEquals(List(7, 2), changes)
    assertEquals(3, bindings)
  }

  @Test def eventsReachTheirListenersUntilDisposed(): Unit = inFX {
    val e = EventEmitter[Int]()
    var values = List.empty[Int]
    var blocks = 0
    val d = e --> { (x: Int) => values ::= x }
    e --> { blocks += 1 }
    // once passes on only the first emitted value, so firsts holds just 1.
    val first = once(e)
    var firsts = List.empty[Int]
    first --> { (x: Int) => firsts ::= x }
    e.emit(1)
    e.emit(2)
    d.dispose()
    e.emit(3)
    assertEquals(List(2, 1), values)
    // The block listener was never disposed, so it runs for all three emits. The value listener
    // was disposed before 3.
    assertEquals(3, blocks)
    assertEquals(List(1), firsts)
  }

  @Test def listenersMayDisposeAndRegisterListenersDuringAnEmit(): Unit = {
    // Needs the standard core for its observe, observeValue and observeWeak methods and its
    // scheduler controls.
    val std = norveza.cores.default.asInstanceOf[standard.Core]
    import std.{Disposer, EventEmitter}
    std.inFX {
      val e = EventEmitter[Int]()
      var calls = Map.empty[String, Int].withDefaultValue(0)
      def call(name: String): Unit = calls += name -> (calls(name) + 1)
      // Each disposes itself and registers another listener while the event is emitted.
      def selfDisposing(name: String, observe: (() => Unit) => Disposer): Unit = {
        var disposer: Disposer = null
        // The listener reads disposer only when it runs, and by then the assignment has completed.
        disposer = observe { () => call(name); disposer.dispose(); observe(() => call("added " + name)) }
      }
      e.observe(() => call("first"))
      selfDisposing("a", e.observe)
      selfDisposing("b", e.observe)
      e.observeValue(_ => call("single"))
      selfDisposing("c", f => e.observeValue(_ => f()))
      selfDisposing("d", f => e.observeValue(_ => f()))
      val weak = () => call("weak")
      e.observeWeak(weak)
      e.emit(1)
      e.emit(2)
      // Each self-disposing listener runs once, in the first emit. The listener it adds during
      // that emit runs only in the second, so each name counts exactly 1.
      val once = Seq("a", "b", "c", "d").flatMap(name => Seq(name -> 1, ("added " + name) -> 1))
      assertEquals(Map("first" -> 2, "single" -> 2, "weak" -> 2) ++ once, calls)
      // Uses weak after the emits, so the function registered with observeWeak stays reachable
      // while they run.
      assertNotNull(weak)

      // A nested caller that did not start the scheduler leaves it to the outer one.
      val outer = std.tryStartSchedulerStart()
      std.tryStartSchedulerStop(std.tryStartSchedulerStart())
      assertTrue(outer && std.schedulerIsRunning)
      std.tryStartSchedulerStop(outer)
      assertFalse(std.schedulerIsRunning)
    }
  }

  @Test def implyDisposesWhatTheLastRunRegistered(): Unit = inFX {
    val outer = EventEmitter[Int]()
    val inner = EventEmitter[Int]()
    var seen = List.empty[(Int, Int)]
    // Each run of the function registers an inner listener. The next outer emit, or disposing
    // imply, disposes it. So (1, 20) and anything with 30 never appear.
    val imply = outer ==> { (x: Int) => inner --> { (y: Int) => seen ::= ((x, y)) } }
    outer.emit(1)
    inner.emit(10)
    outer.emit(2)
    inner.emit(20)
    imply.dispose()
    inner.emit(30)
    assertEquals(List((2, 20), (1, 10)), seen)

    val b = :=(1)
    var bSeen = List.empty[(Int, Int)]
    // With a bindable, the function runs for the current value 1 and again for 2. Only the
    // listener from the latest run sees 40.
    b ==> { (x: Int) => inner --> { (y: Int) => bSeen ::= ((x, y)) } }
    b := 2
    inner.emit(40)
    assertEquals(List((2, 40)), bSeen)
  }

  @Test def detectedDisposersBelongToTheInnermostScope(): Unit = inFX {
    var disposed = List.empty[String]
    val (found, value) = detectDisposers {
      Disposer { disposed ::= "a" }.detect
      // Only the last disposer created in this inner scope is returned, and "dropped" is detected
      // nowhere.
      val last = detectLastDisposer {
        Disposer { disposed ::= "dropped" }.detect
        Disposer { disposed ::= "last" }
      }
      // A disposer detected under DefaultDetectDisposer does not go to the surrounding
      // detectDisposers scope. That leaves 2 found: "a" and "last".
      withDetectDisposer(DefaultDetectDisposer) { Disposer { disposed ::= "default" }.detect }
      last
      42
    }
    assertEquals(42, value)
    assertEquals(2, found.length)
    found.foreach(_.dispose())
    assertEquals(List("last", "a"), disposed)
    // Once the scopes end, the current detector is the default one again.
    assertSame(DefaultDetectDisposer, getCurrentDetectDisposer)
  }
}

/** Starts the default core, as a program does; run without a display by EngineTest. */
object StartWithoutDisplay {
  /**
   * Reading cores.default initialises the default core, which is what fails when no display is
   * available.
   */
  def main(args: Array[String]): Unit = norveza.cores.default
}
