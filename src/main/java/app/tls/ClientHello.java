/*
 * Builds, parses and sizes a hello message in the layout with a two-byte length header whose high
 * bit is set, 3-byte cipher entries and a variable-length challenge. Both encode and decode feed
 * the message body that follows the header into the MD5 and SHA-1 handshake digests of the shared
 * SessionState2, so each hello must pass through exactly one of them once per handshake. The
 * challenge doubles as the 32-byte client random through getRandom.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.DerEncodable;
import app.RandomSource;
import app.TlsUtils;

/**
 * Client Hello handshake structure.
 */
class ClientHello implements DerEncodable
{
    private SessionState2 context;
    
    public ProtocolVersion clientVersion;
    public int[] cipherSuites;
    public byte[] sessionId;
    public byte[] challenge;
    
    public ClientHello(
        SessionState2   context)
    {
        this.context = context;
        this.clientVersion = new ProtocolVersion();
        this.cipherSuites = new int[0];
        this.sessionId = new byte[0];
        this.challenge = new byte[0];
    }
    
    public ClientHello(
        short[]         cipherSuites,
        RandomSource    r,
        SessionId       sessionId,
        SessionState2   context)
    {
        this.context = context;
        this.clientVersion = new ProtocolVersion();
        this.cipherSuites = new int[cipherSuites.length];
        for (int i = 0; i < cipherSuites.length; i++)
            this.cipherSuites[i] = cipherSuites[i];
        
        // A null session ID encodes as zero length; otherwise this array is the SessionId's own
        // array, not a copy.
        if (sessionId == null)
            this.sessionId = new byte[0];
        else
            this.sessionId = sessionId.bytes;

        // The challenge is a full encoded HandshakeRandom of 4 time bytes and 28 random bytes, so
        // getRandom later reads it back unchanged.
        this.challenge = TlsUtils.toByteArray(new HandshakeRandom(r));
    }
    
    public void decode(
        InputStream     i)
        throws IOException
    {
        // Masking with 0x7f drops the flag bit of the two-byte header and leaves a 15-bit body
        // length, e.g. bytes 0x80 0x2e give 46.
        int length = (((TlsUtils.readUint8(i) & 0x7f) << 8) | 
                   (TlsUtils.readUint8(i) & 0xff));
        byte[] buffer = new byte[length];
        TlsUtils.readFully(buffer, i);
        
        // Accumulate the message hashes
        context.handshakeMd5.update(buffer);
        context.handshakeSha1.update(buffer);
        
        // Later fields are parsed from the copied body only, so they cannot consume bytes past the
        // declared length.
        i = new ByteArrayInputStream(buffer);
        
        // Message type 1: client hello
        if (TlsUtils.readUint8(i) != 1)
            throw new IOException("Incorrect message type");
        this.clientVersion.decode(i);
        // The field holds a byte count and each entry takes 3 bytes, so 9 yields 3 entries; all
        // three lengths come before the data they size.
        this.cipherSuites = new int[(TlsUtils.readUint16(i) & 0xffff) / 3];
        this.sessionId = new byte[TlsUtils.readUint16(i) & 0xffff];
        this.challenge = new byte[TlsUtils.readUint16(i) & 0xffff];
        
        for (int j = 0; j < this.cipherSuites.length; j++)
            this.cipherSuites[j] = TlsUtils.readUint24(i);
        TlsUtils.readFully(this.sessionId, i);
        TlsUtils.readFully(this.challenge, i);
    }
    
    public void encode(
        OutputStream    o)
        throws IOException
    {
        // encodedLength includes the 2-byte header, so subtracting 2 leaves the body length; the
        // body is built separately so it can be hashed and written in one piece.
        int length = encodedLength() - 2;
        o.write(0x80 | ((length >> 8) & 0xff));
        o.write(length & 0xff);
        
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        // Message type 1: client hello
        box.write(1);
        this.clientVersion.encode(box);
        TlsUtils.writeUint16((short)(3 * this.cipherSuites.length), box);
        TlsUtils.writeUint16((short)this.sessionId.length, box);
        TlsUtils.writeUint16((short)this.challenge.length, box);
        for (int i = 0; i < this.cipherSuites.length; i++)
            TlsUtils.writeUint24(this.cipherSuites[i], box);
        box.write(this.sessionId);
        box.write(this.challenge);
        
        byte[] buffer = box.toByteArray();
        context.handshakeMd5.update(buffer);
        context.handshakeSha1.update(buffer);
        o.write(buffer);
    }
    
    public int encodedLength()
    {
        // The leading 3 covers the 2-byte header and the message type byte, followed by three
        // 2-byte length fields.
        return 3 + this.clientVersion.encodedLength() + 2 + 2 + 2 + 
            (3 * this.cipherSuites.length) + this.sessionId.length + 
            this.challenge.length;
    }
    
    /**
     * Copies the last (at most 32) bytes of the challenge into a 32-byte 
     * HandshakeRandom object, padding the front with zeroes.
     * 
     * @return  The challenge as a handshake random.
     */
    public HandshakeRandom getRandom()
    {
        // Right-aligns the challenge in 32 bytes: a 16-byte challenge lands at offsets 16 to 31
        // after 16 zero bytes, while a 40-byte one keeps only its last 32 bytes, taken from source
        // offset 8.
        byte[] padded = new byte[32];
        TlsUtils.fill(padded, (byte)0);
        System.arraycopy(this.challenge, Math.max(challenge.length - 32, 0),
            padded, Math.max(32 - challenge.length, 0), 
            Math.min(challenge.length, 32));

        HandshakeRandom result = new HandshakeRandom();
        try
        {
            result.decode(new ByteArrayInputStream(padded));
        }
        catch (IOException ex)
        {
            // Will never reach this point
        }
        return result;
    }
    
    /**
     * Extracts a list of cipher suites.
     * 
     * @return  A list of all the cipher suites in the message.
     */
    public short[] getCipherSuites()
    {
        // First count the SSL3 cipher suites
        int count = 0;
        // Two passes size the result exactly; entries with a nonzero top byte are dropped and the
        // rest are cast to short in their original order.
        for (int i = 0; i < this.cipherSuites.length; i++)
            if ((this.cipherSuites[i] & 0xff0000) == 0)
                count++;
            
        short[] result = new short[count];
        int pos = 0;
        for (int i = 0; i < this.cipherSuites.length; i++)
            if ((this.cipherSuites[i] & 0xff0000) == 0)
                result[pos++] = (short)this.cipherSuites[i];

        return result;
    }
    
    /**
     * Extracts a session ID.
     * 
     * @return  The session ID.
     */
    public SessionId getSessionId()
    {
        return new SessionId(sessionId);
    }
    
    public String toString()
    {
        String result = "version = " + this.clientVersion + ", ";
        result += ("cipherSpecs = " + this.cipherSuites.length + " {");
        for (int i = 0; i < this.cipherSuites.length; i++)
        {
            result += Integer.toString(this.cipherSuites[i], 16);
            if (i < this.cipherSuites.length - 1)
                result += ", ";
            else
                result += "}, ";
        }
        result += ("sessionID = " + this.sessionId.length + " " + 
                   TlsUtils.toHexString(this.sessionId) + ", ");
        result += ("challenge = " + this.challenge.length + " " +
                   TlsUtils.toHexString(this.challenge));
        return result;
    }
}
