/*
 * Lets a wrapper hand out an underlying object through getDelegate, either the wrapper itself or a
 * stored value.
 */
package norveza.cores.interfaces.parts.javafx

trait CoreJavaFXDelegate {

  trait Delegate[T] {
    def getDelegate: T
  }

  // the implementing object is its own delegate
  trait DelegateIsThis[T] extends Delegate[T] { self: T =>
    def getDelegate = this
  }

  trait DelegateWrapped[T <: AnyRef] extends Delegate[T] {
    protected val delegate: T

    def getDelegate = delegate
  }

  object Delegate {
    /**
     * Once imported, this conversion lets any Delegate[T] be passed where a T is expected.
     */
    implicit def getDelegate[T <: AnyRef](x: Delegate[T]): T = x.getDelegate
  }

}
