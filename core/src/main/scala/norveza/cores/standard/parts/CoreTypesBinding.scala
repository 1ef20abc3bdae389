package norveza.cores.standard.parts

import norveza.util.Predef._
import norveza.cores.standard.Core

import scala.util.{Failure, Success, Try}

private[norveza] trait CoreTypesBinding {
	_ : Core =>

	/**
	 * Evaluates expr, writes its value (or its exception) into the bindable, and evaluates it again
	 * once per scheduler run in which a bindable it read has changed. A weak binding listens
	 * weakly, so the bindables it reads do not keep it alive.
	 */
	class BindingImpl[A](bindable: BindableImpl[A], expr: () => A, weak: Boolean, location: SourceLocation) extends IBinding[A] {
		private[this] var disposed = false
		private[this] var evaluated = false
		private[this] var scheduled = false
		private[this] var dependencys: List[IROBindable[_]] = Nil
		private[this] var listeners: List[Disposer] = Nil

		private[this] val onDependencyChanged: () => Unit = () => if (!scheduled) {
			scheduled = true
			scheduleBinding(() => {
				scheduled = false
				evaluate()
			})
		}

		def expression = expr
		def isDisposed = disposed
		def sourceLocation = location

		private def evaluate(): Unit = {
			// A binding whose bindable was set or bound anew since is done.
			if (evaluated && (bindable.currentBinding ne this)) dispose()
			if (!disposed) {
				release()
				var result: Try[A] = null
				dependencys = detectBindables(withBinding(this) { result = Try(expr()) }).distinct
				listeners = dependencys.map(listen)
				evaluated = true
				result match {
					case Success(value) => bindable.setValue(value, this)(location)
					case Failure(e) => bindable.setException(e, this)(location)
				}
			}
		}

		private def listen(dependency: IROBindable[_]): Disposer = {
			val event: Event[_] = dependency match {
				case e: Event[_] => e
				case other => other.onChange
			}
			if (weak) {
				val listener = Weak(onDependencyChanged)
				event.observeWeakWrapped(listener)
				Disposer(listener.clear())
			} else {
				event.observe(onDependencyChanged)
			}
		}

		private def release(): Unit = {
			listeners.foreach(_.dispose())
			listeners = Nil
			dependencys.foreach { case d: IROBindable[a] => d.unreference(this.asInstanceOf[Binding[a]]) }
			dependencys = Nil
		}

		def dispose(): Unit = {
			disposed = true
			release()
		}

		evaluate()
	}

	def generateConstantBinding[A](value: A, location: SourceLocation): Binding[A] = constantBinding(() => value, location)
	def generateConstantErrorBinding[A](error: Throwable, location: SourceLocation): Binding[A] = constantBinding(() => throw error, location)

	private def constantBinding[A](expr: () => A, location: SourceLocation): Binding[A] = new IBinding[A] {
		private[this] var disposed = false
		def expression = expr
		def isDisposed = disposed
		def sourceLocation = location
		def dispose(): Unit = disposed = true
	}

	/**
	 * Runs expr with newBinding as the binding being evaluated: each bindable it reads gets
	 * newBinding as a reference, and the read goes on to the caller's getter.
	 */
	private[cores] def withBinding(newBinding: Binding[_])(expr: => Any): Unit = {
		val outer = getCurrentGetter
		withGetter(new BindableGetter {
			def get[A](bind: IROBindable[A]): A = {
				bind.reference(newBinding.asInstanceOf[Binding[A]])
				outer.get(bind)
			}
		})(expr)
	}
}
