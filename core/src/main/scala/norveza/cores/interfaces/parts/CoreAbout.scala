/*
 * Gives each Core an instance of the IsCoreImported marker and an object holding constant version
 * strings.
 */
package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core
import norveza.cores.statics.Statics

/**
 * The self-type means this trait can only be mixed into a Core.
 */
trait CoreAbout { self: Core ⇒

  val coreIsImported: Statics.IsCoreImported = new Statics.IsCoreImported {}

  object NorveZaAbout {
    val version = "2.2.0-SNAPSHOT"
    val gitVersion = "2.2.0-234-g287cb1a commits-791 hash-287cb1a"
  }
}
