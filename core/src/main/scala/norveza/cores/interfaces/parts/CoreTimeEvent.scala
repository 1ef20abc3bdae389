/*
 * Adds a scheduling vocabulary to a Core: abstract primitives such as runWhenever, runOnceWhen,
 * runIn, runAt and runEvery are implemented elsewhere, and the small builder classes returned by
 * when, onceWhen, in, at and every turn `x --> expr` into calls on them. Frame helpers are built
 * on runNextFrame, which waits until `time` changes. Most registrations hand back a Disposer that
 * stops them. The trait also remembers one thread as the application thread and derives a Date
 * bindable from the current time.
 */
package norveza.cores.interfaces.parts

import java.util.Date

import norveza.cores._
import norveza.cores.interfaces.Core
import norveza.util.Predef._

import scala.annotation.unchecked.uncheckedStable

trait CoreTimeEvent { core: Core ⇒
  /**
   * Captured once during construction by evaluating Thread.currentThread through inFX;
   * isApplicationThread compares threads by reference, and a null here means it has not been
   * assigned yet.
   */
  final private[this] val ApplicationThread = inFX(Thread.currentThread())

  def isApplicationThread: Boolean = Thread.currentThread eq ApplicationThread

  private[cores] def isApplicationThreadInitialized = ApplicationThread != null

  def runLater(fun: ⇒ Any): Unit

  def runAsAnimation(fun: ⇒ Any): Unit

  def runIn(in: Time)(fun: ⇒ Any)(implicit loc: SourceLocation): Disposer

  def runAt(at: Time)(fun: ⇒ Any)(implicit loc: SourceLocation): Disposer

  def runEvery(every: Time)(fun: ⇒ Any)(implicit loc: SourceLocation): Disposer

  def runWhenever(cond: ⇒ Boolean)(fun: ⇒ Any)(implicit loc: SourceLocation): Disposer

  def runOnceWhen(cond: ⇒ Boolean)(fun: ⇒ Any)(implicit loc: SourceLocation): Disposer

  def runWhen(cond: ⇒ Boolean)(fun: ⇒ Any)(implicit loc: SourceLocation): Disposer = runWhenever(cond)(fun)

  def runNextFrame(expr: ⇒ Any)(implicit loc: SourceLocation): Disposer = {
    // The condition is true as soon as `time` differs from the value read here, so expr runs once,
    // on the first time step after the call.
    val start = time
    onceWhen(start != time) --> expr
  }

  //
  // when
  //

  def when(cond: ⇒ Boolean)(implicit loc: SourceLocation) = new WhenBoolean(cond)

  /**
   * Returns the event itself, so `when(event) --> ...` uses the event's own operators; the
   * singleton result type keeps the caller's precise static type.
   */
  def when[A](@uncheckedStable event: Event[A]): event.type = event

  /**
    * A disposer returned by `when`, which can be followed by `otherwise`.
    */
  abstract class DisposerWithWhen(x: Disposer) extends Disposer {
    override def dispose = x.dispose()

    /**
      * This method is just an alias for
      *   `when (!cond) --> expr`
      * or
      *   `when (!cond) ==> expr`
      */
    def otherwise(expr: ⇒ Any): Disposer
  }

  class WhenBoolean(_cond: ⇒ Boolean) {
    def -->(expr: ⇒ Any)(implicit location: SourceLocation): DisposerWithWhen =
      new DisposerWithWhen(runWhenever(_cond)(expr)) {
        // Registers a separate runWhenever on the negated condition; disposing this
        // DisposerWithWhen only disposes the first registration, not this one.
        def otherwise(expr: ⇒ Any) = when(!_cond) --> expr
      }

    //
    // ImplyOperator for Event
    //

    def ==>(expr: ⇒ Any)(implicit location: SourceLocation): DisposerWithWhen = {
      // Mirrors the condition into a strongly bound Boolean bindable and reacts to its emitted
      // values, running expr only for values that are true.
      new DisposerWithWhen(detectLastDisposer {
        lazy val condBBindable = withGetter(DefaultBindableGetter) {
          withDetectDisposer(DefaultDetectDisposer) {
            implicit val implicitBindableName: BindableName = "condB"
            :=[Boolean]()
          }
        }
        condBBindable.bindStrong(_cond)
        ImplyOperatorForEvent(condBBindable).==>((cond: Boolean) ⇒ if (cond) expr)
      }) {
        def otherwise(expr: ⇒ Any) = when(!_cond) ==> expr
      }
    }
  }

  /**
    * Runs the code `expr` after `cond` stays `true` for at least the time `duration`.
    * If `cond` is set back to `false` in this time-frame, the code won't be run.
    *
    * @param duration The minimal time for how long `cond` must stay `true`
    * @param cond     The condition to check for
    */
  def whenAfter(duration: Time, cond: ⇒ Boolean)(implicit loc: SourceLocation): WhenBoolean = {
    // Starts false, so the returned WhenBoolean is false until a timer set by the first
    // registration below has fired.
    lazy val realCondBindable = withGetter(DefaultBindableGetter) {
      withDetectDisposer(DefaultDetectDisposer) {
        implicit val implicitBindableName: BindableName = "realCond"
        :=[Boolean](false)
      }
    }
    def realCond = realCondBindable.v
    // `-->` binds tighter than `==>`, so the whole `in(duration) --> {...}` is the by-name body of
    // `==>`, and each true value of cond starts a new timer of length duration.
    when(cond) ==> in(duration) --> {
      realCondBindable := true
    }
    when(!cond) --> {
      realCondBindable := false
    }
    new WhenBoolean(realCond)
  }

  def onceWhen(cond: ⇒ Boolean)(implicit loc: SourceLocation) = new OnceWhenBoolean(cond)

  class OnceWhenBoolean(cond: ⇒ Boolean)(implicit loc: SourceLocation) {
    def -->(expr: ⇒ Any): Disposer = runOnceWhen(cond)(expr)
  }

  def onceWhen[A](e: Event[A])(implicit loc: SourceLocation) = new OnceWhenEvent(e)

  class OnceWhenEvent[A](e: Event[A]) {
    def -->(expr: ⇒ Any): Unit = {
      // The flag stops a second run even if the event fires again before the subscription is gone;
      // the Disposer is not returned, so callers cannot cancel it.
      var executed = false
      var disp: Disposer = Disposer.empty
      disp = e --> {
        if (!executed) {
          executed = true
          disp.dispose()
          expr
        }
      }
    }
  }

  //
  // in, at, every
  //

  def in(time: Time)(implicit loc: SourceLocation) = new InStatement(time)

  class InStatement(time: Time) {
    def -->(expr: ⇒ Any) = runIn(time)(expr)
  }

  def at(time: Time)(implicit loc: SourceLocation) = new AtStatement(time)

  class AtStatement(time: Time) {
    def -->(expr: ⇒ Any) = runAt(time)(expr)
  }

  def every(time: Time)(implicit loc: SourceLocation) = new EveryStatement(time)

  class EveryStatement(time: Time) {
    def -->(expr: ⇒ Any) = runEvery(time)(expr)
  }

  //
  // nextFrame, everyFrame
  //

  /**
    * The code after this statement will be executed in the next frame.
    *
    * See [[runNextFrame]]
    */
  object nextFrame {
    def apply(x: Int)(implicit loc: SourceLocation) = new {
      def -->(expr: ⇒ Any): Unit = runNextFrameCounter(x)(expr)
    }

    def -->(expr: ⇒ Any)
           (implicit loc: SourceLocation) = runNextFrame(expr)
  }

  private def runNextFrameCounter(counter: Int)(expr: ⇒ Any)(implicit loc: SourceLocation): Unit = {
    // A counter of 0 or less runs expr immediately; a counter of 2 chains two nextFrame steps, so
    // expr runs two frame changes later.
    if (counter <= 0) expr
    else nextFrame --> runNextFrameCounter(counter - 1)(expr)
  }

  object everyFrame {
    def apply(x: Int)
             (implicit loc: SourceLocation) = new {
      def -->(expr: ⇒ Any) = everyFrameCounter(x)(expr)
    }

    def -->(expr: ⇒ Any)
           (implicit loc: SourceLocation) = everyFrameCounter(1)(expr)
  }

  private def everyFrameCounter(counter: Int)(expr: ⇒ Any)
                               (implicit loc: SourceLocation): Disposer = {
    var running = true
    // Each run reschedules itself; disposing only clears `running`, which is checked when
    // rescheduling, so an expr already waiting for its frame still runs once more.
    def repeat(): Unit = if (running) {
      // With counter 1 expr runs every frame change; with 3 it runs every third.
      runNextFrameCounter(counter) {
        expr
        repeat()
      }
    }
    repeat()
    Disposer { running = false }.detect
  }

  //
  // once
  //

  /**
    * Passes only the first emitted value of the original event to the result event.
    *
    * In Rx, this is called 'first'.
    */
  def once[A](event: Event[A])
             (implicit loc: SourceLocation): Event[A] = {
    val result = createEventEmitter[A]()
    var disposer: Disposer = null
    // Forwards the first value to result and then disposes the subscription, so later values are
    // dropped.
    disposer = event --> { x ⇒
      result.emit(x)
      disposer.dispose()
    }
    result
  }

  def once[A](bind: B[A])
             (implicit loc: SourceLocation): Event[A] = {
    // Uses onChange, so the result fires on the first change after this call, not with the current
    // value.
    once(bind.onChange)
  }

  //
  // time and date
  //

  def timeBindable: ROBindable[Time]

  def time: Time

  /**
   * Lazy and read-only; its value is derived from `time` converted with toDate.
   */
  lazy val dateBindable: ROB[Date] = withGetter(DefaultBindableGetter) {
    withDetectDisposer(DefaultDetectDisposer) {
      implicit val implicitBindableName: BindableName = "date"
      <--[Date](time.toDate)
    }
  }.toROB

  def date = dateBindable.v
}
