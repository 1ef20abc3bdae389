package norveza.cores.interfaces.parts;

/**
 * Placeholder class that keeps this exported package non-empty.
 */
public class IgnoreMe {
}
