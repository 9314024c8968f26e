package com.lorranix.tta.client.cdm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorranix.q.packet.TvPacket;
import com.lorranix.tta.asad.ChunkCountPacket;
import com.lorranix.tta.asad.FiveIntPacket;
import com.lorranix.tta.asad.IntRecord;
import com.lorranix.tta.asad.StringValue;
import com.lorranix.tta.asad.TwoIntPacket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * AIPD file requests answered the way the drive-mapping channel hands them to the handler: the
 * error replies for a missing file and for a handle that was never opened.
 */
@Timeout(20)
class FileRequestHandlerTest {

    private static FiveIntPacket request(int command, TvPacket body) {
        FiveIntPacket p = new FiveIntPacket();
        p.setFirst(20 + body.sizeInBytes());
        p.setSecond(1);
        p.setThird(77);
        p.setFourth(command);
        p.setNested(new TvPacket(body.getData()));
        // as received from the wire
        return new FiveIntPacket(new TvPacket(p.getData()));
    }

    private static int errno(FiveIntPacket reply) {
        assertEquals(200, reply.getFourth(), "error reply command");
        FiveIntPacket wire = new FiveIntPacket(new TvPacket(reply.getData()));
        assertEquals(wire.getData().length, wire.getFirst(), "length field covers the reply");
        return new IntRecord(wire.getNested()).getValue();
    }

    @Test
    void statOfMissingFileAndUnknownHandles() {
        FileRequestHandler handler = new FileRequestHandler(null, "Off");

        ChunkCountPacket stat = new ChunkCountPacket();
        stat.setChunk(new StringValue("Z:/no/such/file-" + System.nanoTime() + ".txt"));
        assertEquals(2, errno(handler.handleStat(request(1, stat))), "ENOENT");

        // an empty path means "by handle": a handle nobody opened
        ChunkCountPacket byHandle = new ChunkCountPacket();
        byHandle.setChunk(new StringValue(""));
        byHandle.setHandle(424242);
        assertEquals(9, errno(handler.handleStat(request(1, byHandle))), "EBADF");

        TwoIntPacket read = new TwoIntPacket();
        read.setFirst(424242);
        read.setSecond(16);
        assertEquals(9, errno(handler.handleRead(request(13, read))), "EBADF on read");
    }
}
