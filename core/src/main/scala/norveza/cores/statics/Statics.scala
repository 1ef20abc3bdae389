package norveza.cores.statics

/**
 * Holds only a memberless marker trait and carries no state.
 */
object Statics {
  /**
   * Marker type.
   */
  trait IsCoreImported
}
