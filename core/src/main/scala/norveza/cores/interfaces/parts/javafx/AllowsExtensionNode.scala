/*
 * Value class that exposes a JavaFX Node's properties map under the name extensionMap.
 */
package norveza.cores.interfaces.parts.javafx

import javafx.scene._

final class AllowsExtensionNode(val node: Node) extends AnyVal {
  def extensionMap = node.getProperties
}
