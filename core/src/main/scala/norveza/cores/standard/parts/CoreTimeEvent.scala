package norveza.cores.standard.parts

import java.util
import javafx.animation.AnimationTimer
import javafx.application.Platform
import norveza.cores.statics.TimeImport._
import norveza.cores.standard._
import norveza.experimental._
import norveza.all._
import norveza.core._
import norveza.util._
import scala.collection.immutable.TreeMap

private[norveza] trait CoreTimeEvent {core: Core =>
  /** Runs the given function in the javafx-application-thread */
  override def runLater(fun: => Any): Unit = {
    Platform.runLater(new Runnable {
      override def run(): Unit = {
        fun
      }
    })
  }

  private lazy val monitor = new Object
  /**
   * Lazy, so the timer only starts on the first runAsAnimation call.
   */
  private lazy val tasksAnimation = {
    val tasksAnimation = new util.ArrayDeque[() => Unit]()

    new AnimationTimer {
      private var animationSchedulerRunning = false

      override def handle(now: Long): Unit = {
        // Only the tasks offered before this frame run now; those offered while draining wait for
        // the next frame.
        if (!animationSchedulerRunning) {
          animationSchedulerRunning = true
          try {
            var left = monitor.synchronized(tasksAnimation.size)
            while(left > 0) {
              left -= 1
              // Only the poll is locked, since runAsAnimation may offer from other threads; the
              // task itself runs outside the lock.
              val f = monitor.synchronized {
                tasksAnimation.poll()
              }
              try {
                f()
              } catch {
                case e: Throwable => getLogger.logException(e)
              }
            }
          } finally {
            animationSchedulerRunning = false
          }
        }
      }
    }.start()
    tasksAnimation
  }

  /** Runs the given function the next frame in the javafx-application-thread */
  override def runAsAnimation(fun: => Any): Unit = {
    monitor.synchronized {
      tasksAnimation.offerLast(() => fun)
    }
  }

  /** Runs the given function after the given time */
  override def runIn(in: Time)(fun: => Any)(implicit loc: SourceLocation): Disposer = runAt(in + timeBindable.getSilent)(fun)

  /** Runs the given function at the given time (time is only checked when the timeBindable changes) */
  override def runAt(at: Time)(fun: => Any)(implicit loc: SourceLocation): Disposer = detectLastDisposer {
    // A time already reached runs fun at once, in the caller's stack.
    if (at <= time) {
      fun
      Disposer.empty
    } else {
      var disposed = false
      val f = () => if (disposed) {} else fun
      // Tasks for the same instant share one Set entry; each closure is a new object, so equal
      // bodies do not collapse.
      val fs = Helper.timedTaskQueue.getOrElse(at, Set[() => Any]()) + f
      Helper.timedTaskQueue = Helper.timedTaskQueue + (at -> fs)
      Disposer {
        // A task due at the same instant is already out of the queue, so only the guard stops it.
        disposed = true
        val newFuns = Helper.timedTaskQueue.getOrElse(at, Set[() => Any]()) - f
        // An empty key is removed so the time handler never meets an entry without tasks.
        if (newFuns.isEmpty) Helper.timedTaskQueue = Helper.timedTaskQueue - at
        else Helper.timedTaskQueue = Helper.timedTaskQueue + (at -> newFuns)
      }
    }
  }

  private object Helper {
    var timedTaskQueue = new TreeMap[Time, Set[() => Any]]()(timeOrdering)

    // Runs all tasks whose time has been reached whenever the time changes
    private[this] val map = createROB(DefaultBindableGetter) {
      DefaultDetectDisposer {
        timeBindable -->* (time => {
          var headOption = timedTaskQueue.headOption
          while((headOption ne None) && headOption.get._1 <= time) {
            try {
              val head = headOption.get
              // The entry is removed before its tasks run, and the head is read again afterwards,
              // so entries added meanwhile are still seen.
              timedTaskQueue = timedTaskQueue - head._1
              head._2.foreach(f => try {
                f()
              } catch {
                case e: Throwable => getLogger.logException(e)
              })
            } catch {
              case e: Throwable => getLogger.logException(e)
            }

            headOption = timedTaskQueue.headOption
          }
        })
        timedTaskQueue
      }
    }
  }

  /** Runs the given function repeatedly, every given time */
  def runEvery(time: Time)(fun: => Any)(implicit loc: SourceLocation): Disposer = detectLastDisposer {
    var disp = Disposer.empty
    // Rescheduling before fun keeps the repetition alive if fun throws. Each period counts from
    // the firing frame: with every 1s and a frame at 1.016s, the next run is due at 2.016s.
    def rec(): Unit = disp = runIn(time) {
      rec()
      fun
    }
    rec()
    // disp is read when disposing, so the pending run is the one cancelled.
    Disposer(disp.dispose())
  }

  /** Runs the given function whenever the given condition is true. */
  def runWhenever(cond: => Boolean)(fun: => Any)(implicit loc: SourceLocation): Disposer = detectLastDisposer {
    val condBind = createBindable[Boolean]
    condBind bindStrong cond
    condBind --> {
      case true => fun
      case false =>
    }
    Disposer(condBind.binding.dispose())
  }

  /** Runs the given function once when the given condition is true. */
  def runOnceWhen(cond: => Boolean)(fun: => Any)(implicit loc: SourceLocation): Disposer = {
    if (cond) {
      fun
      Disposer.empty.detect
    } else {
      detectLastDisposer {
        val condBind = createBindable[Boolean]
        condBind bindStrong cond
        // Lazy, so fun runs at most once even if cond turns true again before the binding is gone.
        lazy val doIt: Any = {
          condBind.binding.dispose()
          fun
        }
        condBind --> {
          case true => doIt
          case false =>
        }
        Disposer(condBind.binding.dispose())
      }
    }
  }

  lazy val origTimeBindable: ROB[Time] = createROB(DefaultBindableGetter) {
    DefaultDetectDisposer {
      val result = createBindable(systemTime)
      new AnimationTimer {
        override def handle(arg: Long): Unit = {
          try {
            val sched = tryStartSchedulerStart()
            try {
              result.setValue(systemTime)
            } finally {
              // Only the handler that started the scheduler drains it, so the bindings triggered
              // by setValue run within this frame.
              if (sched) tryStartSchedulerStop(sched)
            }
          } catch {
            case e: Throwable =>
              getLogger.logException(e)
              throw e
          }
        }
      }.start()
      result
    }
  }.toROB
  def origTime: Time = origTimeBindable.v

  /** A bindable that changes only every frame, it will never change twice in the same frame */
  override lazy val timeBindable: ROB[Time] = createROB(DefaultBindableGetter) {
    DefaultDetectDisposer {
      <--(origTime)
    }
  }.toROB

  /** The current value of `timeBindable` */
  override def time: Time = timeBindable.v
}
