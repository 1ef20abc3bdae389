package norveza

package object util {
  /**
   * The default name of a bindable is the name of the val it is assigned to.
   */
  implicit def defaultBindableName(implicit name: sourcecode.Name): String = name.value
}
