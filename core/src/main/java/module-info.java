/**
 * Opens every package to deep reflection at run time, and any module reading this one also reads
 * norveza.utility through the transitive requirement.
 */
@SuppressWarnings("requires-automatic")
open module norveza.core {
    requires transitive norveza.utility;
    requires typesafe.config;
    // Static requirements must be present at compile time but are optional at run time.
    requires static javafx.graphics;
    requires static javafx.controls;
    exports norveza.cores;
    exports norveza.cores.interfaces;
    exports norveza.cores.interfaces.parts;
    exports norveza.cores.interfaces.parts.javafx;
    exports norveza.cores.interfaces.parts.testing;
    exports norveza.cores.standard;
    exports norveza.cores.standard.parts;
    exports norveza.cores.statics;
}
