/*
 * Implements the core's bindable as a cell that holds either a value or an exception. Each tracked
 * read is reported to the current getter, which is how a binding learns what it depends on, and
 * listeners get an emission when the content changes. A plain set clears the binding. A
 * BindingImpl created by bindStrong or bindWeak writes back through setValue or setException and
 * passes itself as the binding. Listeners added with triggerOnChange are deferred through
 * scheduleEvent, so they see the value that is current when they run.
 */
package norveza.cores.standard.parts

import norveza.util.Predef._
import norveza.cores.interfaces.parts.special
import norveza.cores.standard.Core

import scala.reflect._
import scala.util._

private[norveza] trait CoreTypesBindable {
	_ : Core =>
	
	implicit def helperB[A](x: Bindable[A]): IBindable[A] = x
	implicit def helperB[A](x: ROBindable[A]): IROBindable[A] = x
	implicit def helperB[A](x: SOBindable[A]): ISOBindable[A] = x

	def roBindableClassTag[A]: ClassTag[ROBindable[A]] = classTag[ROBindable[A]]
	def soBindableClassTag[A]: ClassTag[SOBindable[A]] = classTag[SOBindable[A]]
	def bindableClassTag[A]: ClassTag[Bindable[A]] = classTag[Bindable[A]]
	def eventClassTag[A]: ClassTag[Event[A]] = classTag[Event[A]]

	/**
	 * The primary constructor is private and leaves the state unset; each public auxiliary
	 * constructor then fixes hasError and either the value or the error. The two Unit parameters
	 * only give the primary constructor a signature distinct from the auxiliary ones.
	 */
	class BindableImpl[@special A] private (dummy: Unit, dummy2: Unit)(implicit location: SourceLocation, name: BindableName) extends EventImpl[A] with IBindable[A] with IROBindable[A] with ISOBindable[A] with CanReferenceImpl[Binding[A]] {

		// use this constructor in order to create an undefined bindable
		def this()(implicit location: SourceLocation, name: BindableName) {
			this((), ())
	    	// The bindable starts in error with UndefinedBindableException, so getSilent throws
	    	// until a value is set.
	    	currentHasError = true
			currentError = UndefinedBindableException
	    }

		// use this constructor in order to create a bindable with a value
		def this(value: A)(implicit location: SourceLocation, name: BindableName) {
			this((), ())
			currentHasError = false
			currentValue = value
	    }

		// use this constructor in order to create an undefined bindable with an exception
		def this(error: Throwable)(implicit location: SourceLocation, name: BindableName) {
			this((), ())
			currentHasError = true
			currentError = error
	    }

		/**
		 * Built on first access as one emitter fed by triggerOnChange, so it emits the value
		 * current when the scheduled listener runs, not the value that caused the change.
		 */
		override lazy val onChange: Event[A] = {
			val result = createEventEmitter[A]()
			triggerOnChange(x => result.emit(this.getSilent()))
			result
		}

		private final var currentHasError: Boolean = _
		private final var currentValue: A = _
		private final var currentError: Throwable = _
		private final var locationConstructor = location
		private final var locationValue = location
		/**
		 * Holds the binding that last wrote this bindable, or null after a plain setValue or
		 * setException; BindingImpl compares it with itself to see whether it has been superseded.
		 */
		final var currentBinding: Binding[A] = _
		private var onBindingChanged: List[(Binding[A])=>Unit] = Nil

		def sourceLocationConstructor = this.locationConstructor
		def sourceLocationValue = this.locationValue
		def bindableName: String = name

		// the getter is invoked for its side effects only; failures are ignored
		final def isProvided = {
			try {
				// Through the getter of withBinding, this read makes the evaluating binding depend
				// on this bindable even while it is in error.
				getCurrentGetter.get(this)
			} catch {
				case _: Throwable =>
			}
			!this.hasError
		}

		final def hasError = currentHasError

		final def get(): A = {
			if (!isApplicationThread)
				getSilent()
			else
				// The current getter decides what the read does; for example, the getter of
				// detectBindables records this bindable before reading it silently.
				getCurrentGetter.get(this)
	    }

		final def getSilent(): A = {
			if (hasError)
				throw new BindableHasException(currentError, "ConstructorLocation: " + this.locationConstructor + " LastChangeLocation: " + this.locationValue)
			currentValue
	    }

		def setValue(value: A)(implicit location: SourceLocation) {
			setValue(value, null)
	    }

		/**
		 * Coming from an error, any value is emitted. Coming from a value, only a value that
		 * differs by != is emitted; for example, setting 3 over 3 still updates the location and
		 * the binding but emits nothing.
		 */
		def setValue(value: A, binding: Binding[A])(implicit location: SourceLocation) {
			if (currentHasError) {
				currentHasError = false
				currentError = null
				currentValue = value
				locationValue = location
				setBinding(binding)
				emit(value)
			} else {
				val lastValue = currentValue
				currentValue = value
				locationValue = location
				setBinding(binding)
				if (lastValue != currentValue)
					emit(value)
			}
	    }

		def setException(exception: Throwable)(implicit location: SourceLocation) {
			setException(exception, null)
	    }

		/**
		 * The exception is logged on every call. Only the change from a value to an error emits,
		 * and then without a value; a further exception just replaces the stored one without any
		 * emission.
		 */
		def setException(exception: Throwable, binding: Binding[A])(implicit location: SourceLocation) {
			assert(exception != null)
			getLogger.logException(exception)
			if (!currentHasError) {
				currentHasError = true
				currentValue = null.asInstanceOf[A]
				currentError = exception
				locationValue = location
				setBinding(binding)
				try {
					// Only the call that started the scheduler stops it; a failure during the
					// emission is logged and then rethrown.
					val sched = tryStartSchedulerStart()
					try {
						emitWithoutValue()
					} finally {
						if(sched) tryStartSchedulerStop(sched)
					}
				} catch {
					case e: Throwable => 
						getLogger.logException(e)
						throw e
				}
			} else {
				currentError = exception
				locationValue = location
				setBinding(binding)
			}
	    }

		def setBinding(binding: Binding[A]) {
			// Listeners run when the binding object changes, and also on every null binding, which
			// every plain set passes; with no listeners the field is simply overwritten.
			if ((onBindingChanged ne Nil) && ((currentBinding ne binding) || binding == null)) {
				currentBinding = binding
				bindingChanged()
			} else {
				currentBinding = binding
			}
	    }

		private def bindingChanged() {
			for(v <- onBindingChanged)
				// The listeners receive binding rather than currentBinding, so after a plain set
				// they get a new constant binding.
				v(binding)
	    }

		/**
		 * The newest listener runs first; the returned disposer removes it by identity.
		 */
		def onBindingChanged(fun: (Binding[A])=>Unit) = {
			onBindingChanged = fun :: onBindingChanged
			Disposer(() => onBindingChanged = onBindingChanged.filter(_ ne fun))
	    }

		/**
		 * The new BindingImpl evaluates expr while it is constructed, inside a scheduler start, so
		 * the caller that started the scheduler is the one that flushes the resulting writes. The
		 * disposers detected during that evaluation are dropped, and only the binding itself is
		 * detected in the caller's scope.
		 */
		def bindStrong(expr: =>A)(implicit location: SourceLocation): Binding[A] = {
			detectLastDisposer(() => {
				try {
					val sched = tryStartSchedulerStart()
					try {
						new BindingImpl(this, expr _, weak = false, location)
					} finally {
						if(sched) tryStartSchedulerStop(sched)
					}
				} catch {
					case e: Throwable => 
						getLogger.logException(e)
						throw e
				}
			})
	    }

		/**
		 * Works like bindStrong, except that the binding listens weakly to the bindables it reads.
		 */
		def bindWeak(expr: =>A)(implicit location: SourceLocation): Binding[A] = {
			detectLastDisposer(() => {
				try {
					val sched = tryStartSchedulerStart()
					try {
						new BindingImpl(this, expr _, weak = true, location)
					} finally {
						if(sched) tryStartSchedulerStop(sched)
					}
				} catch {
					case e: Throwable => 
						getLogger.logException(e)
						throw e
				}
			})
	    }

		/**
		 * With a live binding, this returns its expression. Otherwise the current value is read
		 * once now, through the current getter, and frozen; the returned function rethrows if that
		 * read failed.
		 */
		def getExpression = {
			if (currentBinding != null && !currentBinding.isDisposed) {
				currentBinding.expression
			} else {
				val result = Try { this.get() }
				() => { result.get }
			}
	    }

		def binding = {
			if (currentBinding == null)
				if (currentHasError)
					// With no binding, a new constant binding is built from the current value or
					// error on each call.
					generateConstantErrorBinding(currentError, sourceLocationValue)
				else
					generateConstantBinding(currentValue, sourceLocationValue)
			else
				currentBinding
	    }

		/**
		 * getReferences holds the bindings that read this bindable; a constant binding for its own
		 * content is put in front only when no binding writes it.
		 */
		def allBindings = if(currentBinding == null) binding :: this.getReferences else this.getReferences

		/**
		 * Runs fun once right away, outside any enclosing binding's tracking and disposer
		 * detection, so this read adds no dependency. A failure is logged instead of thrown,
		 * including the one getSilent raises while the bindable is in error.
		 */
		override def trigger(fun: (A)=>Any) = {
			val result = triggerOnChange(fun)
			withGetter(DefaultBindableGetter) {
				withDetectDisposer(DefaultDetectDisposer) {
					try {
						fun(getSilent())
					} catch {
						case e: Throwable => getLogger.logException(e)
					}
				}
			}
			result
	    }

		/**
		 * Several changes before the scheduled event runs lead to a single call: each change sets
		 * eventDirty, and the first scheduled run calls fun with the value then current and clears
		 * the flag. If fun throws, the flag stays set and a later scheduled run calls it again.
		 */
		final override def triggerOnChange(fun: (A)=>Any) = {
			detectLastDisposer(() => {
				var eventDirty = false
				observeValue(newValue => {
					eventDirty = true
					scheduleEvent(() => {
						try {
							if (eventDirty) {
								fun(getSilent())
								eventDirty = false
							}
						} catch {
							case e: Throwable => getLogger.logException(e)
						}
					})
				})
			})
	    }
	}
}
