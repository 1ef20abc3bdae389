/*
 * Supplies two-way binding between bindables through the SupportBidirectionalBinding typeclass,
 * with instances for two bindables of the same type and for a tuple bindable against a tuple of
 * two to six component bindables. A bindBidirectional extension picks the instance. Each instance
 * keeps one direction live at a time: left first follows right, and when the following side
 * reports a binding change, every registration is dropped and rebuilt with the other side
 * following. All registrations live in one mutable disposer local to the bind call. The returned
 * disposer tears down whichever set is current.
 */
package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core
import norveza.util.Predef.SourceLocation

/**
 * Must be mixed into a Core, which provides the B, Disposer and DetectedDisposer types and the
 * withGetter and withDetectDisposer helpers used below.
 */
trait CoreTypeclassBidirectionalBinding {
  this: Core =>

  /**
   * Provides an ability for the two-way binding.
   *
   * You can provide the support for the other types.
   */
  trait SupportBidirectionalBinding[A, B] {
    /**
     * Links left and right and returns the Disposer that ends the link; right is by-name so each
     * instance controls when it is evaluated, and the instances here evaluate it once.
     */
    def bind(left: A, right: => B)(implicit location: SourceLocation): Disposer
  }

  /**
   * As the companion of the typeclass, its implicit instances are found for any
   * SupportBidirectionalBinding lookup without an import.
   */
  object SupportBidirectionalBinding {
    /**
     * Matches when both sides are B of the same X. Example: a: B[Int] bound to b: B[Int] starts
     * with a following b; once a reports a binding change, b follows a instead, and a later change
     * reported by b flips it back.
     */
    implicit def defaultBidirectBinding[X] =
      new SupportBidirectionalBinding[B[X], B[X]] {
        def bind(left: B[X], rightExpr: => B[X])(implicit location: SourceLocation): Disposer = {
          // setupLeft and setupRight run many times, and a by-name parameter is re-evaluated at
          // each use, so without this val each switch could work on a freshly built right.
          val right = rightExpr // Evaluate right expr only once.
          // Holds only the registrations of the current direction; each setup step disposes it
          // before refilling it.
          var disposers: Disposer = Disposer.empty
          // Makes left follow right, then watches left so that a change to left's binding hands
          // control to setupRight.
          def setupLeft(): Unit = withGetter(DefaultBindableGetter) {
            withDetectDisposer(DefaultDetectDisposer) {
              // Disposing first keeps the old direction's link and listener from staying live next
              // to the new ones, which would leave both sides following each other.
              disposers.dispose()
              disposers = Disposer.empty
              disposers = disposers combine (left <-- right)
              // The listener's own disposer is kept as well, so the next switch removes it and a
              // stale listener cannot trigger a further switch.
              disposers = disposers combine left.onBindingChanged(_ => setupRight())
            }
          }
          // Mirror of setupLeft: right follows left, and a binding change on right returns control
          // to setupLeft.
          def setupRight(): Unit = withGetter(DefaultBindableGetter) {
            withDetectDisposer(DefaultDetectDisposer) {
              disposers.dispose()
              disposers = Disposer.empty
              disposers = disposers combine (right <-- left)
              disposers = disposers combine (right.onBindingChanged(_ => setupLeft()))
            }
          }
          // Starting here means right drives left at first.
          setupLeft()
          // The block refers to the var rather than a copied value, so it ends whichever direction
          // is active when disposal happens, not the first one set up.
          DetectedDisposer { disposers.dispose() }
        }
      }

    /**
     * Binds a bindable of a pair to a pair of separate bindables. Forward, left follows the tuple
     * as a whole; in reverse, each component follows the matching projection of left.
     */
    implicit def tuple2BidirectBinding[X, Y] =
      new SupportBidirectionalBinding[B[(X, Y)], (B[X], B[Y])] {
        def bind(left: B[(X, Y)], rightExpr: => (B[X], B[Y]))(implicit location: SourceLocation): Disposer = {
          val right = rightExpr; var disposers: Disposer = Disposer.empty
          def setupLeft(): Unit = withGetter(DefaultBindableGetter) {
            withDetectDisposer(DefaultDetectDisposer) {
              disposers.dispose(); disposers = Disposer.empty
              // Links left to both component bindables at once.
              disposers = disposers combine (left <-- right)
              disposers = disposers combine left.onBindingChanged(_ => setupRight())
            }
          }
          def setupRight(): Unit = withGetter(DefaultBindableGetter) {
            withDetectDisposer(DefaultDetectDisposer) {
              disposers.dispose(); disposers = Disposer.empty
              // Each component gets its own link to the matching part of left.
              disposers = disposers combine (right._1 <-- left._1)
              disposers = disposers combine (right._2 <-- left._2)
              // A binding change on either component returns control to setupLeft, which drops
              // every component link together. Example: with right (a, b), a change to b's binding
              // disposes the links and listeners of both a and b, and left again follows (a, b).
              disposers = disposers combine right._1.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._2.onBindingChanged(_ => setupLeft())
            }
          }
          setupLeft()
          DetectedDisposer { disposers.dispose() }
        }
      }

    /**
     * Same scheme as the pair instance, for three components.
     */
    implicit def tuple3BidirectBinding[X, Y, Z] =
      new SupportBidirectionalBinding[B[(X, Y, Z)], (B[X], B[Y], B[Z])] {
        def bind(left: B[(X, Y, Z)], rightExpr: => (B[X], B[Y], B[Z]))(implicit location: SourceLocation): Disposer = {
          val right = rightExpr; var disposers: Disposer = Disposer.empty
          def setupLeft(): Unit = withGetter(DefaultBindableGetter) {
            withDetectDisposer(DefaultDetectDisposer) {
              disposers.dispose()
              // The previous set was just disposed, so it is overwritten here rather than
              // combined.
              disposers = left <-- right
              disposers = disposers combine left.onBindingChanged(_ => setupRight())
            }
          }
          def setupRight(): Unit = withGetter(DefaultBindableGetter) {
            withDetectDisposer(DefaultDetectDisposer) {
              disposers.dispose(); disposers = Disposer.empty
              disposers = disposers combine (right._1 <-- left._1)
              disposers = disposers combine (right._2 <-- left._2)
              disposers = disposers combine (right._3 <-- left._3)
              // One listener per component; any of the three can trigger the switch back.
              disposers = disposers combine right._1.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._2.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._3.onBindingChanged(_ => setupLeft())
            }
          }
          setupLeft()
          DetectedDisposer { disposers.dispose() }
        }
      }

    /**
     * Same scheme for four components.
     */
    implicit def tuple4BidirectBinding[X, Y, Z, R] =
      new SupportBidirectionalBinding[B[(X, Y, Z, R)], (B[X], B[Y], B[Z], B[R])] {
        def bind(left: B[(X, Y, Z, R)], rightExpr: => (B[X], B[Y], B[Z], B[R]))(implicit location: SourceLocation): Disposer = {
          val right = rightExpr; var disposers: Disposer = Disposer.empty
          def setupLeft(): Unit = withGetter(DefaultBindableGetter) {
            withDetectDisposer(DefaultDetectDisposer) {
              disposers.dispose()
              disposers = left <-- right
              disposers = disposers combine left.onBindingChanged(_ => setupRight())
            }
          }
          def setupRight(): Unit = withGetter(DefaultBindableGetter) {
            withDetectDisposer(DefaultDetectDisposer) {
              disposers.dispose(); disposers = Disposer.empty
              disposers = disposers combine (right._1 <-- left._1)
              disposers = disposers combine (right._2 <-- left._2)
              disposers = disposers combine (right._3 <-- left._3)
              disposers = disposers combine (right._4 <-- left._4)
              disposers = disposers combine right._1.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._2.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._3.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._4.onBindingChanged(_ => setupLeft())
            }
          }
          setupLeft()
          DetectedDisposer { disposers.dispose() }
        }
      }

    /**
     * Same scheme for five components.
     */
    implicit def tuple5BidirectBinding[X, Y, Z, R, T] =
      new SupportBidirectionalBinding[B[(X, Y, Z, R, T)], (B[X], B[Y], B[Z], B[R], B[T])] {
        def bind(left: B[(X, Y, Z, R, T)], rightExpr: => (B[X], B[Y], B[Z], B[R], B[T]))(implicit location: SourceLocation): Disposer = {
          val right = rightExpr; var disposers: Disposer = Disposer.empty
          def setupLeft(): Unit = withGetter(DefaultBindableGetter) {
            withDetectDisposer(DefaultDetectDisposer) {
              disposers.dispose()
              disposers = left <-- right
              disposers = disposers combine left.onBindingChanged(_ => setupRight())
            }
          }
          def setupRight(): Unit = withGetter(DefaultBindableGetter) {
            withDetectDisposer(DefaultDetectDisposer) {
              disposers.dispose(); disposers = Disposer.empty
              disposers = disposers combine (right._1 <-- left._1)
              disposers = disposers combine (right._2 <-- left._2)
              disposers = disposers combine (right._3 <-- left._3)
              disposers = disposers combine (right._4 <-- left._4)
              disposers = disposers combine (right._5 <-- left._5)
              disposers = disposers combine right._1.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._2.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._3.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._4.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._5.onBindingChanged(_ => setupLeft())
            }
          }
          setupLeft()
          DetectedDisposer { disposers.dispose() }
        }
      }

    /**
     * Same scheme for six components.
     */
    implicit def tuple6BidirectBinding[X, Y, Z, R, T, U] =
      new SupportBidirectionalBinding[B[(X, Y, Z, R, T, U)], (B[X], B[Y], B[Z], B[R], B[T], B[U])] {
        def bind(left: B[(X, Y, Z, R, T, U)], rightExpr: => (B[X], B[Y], B[Z], B[R], B[T], B[U]))(implicit location: SourceLocation): Disposer = {
          val right = rightExpr; var disposers: Disposer = Disposer.empty
          def setupLeft(): Unit = withGetter(DefaultBindableGetter) {
            withDetectDisposer(DefaultDetectDisposer) {
              disposers.dispose()
              disposers = left <-- right
              disposers = disposers combine left.onBindingChanged(_ => setupRight())
            }
          }
          def setupRight(): Unit = withGetter(DefaultBindableGetter) {
            withDetectDisposer(DefaultDetectDisposer) {
              disposers.dispose(); disposers = Disposer.empty
              disposers = disposers combine (right._1 <-- left._1)
              disposers = disposers combine (right._2 <-- left._2)
              disposers = disposers combine (right._3 <-- left._3)
              disposers = disposers combine (right._4 <-- left._4)
              disposers = disposers combine (right._5 <-- left._5)
              disposers = disposers combine (right._6 <-- left._6)
              disposers = disposers combine right._1.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._2.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._3.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._4.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._5.onBindingChanged(_ => setupLeft())
              disposers = disposers combine right._6.onBindingChanged(_ => setupLeft())
            }
          }
          setupLeft()
          DetectedDisposer { disposers.dispose() }
        }
      }

  }

  /**
   * Adds bindBidirectional to any B[X]. The SourceLocation is captured when the wrapper is
   * created, and it is then handed to the chosen instance's bind.
   */
  implicit class BidirectionalBindingForBindables[X](bind: B[X])(implicit location: SourceLocation) {
    /**
     * Two-way binds two expressions using the provided two-way binding support.
     */
    @inline def bindBidirectional[Y](expr: => Y)(implicit support: SupportBidirectionalBinding[B[X], Y]): Disposer =
      // expr is passed on unevaluated, so only the instance decides when it is evaluated.
      support.bind(bind, expr)
  }
}
