/*
 * Supplies implicit conversions that wrap JavaFX Node, Scene and Window values in extension
 * wrappers. It also supplies implicit setters built by setRefProp, each choosing one existing
 * property of a JavaFX type such as Animation, Transform or Effect. Both kinds apply wherever a
 * trait mixing this in is in scope.
 */
package norveza.cores.interfaces.parts.javafx

import javafx.beans.property._
import javafx.scene._
import javafx.stage.Window
import norveza.util.ReflectionUtil._
import norveza.macros.Extension._

trait CoreJavaFXExtensionSupport {
  /**
   * These conversions give Node, Scene and Window an extensionMap member wherever this trait's
   * implicits are in scope.
   */
  implicit def NodeAllowsExtension(node: Node): AllowsExtensionNode = new AllowsExtensionNode(node)

  implicit def SceneAllowsExtension(scene: Scene): AllowsExtensionScene = new AllowsExtensionScene(scene)

  implicit def WindowAllowsExtension(window: Window): AllowsExtensionWindow = new AllowsExtensionWindow(window)

  /**
   * Each setter hands setRefProp a function from an instance to one fixed property of its type, so
   * an Animation maps to autoReverseProperty.
   */
  implicit val animationRefSetter = setRefProp { x: javafx.animation.Animation => x.autoReverseProperty }

  implicit val pathElementRefSetter = setRefProp { x: javafx.scene.shape.PathElement => x.absoluteProperty }
  implicit val transformRefSetter = setRefProp { x: javafx.scene.transform.Transform => x.identityProperty }

  /**
   * Window gets both the extension conversion above and this setter keyed on focusedProperty.
   */
  implicit val windowRefSetter = setRefProp { x: javafx.stage.Window => x.focusedProperty }

  implicit val lightRefSetter = setRefProp { x: javafx.scene.effect.Light => x.colorProperty }
  implicit val menuItemRefSetter = setRefProp { x: javafx.scene.control.MenuItem => x.acceleratorProperty }
  // effectDirty is not public, so it is read reflectively
  implicit val effectRefSetter = setRefProp { x: javafx.scene.effect.Effect => x.useReflection.effectDirty.asInstanceOf[SimpleIntegerProperty] }
}
