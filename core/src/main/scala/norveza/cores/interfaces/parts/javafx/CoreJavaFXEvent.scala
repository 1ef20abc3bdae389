/*
 * Wraps JavaFX handler properties as Core events. Each extractor puts a new handler into the given
 * property and returns a fresh emitter as the Event. That handler first calls the handler the
 * property held before, then emits the value. toEvent picks the extractor implicitly from the
 * property's static type. A handler set later on the same property replaces the one installed
 * here, so the emitter stops firing.
 */
package norveza.cores.interfaces.parts.javafx

import norveza.cores.interfaces._
import javafx.beans.property._
import javafx.scene.transform._
import javafx.scene.input._
import javafx.event._

trait CoreJavaFXEvent {
  selfCore: Core =>

trait EventTypeExtractor[A, B] {
  def createEvent(x: A): Event[B]
}
  object EventTypeExtractor {
    /**
     * These serve properties typed ObjectProperty[EventHandler[_ >: T]], the shape JavaFX uses for
     * node handlers such as onKeyPressed.
     */
    implicit val keyEventExtractor = getEventTypeExtractorWildcard[KeyEvent]
    implicit val contextMenuEventExtractor = getEventTypeExtractorWildcard[ContextMenuEvent]
    implicit val mouseEventExtractor = getEventTypeExtractorWildcard[MouseEvent]
    implicit val dragEventExtractor = getEventTypeExtractorWildcard[DragEvent]
    implicit val inputMethodEventExtractor = getEventTypeExtractorWildcard[InputMethodEvent]
    implicit val mouseDragEventExtractor = getEventTypeExtractorWildcard[MouseDragEvent]
    implicit val rotateEventExtractor = getEventTypeExtractorWildcard[RotateEvent]
    implicit val scrollEventExtractor = getEventTypeExtractorWildcard[ScrollEvent]
    implicit val swipeEventExtractor = getEventTypeExtractorWildcard[SwipeEvent]
    implicit val touchEventExtractor = getEventTypeExtractorWildcard[TouchEvent]
    implicit val zoomEventExtractor = getEventTypeExtractorWildcard[ZoomEvent]
    implicit val transformChangedEventExtractor = getEventTypeExtractorWildcard[TransformChangedEvent]
    /**
     * Sets the property to a Runnable that emits Unit each time it runs.
     */
    implicit object PropertyRunnableExtractor extends EventTypeExtractor[ObjectProperty[Runnable], Unit] {
      override def createEvent(x: ObjectProperty[Runnable]): EventEmitter[Unit] with Event[Unit] = {
        val result = createEventEmitter[Unit]()
        x.set(() => result.emit(()))
        result
      }
    }
  }
  /**
   * Matches only properties whose handler type is exactly EventHandler[T], not the wildcard shape.
   */
  implicit def getEventTypeExtractor[T <: javafx.event.Event] = {
    new EventTypeExtractor[ObjectProperty[EventHandler[T]], T] {
      override def createEvent(prop: ObjectProperty[EventHandler[T]]): EventEmitter[T] with Event[T] = {
        val oldHandler = prop.get()
        val event = createEventEmitter[T]()
        val newHandler = new EventHandler[T] {
          override def handle(x: T): Unit = {
            // The property may start empty, so a null previous handler is skipped.
            if (oldHandler != null) {
              oldHandler.handle(x)
            }
            event.emit(x)
          }
        }
        prop.setValue(newHandler)
        event
      }
    }
  }
  
   def getEventTypeExtractorWildcard[T <: javafx.event.Event] = {
    new EventTypeExtractor[ObjectProperty[EventHandler[_ >: T]], T] {
      override def createEvent(prop: ObjectProperty[EventHandler[_ >: T]]): EventEmitter[T] with Event[T] = {
        val oldHandler = prop.get()
        val event = createEventEmitter[T]()
        val newHandler = new EventHandler[T] {
          override def handle(x: T): Unit = {
            if (oldHandler != null) {
              oldHandler.handle(x)
            }
            event.emit(x)
          }
        }
        prop.setValue(newHandler)
        event
      }
    }
  }
  implicit class ToEventHelper[A](x: A) {
    /**
     * For example, onMouseClickedProperty.toEvent finds mouseEventExtractor and yields an
     * Event[MouseEvent].
     */
    def toEvent[B](implicit extr: EventTypeExtractor[A, B]): Event[B] = extr.createEvent(x)
  }
}
