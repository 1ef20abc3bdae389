/*
 * Value class that exposes a JavaFX Window's properties map as extensionMap.
 */
package norveza.cores.interfaces.parts.javafx

import javafx.stage.Window

final class AllowsExtensionWindow(val node: Window) extends AnyVal {
  def extensionMap = node.getProperties
}
