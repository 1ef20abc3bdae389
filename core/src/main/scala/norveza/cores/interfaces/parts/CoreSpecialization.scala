/*
 * Empty mix-in trait that only requires a Core self-type.
 */
package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core

trait CoreSpecialization { self: Core =>
}
