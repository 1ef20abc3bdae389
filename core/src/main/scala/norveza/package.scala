/**
 * `norveza.core` is the default core, for `import norveza.core._`.
 */
package object norveza {
  lazy val core: cores.interfaces.Core = cores.default
}
