package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.dialogs.TimerListener;
import java.io.IOException;

/**
 * What PacketReaderThread reports to: byte counts drained from its pipe (onTick) and the credit
 * owed for a skipped type-43 packet.
 */
interface PacketListener extends TimerListener {
    void sendCredit(long pendingBytes) throws IOException;
}
