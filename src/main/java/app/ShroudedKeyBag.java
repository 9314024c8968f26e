/*
 * Holds a password-encrypted private key as a PKCS#12 shrouded key bag. Parsing and encoding both
 * take the password from the owning SafeContents, which gets it from the store, so the password
 * must be set before either. The encoded sequence is cached, and setEncryptedKey clears it.
 */
package app;

import app.asn1.Asn1Helper;
import app.asn1.Asn1Set;
import app.asn1.ConstructedSet;
import app.asn1.ObjectIdentifier;
import app.asn1.Sequence;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A bag holding a password-encrypted private key.
 *
 * <pre> {@code
 * pkcs8ShroudedKeyBag BagId ::= 1.2.840.113549.1.12.10.1.2
 * }</pre>
 */
public class ShroudedKeyBag
    extends Pkcs12Bag
{
    private SafeContents owner;
    private EncryptedPrivateKey encryptedKey;
    private Sequence encoded;

    public ShroudedKeyBag(SafeContents bagOfBags)
    {
        owner = bagOfBags;
    }

    public ShroudedKeyBag(SafeContents bagOfBags, EncryptedPrivateKey newKey)
    {
        this(bagOfBags);
        encryptedKey = newKey;
    }

    public ShroudedKeyBag(SafeContents bagOfBags, InputStream serialized)
        throws IOException
    {
        this(bagOfBags);
        decode(serialized);
    }

    public ShroudedKeyBag(SafeContents bagOfBags, Sequence serialized)
        throws IOException
    {
        this(bagOfBags);
        parse(serialized);
    }

    public void decode(InputStream in)
        throws IOException
    {
        parse(new Sequence(in));
    }

    public void encode(OutputStream out)
        throws IOException
    {
        encode().encode(out);
    }

    public void setEncryptedKey(EncryptedPrivateKey newKey)
    {
        encryptedKey = newKey;
        encoded = null;
    }

    public void parse(Sequence source)
        throws IOException
    {
        // Element 1 is the [0] wrapper, and its element 0 is the encrypted key structure,
        // re-serialized to a stream for the EncryptedPrivateKey constructor.
        Sequence encryptedPart = (Sequence)((ConstructedSet)source.getElement(1)).getElement(0);
        encryptedKey = new EncryptedPrivateKey(owner.getPassword(), Asn1Helper.toInputStream(encryptedPart));
    }

    private Sequence encode()
        throws IOException
    {
        if (encoded != null)
            return encoded;

        // On first encode the key gets the current password, 2048 iterations and a new random
        // 8-byte salt. Because the result is cached, later encodes reuse that salt until
        // setEncryptedKey is called.
        encryptedKey.setPassword(owner.getPassword());
        encryptedKey.setIterationCount(2048);
        encryptedKey.setSaltLength(8);
        encryptedKey.setSalt(RandomSource.getInstance().generateBytes(new byte[8]));

        Sequence seq = new Sequence();
        seq.add(new ObjectIdentifier(Asn1Helper.pkcs1Oid, 12, 10, 1, 2)); // pkcs8ShroudedKeyBag

        // The encrypted key itself sits inside the [0] wrapper as bagValue.
        seq.add(new ConstructedSet(encryptedKey, 0));

        Asn1Set bagAttr = getBagAttributes();
        if (bagAttr != null)
            seq.add(bagAttr);

        encoded = seq;
        return seq;
    }

    public int encodedLength()
    {
        try
        {
            // Any IOException while building the encoding gives a length of 0.
            return encode().encodedLength();
        }
        catch (IOException impossible)
        {
            return 0;
        }
    }

    public PrivateKeyHolder getKey()
    {
        // Returns null when no encrypted key is held; otherwise it returns the key as decrypted by
        // EncryptedPrivateKey.
        return encryptedKey == null ? null : encryptedKey.getKey();
    }

    public EncryptedPrivateKey getEncryptedKey()
    {
        return encryptedKey;
    }

    public String toString()
    {
        String extra = "";
        if (friendlyName != null)
            extra += ("friendlyName = \"" + friendlyName + "\", ");
        if (localKeyId != null)
            extra += ("localKeyID = " + TlsUtils.toHexString(localKeyId) + ", ");
        // String concatenation prints "null" when no key is set.
        return extra + encryptedKey;
    }
}
