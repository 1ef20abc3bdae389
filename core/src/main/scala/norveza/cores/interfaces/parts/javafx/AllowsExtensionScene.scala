/*
 * Value class that exposes a JavaFX Scene's properties map as extensionMap.
 */
package norveza.cores.interfaces.parts.javafx

import javafx.scene._

final class AllowsExtensionScene(val node: Scene) extends AnyVal {
  def extensionMap = node.getProperties
}
