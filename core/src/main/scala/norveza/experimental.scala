package norveza

/**
 * Room for experimental additions; it holds nothing yet.
 */
package object experimental
