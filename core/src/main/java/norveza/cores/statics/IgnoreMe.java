package norveza.cores.statics;

/**
 * Placeholder class that keeps this exported package non-empty.
 */
public class IgnoreMe {
}
