/*
 * Declares lowPrio, an empty trait with no members.
 */
package norveza.cores.interfaces.parts

trait lowPrio
