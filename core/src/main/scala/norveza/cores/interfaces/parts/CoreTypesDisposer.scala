package norveza.cores.interfaces.parts

trait CoreTypesDisposer {

  /**
   * A handle that undoes a registration (a listener, a binding, a timer) when it is disposed.
   */
  trait Disposer {
    def dispose(): Unit

    /**
     * Disposes this one, then the other.
     */
    def combine(other: Disposer): Disposer = {
      val first = this
      Disposer {
        first.dispose()
        other.dispose()
      }
    }

    /**
     * Hands this disposer to the current DetectDisposer, which then owns it.
     */
    def detect: Disposer = {
      getCurrentDetectDisposer.detected(this)
      this
    }
  }

  object Disposer {
    def empty: Disposer = new Disposer { def dispose(): Unit = () }
    // the implicit parameter keeps this overload apart from the function one after erasure
    def apply(expr: => Any)(implicit d: DummyImplicit): Disposer = new Disposer { def dispose(): Unit = expr }
    def apply(f: () => Any): Disposer = new Disposer { def dispose(): Unit = f() }
  }

  /**
   * Receives the disposers detected while it is the current one.
   */
  trait DetectDisposer {
    def detected(disposer: Disposer): Unit
    def apply[A](expr: => A): A = withDetectDisposer(this)(expr)
  }

  /**
   * The root: disposers detected under it are owned by nobody and live as long as what they
   * listen to.
   */
  object DefaultDetectDisposer extends DetectDisposer {
    def detected(disposer: Disposer): Unit = ()
  }

  def getCurrentDetectDisposer: DetectDisposer
  def setCurrentDetectDisposer(detector: DetectDisposer): Unit

  def DetectedDisposer(expr: => Any): Disposer = Disposer(expr).detect

  /**
   * Runs expr with detector as the current one, and hands control back to the caller's detector
   * afterwards, also on an exception.
   */
  def withDetectDisposer[A](detector: DetectDisposer)(expr: => A): A = {
    val oldDetector = getCurrentDetectDisposer
    setCurrentDetectDisposer(detector)
    try {
      expr
    } finally {
      setCurrentDetectDisposer(oldDetector)
    }
  }

  /**
   * The disposers detected in expr are dropped; only the returned one, which owns them, is
   * detected in the caller's scope.
   */
  def detectLastDisposer[A <: Disposer](expr: => A)(implicit d: DummyImplicit): A = {
    val result = withDetectDisposer(DefaultDetectDisposer)(expr)
    result.detect
    result
  }
  def detectLastDisposer[A <: Disposer](f: () => A): A = detectLastDisposer(f())

  /**
   * Returns the disposers detected in expr, oldest first, together with its value.
   */
  def detectDisposers[A](expr: => A): (List[Disposer], A) = {
    var found: List[Disposer] = Nil
    val result = withDetectDisposer(new DetectDisposer {
      def detected(disposer: Disposer): Unit = found ::= disposer
    })(expr)
    (found.reverse, result)
  }
}
