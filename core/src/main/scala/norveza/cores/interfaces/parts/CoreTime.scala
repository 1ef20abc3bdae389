/*
 * Mixes TimeImport's ImportTrait into Core, adding no members of its own.
 */
package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core
import norveza.cores.statics._

trait CoreTime extends TimeImport.ImportTrait { self: Core => }
