package norveza.util

/**
 * The place in the source (file and line) where a bindable, binding or listener was made or
 * changed, kept for diagnostics.
 */
final case class SourceLocation(file: String, line: Int) {
  override def toString = s"$file:$line"
}

object SourceLocation {
  /**
   * Wherever no location is in scope, the call site's own file and line are taken.
   */
  implicit def generate(implicit file: sourcecode.FileName, line: sourcecode.Line): SourceLocation =
    SourceLocation(file.value, line.value)
}
