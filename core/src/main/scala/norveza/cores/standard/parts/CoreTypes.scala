/*
 * Sets the standard core's bindable types to the interface traits themselves, so toROBindable
 * returns its argument unchanged. Builds events and bindables, and keeps the current detect
 * disposer in one field that withDetectDisposer swaps. Gives each bindable a weak set of the
 * bindings that reference it.
 */
package norveza.cores.standard.parts

import norveza.util.Predef._
import norveza.cores.standard.Core

import scala.jdk.CollectionConverters._

private[norveza] trait CoreTypes {
	_ : Core =>

	type Bindable[A] = IBindable[A]
	type ROBindable[A] = IROBindable[A]
	type SOBindable[A] = ISOBindable[A]

	def toROBindable[A](bindable: IROBindable[A]): ROB[A] = bindable

	def createEventEmitter[A](): EventEmitter[A] with Event[A] = new EventImpl[A] {}

	def createBindable[A]()(implicit location: SourceLocation, name: BindableName): B[A] = new BindableImpl[A]()
	def createBindable[A](x: A)(implicit location: SourceLocation, name: BindableName): B[A] = new BindableImpl[A](x)

	/**
	 * Evaluates expr, which builds a bindable, with getter as the current getter.
	 */
	def createROB[A](getter: BindableGetter)(expr: => A): A = withGetter(getter)(expr)

	/**
	 * Starts at DefaultDetectDisposer, so disposers detected outside any withDetectDisposer are
	 * dropped.
	 */
	private[this] var currentDetectDisposer: DetectDisposer = DefaultDetectDisposer
	def getCurrentDetectDisposer: DetectDisposer = currentDetectDisposer
	def setCurrentDetectDisposer(detector: DetectDisposer): Unit = currentDetectDisposer = detector

	/**
	 * Keeps the bindings that read this bindable, weakly, so it keeps none of them alive.
	 */
	trait CanReferenceImpl[T <: AnyRef] extends ICanReference[T] {
		/**
		 * Keys are weak, so a binding held nowhere else leaves the set. Being lazy, the map is
		 * built only on first use.
		 */
		private[this] lazy val references = java.util.Collections.newSetFromMap(new java.util.WeakHashMap[T, java.lang.Boolean]())

		def reference(ref: T): Unit = references.add(ref)
		def unreference(ref: T): Unit = references.remove(ref)
		/**
		 * Copies into a new list, so later collection does not shrink it.
		 */
		def getReferences: List[T] = references.asScala.toList
	}
}
