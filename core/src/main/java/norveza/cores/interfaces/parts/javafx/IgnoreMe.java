package norveza.cores.interfaces.parts.javafx;

/**
 * Placeholder class that keeps this exported package non-empty.
 */
public class IgnoreMe {
}
