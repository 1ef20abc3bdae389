/*
 * Checks how the core connects to JavaFX objects: handler properties turned into events, extension
 * maps that must live exactly as long as their object, transform extensions, the logger that
 * receives exceptions, and settings read from configuration. Reachability tests hold only weak
 * references to what they watch and call survivors, which runs the collector repeatedly, to count
 * how many are still alive. Tests that replace the logger, System.err or a setting put back the
 * previous value in a finally block, so later tests see defaults.
 */
package norveza

import java.lang.ref.WeakReference
import java.util.{HashMap => JMap}
import javafx.animation.PauseTransition
import javafx.beans.property.{ObjectProperty, SimpleObjectProperty}
import javafx.event.ActionEvent
import javafx.scene.{Group, Scene}
import javafx.scene.control.{Button, MenuItem}
import javafx.scene.effect.{DropShadow, Light}
import javafx.scene.input.{MouseButton, MouseEvent}
import javafx.scene.shape.{LineTo, Rectangle}
import javafx.scene.transform.Translate
import javafx.stage.Stage
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import norveza.cores.standard
import norveza.macros.{Extension => Ext}
import norveza.util._
import norveza.util.ReflectionUtil._

class JavaFXTest {
  val core = norveza.cores.default
  import core._

  /**
   * A primary-button click event with a click count of 1, reused for each firing.
   */
  def click = new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
    false, false, false, false, true, false, false, false, false, false, null)

  /** Runs the collector, at most 50 times, until every reference is cleared; tells how many are not. */
  def survivors(refs: WeakReference[_]*): Int = {
    var i = 0
    // Collection is not guaranteed to clear the references on the first request. So it is
    // requested up to 50 times, 10 ms apart, and the loop stops early once all are cleared.
    while (refs.exists(_.get != null) && i < 50) { System.gc(); Thread.sleep(10); i += 1 }
    refs.count(_.get != null)
  }

  @Test def handlerPropertiesBecomeEventsAfterTheOldHandler(): Unit = inFX {
    val node = new Rectangle(10, 10)
    var log = List.empty[String]
    node.setOnMouseClicked(_ => log ::= "old")
    node.onMouseClickedProperty.toEvent --> { (e: MouseEvent) => log ::= "new " + e.getClickCount }
    node.fireEvent(click)
    javafx.event.Event.fireEvent(node, click)
    // Newest first, so on each of the two firings the old handler ran before the new listener.
    assertEquals(List("new 1", "old", "new 1", "old"), log)

    // a property typed without wildcard, EventHandler[ActionEvent]
    val button = new Button()
    button.setOnAction(_ => log ::= "old action")
    // The property's handler type is EventHandler[ActionEvent] with no wildcard, and the event
    // type stays ActionEvent.
    val actions: Event[ActionEvent] = button.onActionProperty.toEvent
    actions --> { log ::= "action" }
    button.fire()
    assertEquals(List("action", "old action"), log.take(2))

    val prop: ObjectProperty[Runnable] = new SimpleObjectProperty[Runnable]()
    var runs = 0
    // toEvent places a Runnable in the property, so prop.get is no longer null and each run
    // reaches the listener.
    prop.toEvent --> { runs += 1 }
    prop.get.run()
    prop.get.run()
    assertEquals(2, runs)
  }

  @Test def extensionMapsLiveExactlyAsLongAsTheirObject(): Unit = {
    val (node, scene, stage) = inFX((new Rectangle(), new Scene(new Group()), new Stage()))
    // For nodes, scenes and stages, the extension map is the object's own property map.
    assertSame(node.getProperties, node.extensionMap)
    assertSame(scene.getProperties, scene.extensionMap)
    assertSame(stage.getProperties, stage.extensionMap)

    // Hangs a fresh map on obj through its RefSetter and records it in Ext.weakMap. It returns the
    // object and a weak reference to the map, so only obj keeps the map alive.
    def hang[A <: AnyRef](obj: A, setter: Ext.RefSetter[A]) = {
      val map = new JMap[AnyRef, AnyRef]()
      Ext.setRef(obj, map, setter)
      Ext.weakMap.put(obj, new WeakReference(map))
      (obj: AnyRef, new WeakReference(map))
    }
    val (objs, maps) = inFX(Array(hang(new Stage(), windowRefSetter), hang(new LineTo(), pathElementRefSetter), hang(new PauseTransition(), animationRefSetter),
      hang(new Translate(), transformRefSetter), hang(new MenuItem(), menuItemRefSetter), hang(new Light.Distant(), lightRefSetter), hang(new DropShadow(), effectRefSetter)).unzip)
    // While objs still holds the objects, no map may be collected.
    assertEquals(maps.length, survivors(maps: _*), "a map died before its object")
    for (i <- objs.indices) assertSame(maps(i).get, Ext.weakMap.get(objs(i)).get)
    // Clearing the array drops the last strong references to the objects, after which every map
    // must be collectable.
    java.util.Arrays.fill(objs, null)
    assertEquals(0, survivors(maps: _*), "a map outlived its object")

    class Wrapped(protected val delegate: Rectangle) extends DelegateWrapped[Rectangle]
    // A DelegateWrapped and an Extension both convert back to the very node they wrap.
    val unwrapped: Rectangle = new Wrapped(node)
    val extended: Rectangle = new Extension(node)
    assertSame(node, unwrapped)
    assertSame(node, extended)
  }

  @Test def aTransformKeepsItsExtensionWhileItIsReferenced(): Unit = {
    var t = new Translate()
    // The extension is held only weakly here. The product binding multiplies the transform by the
    // point (1.0, 2.0).
    val (ext, product) = inFX((new WeakReference(toExtensionTransform(t)), <--(t * ((1.0, 2.0)))))
    assertEquals(1, survivors(ext), "the extension died with its transform referenced")
    inFX {
      assertSame(ext.get, toExtensionTransform(t))
      t.setX(5)
      // With x set to 5, the point (1, 2) moves to (6, 2).
      assertEquals((6.0, 2.0), product.v)
    }
    t = null // a captured var, so the binding's expression lets go of the transform too
    assertEquals(0, survivors(ext), "the extension outlived its transform")
  }

  @Test def theLoggerReceivesExceptionsOfListenersAndBindings(): Unit = {
    def provoke(): Unit = inFX {
      val e = EventEmitter[Int]()
      e --> { (x: Int) => throw new IllegalStateException("listener") }
      e.emit(1)
      val a = :=(1)
      val c = <--(if (a.v > 1) throw new IllegalArgumentException("binding") else a.v)
      a := 2
      assertTrue(c.hasError)
    }
    // The console logger is the default, and it writes listener and binding exceptions to
    // System.err, which is captured here.
    assertSame(ConsoleLogger, getLogger)
    val err = new java.io.ByteArrayOutputStream()
    val oldErr = System.err
    System.setErr(new java.io.PrintStream(err, true))
    // System.err is restored even when provoke fails.
    try provoke() finally System.setErr(oldErr)
    assertTrue(err.toString.contains("IllegalStateException: listener"), err.toString)
    assertTrue(err.toString.contains("IllegalArgumentException: binding"), err.toString)

    class Recorder extends Logger {
      var changes = List.empty[Logger]
      var exceptions = List.empty[String]
      def onBindableHasError(bindable: ROB[_]): Unit = ()
      def logException(ex: Throwable): Unit = exceptions ::= ex.getMessage
      def onLoggerChanged(logger: Logger): Unit = changes ::= logger
      def onTimeChanged(newTime: Time): Unit = ()
    }
    val (first, second) = (new Recorder, new Recorder)
    try {
      inFX { setLogger(first); setLogger(second) }
      // first was told of its own installation and of its replacement by second. second was told
      // only of its own installation.
      assertEquals(List(second, first), first.changes)
      assertEquals(List(second), second.changes)
      provoke()
      assertEquals(List("binding", "listener"), second.exceptions)
      // Exceptions go only to the logger installed when they occur.
      assertEquals(Nil, first.exceptions)
    } finally inFX(setLogger(ConsoleLogger))
  }

  @Test def settingsComeFromTheConfiguration(): Unit = {
    inFX {
      assertEquals(3.s, ConfigLogger.logBindingsAfter)
      try {
        // Writable at run time. It is reset to 3 s in finally so other tests see the configured
        // value.
        ConfigLogger.logBindingsAfter = 5.s
        assertEquals(5.s, ConfigLogger.logBindingsAfter)
      } finally ConfigLogger.logBindingsAfter = 3.s
    }
    assertEquals(false, core.useReflection.checkFXThreadAlways)
    System.setProperty("norveza.checkFXThreadAlways", "true")
    com.typesafe.config.ConfigFactory.invalidateCaches()
    // The system property is read when a new core loads its configuration after the cache is
    // cleared. It is removed and the cache cleared again in finally, so later cores get the
    // default.
    val other = try standard.Core.createNewCore() finally {
      System.clearProperty("norveza.checkFXThreadAlways")
      com.typesafe.config.ConfigFactory.invalidateCaches()
    }
    assertEquals(true, other.useReflection.checkFXThreadAlways)
  }
}
