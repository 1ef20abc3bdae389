package norveza.cores.interfaces.parts.testing;

/**
 * Placeholder class that keeps this exported package non-empty.
 */
public class IgnoreMe {
}
