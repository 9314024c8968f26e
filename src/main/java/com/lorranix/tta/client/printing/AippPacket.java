package com.lorranix.tta.client.printing;

/**
 * An AIPP packet: a header plus a subsequent set of bytes (known as the payload).
 */
public class AippPacket {

	/**
	 * The type of packet.
	 */
	private byte type;
	
	/**
	 * A specific subtype for the packet.
	 */
	private byte subtype;
	
	/**
	 * The packets sequence number.
	 */
	private int sequence;
	
	/**
	 * Flags for future use.
	 */
	private int flags;
	/**
	 * The packet payload.
	 */
	private byte payload[];
	
	/**
	 * Creates a packet given all the elements that make up a full packet.
	 * 
	 * @param pktType the packet's type.
	 * @param pktSubtype the packet's subtype.
	 * @param pktSequence the sequence in which this packet appears in an AIPP message (ie, a packet in a stream).
	 * @param pktFlags for future use
	 * @param pktPayload the actual content of the packet.
	 */
	public AippPacket(byte pktType, byte pktSubtype, int pktSequence, int pktFlags, byte[] pktPayload) {
		type = pktType;
		subtype = pktSubtype;
		sequence = pktSequence;
		flags = pktFlags;
		// The array is kept by reference, so later changes by the caller show through.
		payload = pktPayload;
	}

	/**
	 * Initializes a packet type with no payload data.
	 * 
	 * @param pktType the type of packet.
	 */
	public AippPacket(byte pktType) {
		// Defaults are subtype 0, sequence 1, flags 0 and no payload.
		this(pktType, (byte) 0, 1, 0, null);
		/* pktSubtype, pktSequence, pktFlags */
	}

	/**
	 * Initializes a packet given a type and a body of one (payload). The type of packet and
	 * the body payload must be specified.
	 * 
	 * @param pktType the type of packet.
	 * @param pktBody The single byte of data.
	 */
	public AippPacket(byte pktType, byte pktBody) {
		this(pktType);
		payload = new byte[1];
		payload[0] = pktBody;
	}

	/**
	 * Constructs a packet given the packets type and payload (ie, body) of the data.
	 * 
	 * @param pktType the type of packet.
	 * @param pktData the payload/body of the data.
	 */
	public AippPacket(byte pktType, byte pktData[]) {
		this(pktType);
		payload = pktData;
	}

	/**
	 * Returns the packet's type.
	 * 
	 * @return the packet's mtype.
	 */
	public final byte getType() {
		return (type);
	}

	/**
	 * Returns the packet's subtype.
	 * 
	 * @return the packet's subtype.
	 */
	public final byte getSubtype() {
		return (subtype);
	}

	/**
	 * Returns the packets sequence number.
	 * 
	 * @return the packets sequence number.
	 */
	public final int getSequence() {
		return (sequence);
	}

	/**
	 * Returns the packet's flags.
	 * 
	 * @return the packet's flags.
	 */
	public final int getFlags() {
		return (flags);
	}

	/**
	 * Extract an int from the data beginning at pos.
	 */
	public final int readInt(int pos) {
		// Little-endian: the low 16 bits are at pos and the high 16 bits at pos+2. Example: bytes
		// 01 00 02 00 give 0x00020001 = 131073.
		int tmp;

		tmp = readShort(pos + 2);
		return ((tmp << 16) | readShort(pos));
	}

	/**
	 * Extract a short from the data beginning at pos.
	 */
	public final int readShort(int pos) {
		// Unsigned, low byte first, in the range 0 to 65535. Example: bytes 34 12 give 0x1234. A
		// null payload or a read past the end throws.
		int b1, b2;

		b1 = payload[pos];
		if (b1 < 0) {
			b1 = b1 + 0x100;
		}
		b2 = payload[pos + 1];
		if (b2 < 0) {
			b2 = b2 + 0x100;
		}
		return (b1 + (b2 << 8));
	}

	/**
	 * Extract a byte from the data at pos.
	 */
	public final int readByte(int pos) {
		// Signed, -128 to 127. A byte 0xFF reads as -1 here and as 255 in readUnsignedByte.
		return ((int) payload[pos]);
	}

	public final int readUnsignedByte(int pos) {
		int b = (int) payload[pos];

		b = b & 0xff;
		return (b);
	}

	/**
	 * Retrieve a reference to the packets actual payload.
	 */
	public final byte[] getPayload() {
		return (payload);
	}

	/**
	 * Return the length of the packet payload.
	 */
	public final int getPayloadLength() {

		// A null payload counts as length 0.
		return ((payload != null) ? payload.length : 0);
	}

	/**
	 * Retrieve the total size of this packet, payload and header. This can be helpful in determining buffer lengths.
	 */
	public final int getPacketSize() {

		// the header takes 10 bytes
		return (getPayloadLength() + 10);
	}
}
