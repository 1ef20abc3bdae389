package norveza.macros

import java.lang.ref.WeakReference
import java.util
import javafx.beans.{InvalidationListener, Observable}

/**
 * Attaches extension maps to foreign objects (e.g. JavaFX ones) that have no place of their own
 * for them.
 */
object Extension {
  /**
   * Finds the extension map of an object. Neither the object nor its map is kept alive by this.
   */
  val weakMap: util.Map[AnyRef, WeakReference[util.HashMap[AnyRef, AnyRef]]] =
    util.Collections.synchronizedMap(new util.WeakHashMap[AnyRef, WeakReference[util.HashMap[AnyRef, AnyRef]]]())

  /**
   * How a reference is hung on an A, so that it lives as long as the A.
   */
  trait RefSetter[-A] {
    def setRef(obj: A, ref: AnyRef): Unit
  }

  /**
   * Hangs the reference on one of A's properties, as a listener that holds it.
   */
  def setRefProp[A](prop: A => Observable): RefSetter[A] = new RefSetter[A] {
    def setRef(obj: A, ref: AnyRef): Unit = prop(obj).addListener(new InvalidationListener {
      private val held = ref
      def invalidated(observable: Observable): Unit = ()
    })
  }

  /**
   * Makes ref reachable from obj, so it lives exactly as long as obj does.
   */
  def setRef[A](obj: A, ref: AnyRef, how: RefSetter[A]): Unit = how.setRef(obj, ref)
}
