/*
 * Records a label and the moment of construction in milliseconds, and builds text that starts with
 * the label, optionally followed by a separator and that absolute timestamp.
 */
package com.lorranix.tta.client.platform;

class TimedLabel {
    private StringBuffer buffer;
    private long createdAt;
    private String label;

    protected TimedLabel(String prelabel) {
        this(prelabel, true);
    }

    protected TimedLabel(String prelabel, boolean insertStamp) {
        createdAt = System.currentTimeMillis();
        label = prelabel;
        buffer = new StringBuffer();
        buffer.append(label);
        // Without the stamp, getText returns just the label, e.g. "x" instead of "x:    Absolute:
        // " followed by the milliseconds.
        if (insertStamp) {
            buffer.append(":    Absolute: ");
            buffer.append(Long.toString(createdAt));
        }
    }

    protected final String getLabel() {
        return label;
    }

    protected final String getText() {
        return buffer.toString();
    }

    protected final long getTimestamp() {
        return createdAt;
    }
}
