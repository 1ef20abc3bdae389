/*
 * Mixes CoreProperty into a core, so bindables read implicitly as their values.
 */
package norveza.cores.interfaces.parts.javafx

import norveza.cores.interfaces.parts.CoreProperty

trait CoreJavaFXBindable extends CoreProperty { self: norveza.cores.interfaces.Core => }
