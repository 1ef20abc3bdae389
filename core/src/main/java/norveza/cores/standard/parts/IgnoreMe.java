package norveza.cores.standard.parts;

/**
 * Placeholder class that keeps this exported package non-empty.
 */
public class IgnoreMe {
}
