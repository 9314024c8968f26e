package com.jalnotor.tta.common.asad;

/**
 * Names of the ASAD protocol's numeric values, for the packet dumps (PacketWriter fields).
 * A value without a known name is shown as its number.
 */
public final class AsadValues {

    private AsadValues() {
    }

    private static String name(long value, long[] values, String[] names) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return names[i] + " (" + value + ")";
            }
        }
        return Long.toString(value);
    }

    /** The reply status; the client's own messages name the others (E0_AsadError&lt;n&gt;). */
    public static String stringOfError(long value) {
        return name(value, new long[] {0, 12, 13, 17, 25, 32, 36},
                new String[] {"ok", "forget", "more info", "session token", "connection change",
                              "released", "fetch token"});
    }

    public static String stringOfCommand(long value) {
        return name(value, new long[] {0, 1, 2, 6, 9, 10, 11},
                new String[] {"negotiate", "login", "empty", "create", "modify", "changenotify",
                              "event"});
    }

    public static String stringOfNegotiateType(long value) {
        return name(value, new long[] {1}, new String[] {"client"});
    }

    public static String stringOfAuthentication(long value) {
        return name(value, new long[] {1, 3}, new String[] {"password", "anonymous"});
    }

    public static String stringOfAtomsClass(long value) {
        return Long.toString(value);
    }

    public static String stringOfAtomsSyntax(long value) {
        return name(value, new long[] {1, 2, 6, 8},
                new String[] {"string", "integer", "boolean", "binary"});
    }

    public static String stringOfInfolevelObject(long value) {
        return Long.toString(value);
    }

    public static String stringOfModifyLevel(long value) {
        return Long.toString(value);
    }

    public static String stringOfEvent(long value) {
        return name(value, new long[] {1, 2, 8}, new String[] {"add", "remove", "modify"});
    }

    public static String stringOfChangeNotifyLevel(long value) {
        return Long.toString(value);
    }

    public static String stringOfChangeNotifyScope(long value) {
        return Long.toString(value);
    }
}
