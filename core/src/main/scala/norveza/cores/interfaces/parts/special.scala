package norveza.cores.interfaces.parts

/**
 * Marks type parameters meant for the five types Unit, Double, Int, Boolean and AnyRef; it no
 * longer specializes them, since scala.specialized is final.
 */
class special extends scala.annotation.StaticAnnotation
