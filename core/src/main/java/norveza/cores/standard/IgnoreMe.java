package norveza.cores.standard;

/**
 * Placeholder class that keeps this exported package non-empty.
 */
public class IgnoreMe {
}
