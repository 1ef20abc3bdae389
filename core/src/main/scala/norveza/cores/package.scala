package norveza

/**
 * This core is created once, on first access to this package object.
 */
package object cores {

  /**
   * The recommended core to use if you don't have any special requirements.
   */
  val default: interfaces.Core = standard.Core.createNewCore()

}
