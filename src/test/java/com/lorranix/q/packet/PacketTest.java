package com.lorranix.q.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.lorranix.tta.asad.HeaderPacket;
import com.lorranix.tta.asad.NestedPacket2;
import com.lorranix.tta.asad.StringValue;

@Timeout(10)
class PacketTest {
    private static HeaderPacket header(int index, long fileSize, String name) {
        HeaderPacket h = new HeaderPacket();
        h.setIndex(index);
        h.setFileSize(fileSize);
        h.setCreationTime(-2L);
        h.setName(new StringValue(name));
        return h;
    }

    /** An asad packet holding a TvStructList is encoded and parsed back, as the log-in code does. */
    @Test
    void structListEncodesAndDecodes() {
        TvStructList list = new TvStructList(HeaderPacket.class);
        list.add(header(1, 0x1122334455667788L, "first"));
        list.add(header(2, -1L, "second"));
        NestedPacket2 out = new NestedPacket2();
        out.setEndOfDirectory(640);
        out.setCount(2);
        out.setPayload(list);
        byte[] bytes = out.getData();

        NestedPacket2 in = new NestedPacket2(new TvPacket(bytes));
        assertTrue(in.isValid());
        assertEquals(640, in.getEndOfDirectory());
        assertEquals(2, in.getPayload().size());
        HeaderPacket second = (HeaderPacket) in.getPayload().get(1);
        assertEquals(2, second.getIndex());
        assertEquals(-1L, second.getFileSize());
        assertEquals(-2L, second.getCreationTime());
        assertEquals("second", second.getName().getString());
        assertEquals(0x1122334455667788L, ((HeaderPacket) in.getPayload().get(0)).getFileSize());

        List<String> names = new ArrayList<>();
        in.getPayload().writeFields(new PacketWriter() {
            public void field(int bits, String type, String name, String value) {
            }
            public void userfield(String type, String name, PacketSerializable value) {
                names.add(type + " " + name);
            }
            public void skip(int bits) {
            }
        });
        assertEquals(List.of("HeaderPacket 0000", "HeaderPacket 0001"), names);
    }

    @Test
    void truncatedListIsInvalid() {
        NestedPacket2 out = new NestedPacket2();
        TvStructList list = new TvStructList(HeaderPacket.class);
        list.add(header(1, 1L, "x"));
        out.setCount(1);
        out.setPayload(list);
        byte[] bytes = out.getData();
        byte[] cut = new byte[bytes.length - 2];
        System.arraycopy(bytes, 0, cut, 0, cut.length);
        assertFalse(new NestedPacket2(new TvPacket(cut)).isValid());
    }

    @Test
    void numbersAndBitFieldsRoundTrip() {
        TvPacket p = new TvPacket(new byte[32]);
        p.writeShortBe((short) 0x1234);
        p.writeIntLe(0xCAFEBABE);
        p.writeIntBe(0x0BADF00D);
        p.writeLongLe(0x0102030405060708L);
        p.writeLongBe(0x8877665544332211L);
        p.writeBitsLe8(5, 3);
        p.writeBitsLe8(0x1F, 5);
        p.writeBitsBe16(0x2AB, 10);
        p.writeBitsBe8(3, 6);
        p.rewind();
        assertEquals(0x12, p.peekByte(0));
        assertEquals((short) 0x1234, p.readShortBe());
        assertEquals(0xCAFEBABE, p.readIntLe());
        assertEquals(0x0BADF00D, p.readIntBe());
        assertEquals(0x0102030405060708L, p.readLongLe());
        assertEquals(0x8877665544332211L, p.readLongBe());
        assertEquals(5, p.readBitsLe8(3));
        assertEquals(0x1F, p.readBitsLe8(5));
        assertEquals(0x2AB, p.readBitsBe16(10));
        assertEquals(3, p.readBitsBe8(6));
        assertEquals(32 - 2 - 4 - 4 - 8 - 8 - 3, p.remaining());
    }
}
