// Stand-in registry (not part of the product): which SessionKind serves which application kind.
// Each part that adds a kind adds one line to the block below. The data file can also name a
// class for a kind with a "[kind NAME]" section holding "class = some.SessionKindClass".
package com.lorranix.stubs.server;

import java.util.HashMap;
import java.util.Map;

public final class SessionKinds {
    private static final Map<String, SessionKind> kinds = new HashMap<>();

    static {
        // one line per application kind, e.g.:
        // register("xde", new com.lorranix.stubs.display.XdeSession());
        register("print", new com.lorranix.stubs.printing.PrintSession());
        register("xde", new com.lorranix.stubs.display.XdeSession()); register("tde", new com.lorranix.stubs.display.TdeSession());
        register("clientaccess", new com.lorranix.stubs.clientaccess.ClientAccessSession());
    }

    private SessionKinds() {
    }

    public static synchronized void register(String kind, SessionKind handler) {
        kinds.put(kind.toLowerCase(), handler);
    }

    /** The handler for a kind, or null when none is registered. */
    public static synchronized SessionKind lookup(String kind) {
        return kind == null ? null : kinds.get(kind.toLowerCase());
    }
}
