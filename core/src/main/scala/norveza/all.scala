package norveza

/**
 * What every part of a core imports besides the core itself.
 */
object all {
  type Location = norveza.util.SourceLocation
}
