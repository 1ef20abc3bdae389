package norveza.cores.standard.parts

import norveza.cores.interfaces.parts.special
import norveza.cores.standard.Core
import norveza.util.Predef.Weak

private[norveza] trait CoreTypesEvent {
	this: Core =>

	type EventEmitter[@special A] = EventImpl[A]

	trait Event[@special A] extends IEvent[A] {
		def observeWeak(fun: () => Unit): Unit
		def observeWeakWrapped(fun: Weak[() => Unit]): Unit
		def observe(fun: () => Unit): Disposer
	}

	trait EventImpl[@special A]
	      extends Event[A] with IEventEmitter[A] {

		import java.util

		private[this] var listenersWeak: util.ArrayDeque[Weak[() => Unit]] = new util.ArrayDeque()

		/**
		 * Only the head entry is examined. Called twice for each new entry, this clears dead
		 * references at least as fast as entries are added.
		 */
		private def cleanWeakListAmortized(): Unit = {
			val tmp = listenersWeak.pollFirst()
			// if the listener was not collected, reinsert it into the list
			if (tmp != null && tmp.get() != null)
				listenersWeak.offerLast(tmp)
		}

		// single optimization
		private[this] var listenerWithoutValueSingle: () => Unit          = _
		private[this] var listenerWithoutValueSet   : util.HashSet[() => Unit] = _

		final def observe(fun: () => Unit): Disposer = {

			if (listenerWithoutValueSingle == null) {
				listenerWithoutValueSingle = fun
				Disposer {
					listenerWithoutValueSingle = null
				}
			}
			else {
				if (listenerWithoutValueSet == null) listenerWithoutValueSet = new util.HashSet[() => Unit]()
				// Being a set, adding the same function again registers it once, and either
				// disposer removes it.
				listenerWithoutValueSet.add(fun)
				Disposer {
					listenerWithoutValueSet.remove(fun)
				}
			}

		}

		final def observeWeakWrapped(fun: Weak[() => Unit]): Unit = {
			listenersWeak.offerLast(fun)
			cleanWeakListAmortized()
			cleanWeakListAmortized()
		}

		final def observeWeak(fun: () => Unit): Unit = {
			val toAdd: Weak[() => Unit] = Weak(fun)
			observeWeakWrapped(toAdd)
			Disposer {
				// clearing the weak reference drops the listener on the next emit
				toAdd.clear()
			}
		}

		// single optimization
		private[this] var listenerWithValueSingle: Any => Unit        = _
		private[this] var listenerWithValueSet   : util.HashSet[A => Unit] = _

		final def observeValue(fun: A => Unit): Disposer = {
			if (listenerWithValueSingle == null) {
				listenerWithValueSingle = fun.asInstanceOf[Any => Unit]
				Disposer {
					listenerWithValueSingle = null
				}
			}
			else {
				if (listenerWithValueSet == null) listenerWithValueSet = new util.HashSet()
				listenerWithValueSet.add(fun)
				Disposer {
					listenerWithValueSet.remove(fun)
				}
			}
		}

		final def emitWithoutValue(): Unit = {
			if (listenerWithoutValueSingle != null)
				try {
					listenerWithoutValueSingle.apply()
				}
				catch {
					case e: Throwable => getLogger.logException(e)
				}

			if (listenerWithoutValueSet != null) {
				// A copy is iterated, so listeners may register or dispose listeners meanwhile; one
				// disposed during the emit is not called.
				val it = new util.ArrayList(listenerWithoutValueSet).iterator()
				while (it.hasNext) try {
					val f = it.next()
					if (listenerWithoutValueSet.contains(f)) f.apply()
				}
				catch {
					case e: Throwable => getLogger.logException(e)
				}
			}

			// The size is read once, so each pass visits only the entries present at the start;
			// reinserted and newly added entries are not called twice, and collected ones are
			// dropped as they are polled.
			var n = listenersWeak.size
			while (n > 0) {
				val tmp = listenersWeak.pollFirst()
				var f: () => Unit = null
				if (tmp != null) f = tmp.get()
				if (f != null) { // we found a listener which has not been collected
					// The entry goes back before the call, so a listener that throws stays
					// registered.
					listenersWeak.offerLast(tmp) // so we reinsert the reference
					try {
						f.apply() // and call the listener
					} catch {
						case e: Throwable => getLogger.logException(e)
					}
				}
				n -= 1
			}
		}

		final def emitValue(x: A): Unit = {
			if (listenerWithValueSingle != null)
				try {
					listenerWithValueSingle(x)
				}
				catch {
					case e: Throwable => getLogger.logException(e)
				}

			if (listenerWithValueSet != null) {
				// A copy is iterated, as in emitWithoutValue. Each call is caught on its own, so one
				// failing listener does not stop the rest.
				val it = new util.ArrayList(listenerWithValueSet).iterator()
				while (it.hasNext) try {
					val f = it.next()
					if (listenerWithValueSet.contains(f)) f.apply(x)
				}
				catch {
					case e: Throwable => getLogger.logException(e)
				}
			}
		}

		def trigger(f: A => Any): Disposer =
			observeValue {
				(x) =>
					// The value is captured now but f runs only when the scheduled event runs.
					scheduleEvent(() => f(x))
			}.detect

		def triggerOnChange(f: A => Any): Disposer = trigger(f)
	}

}
