package norveza.cores.interfaces.parts

/**
 * Annotation shorthand that specializes only for these five types.
 */
class special extends specialized(Unit, Double, Int, Boolean, AnyRef)
