/*
 * Bundles the bindable, event, delegate and extension-support mixins, which can only be mixed into
 * a Core.
 */
package norveza.cores.interfaces.parts.javafx

trait CoreJavaFX extends CoreJavaFXBindable with CoreJavaFXEvent with CoreJavaFXDelegate with CoreJavaFXExtensionSupport { self: norveza.cores.interfaces.Core => }
