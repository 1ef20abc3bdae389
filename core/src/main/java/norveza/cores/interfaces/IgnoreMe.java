package norveza.cores.interfaces;

/**
 * Placeholder class that keeps this exported package non-empty.
 */
public class IgnoreMe {
}
