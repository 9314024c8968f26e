/*
 * Holds an unencrypted private key as a PKCS#12 key bag, reading it through TlsUtils.parseKey and
 * writing it back as a SafeBag sequence. Encoding follows the same cache pattern as the other
 * bags: encode builds the sequence once and stores it in encoded, and setKey or parse clears it.
 * Separately, toPkcs8Info builds a PrivateKeyInfo-style sequence from the key itself. Its
 * algorithm identifier and key data depend on whether the key is an RsaPrivateCrtKey or a
 * DsaPrivateKey, and any other key type raises RuntimeException.
 */
package app;

import app.asn1.Asn1Helper;
import app.asn1.Asn1Integer;
import app.asn1.Asn1Null;
import app.asn1.Asn1Set;
import app.asn1.Asn1Value;
import app.asn1.ConstructedSet;
import app.asn1.ObjectIdentifier;
import app.asn1.OctetString;
import app.asn1.Sequence;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A container for an unencrypted private key. An encrypted key is held
 * by ShroudedKeyBag.
 *
 * <pre> {@code
 * keyBagId BagId ::= 1.2.840.113549.1.12.10.1.1
 * }</pre>
 */
public class KeyBag
    extends Pkcs12Bag
{
    private SafeContents owner;
    private PrivateKeyHolder key;
    private Sequence encoded;

    public KeyBag(SafeContents bagOfBags)
    {
        owner = bagOfBags;
    }

    public KeyBag(SafeContents bagOfBags, PrivateKeyHolder privKey)
    {
        this(bagOfBags);
        key = privKey;
    }

    public KeyBag(SafeContents bagOfBags, InputStream serialized)
        throws IOException
    {
        this(bagOfBags);
        decode(serialized);
    }

    public KeyBag(SafeContents bagOfBags, Sequence serialized)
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

    public void setKey(PrivateKeyHolder newKey)
    {
        encoded = null;
        key = newKey;
    }

    public void parse(Sequence source)
        throws IOException
    {
        // Clears the cache before the key is replaced.
        encoded = null;
        // Element 1 is the [0] wrapper; the sequence inside it is handed to TlsUtils.parseKey.
        key = TlsUtils.parseKey(
            (Sequence)((ConstructedSet)source.getElement(1))
                .getElement(0));
    }

    /**
     * Builds version 0, the algorithm identifier and the key data as an octet string, in that
     * order. An IOException from encoding the key data is rethrown unchecked, so toPkcs8Info
     * declares no checked exception.
     */
    private Sequence encodeKeyInfo(PrivateKeyHolder key)
    {
        try
        {
            Sequence keyInfo = new Sequence();
            keyInfo.add(new Asn1Integer(0L));
            keyInfo.add(algorithmIdentifier(key));
            keyInfo.add(new OctetString(TlsUtils.toByteArray(encodeKeyData(key))));
            return keyInfo;
        }
        catch (IOException ouch)
        {
            throw new RuntimeException(ouch.toString());
        }
    }

    private Asn1Value encodeKeyData(PrivateKeyHolder key)
        throws IOException
    {
        // A DSA key contributes only its private value as one INTEGER; its domain parameters go
        // into the algorithm identifier instead.
        if (key instanceof DsaPrivateKey)
        {
            return new Asn1Integer(((DsaPrivateKey)key).getPrivateValue());
        }
        else if (key instanceof RsaPrivateCrtKey)
        {
            // The RSA key writes its own DER form; reading those bytes back as a Sequence lets it
            // be nested as an ASN.1 value.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((RsaPrivateCrtKey)key).writeTo(out);
            byte[] der = out.toByteArray();
            out.close();
            return new Sequence(new ByteArrayInputStream(der));
        }
        else
            throw new RuntimeException("Unsupported key type.");
    }

    /**
     * RSA gets its OID with NULL parameters, and DSA gets its OID with a sequence of prime,
     * subprime and generator, so both key types give a two-element identifier.
     */
    private Sequence algorithmIdentifier(PrivateKeyHolder key)
    {
        int[] dsaOid = new int[]{1, 3, 14, 3, 2, 12};
        int[] rsaOid = new int[]{1, 2, 840, 113549, 1, 1, 1};

        Sequence algo = new Sequence();
        if (key instanceof RsaPrivateCrtKey)
        {
            algo.add(new ObjectIdentifier(rsaOid));
            algo.add(new Asn1Null());
        }
        else if (key instanceof DsaPrivateKey)
        {
            algo.add(new ObjectIdentifier(dsaOid));
            DsaParams pms = ((DsaPrivateKey)key).getParams();
            Sequence dsaParams = new Sequence();
            dsaParams.add(new Asn1Integer(pms.getPrime()));
            dsaParams.add(new Asn1Integer(pms.getSubprime()));
            dsaParams.add(new Asn1Integer(pms.getGenerator()));
            algo.add(dsaParams);
        }
        else
            throw new RuntimeException("Unsupported key type.");

        return algo;
    }

    private Sequence encode()
    {
        if (encoded != null)
            return encoded;

        Sequence seq = new Sequence();
        seq.add(new ObjectIdentifier(Asn1Helper.pkcs1Oid, 12, 10, 1, 1)); // keyBag
        try
        {
            // The key's encoded form is placed in a ConstructedSet and tagged [0] by
            // Asn1Helper.wrapTagged to form bagValue; the IOException is rethrown unchecked
            // because encode declares none.
            seq.add((ConstructedSet)Asn1Helper.wrapTagged(new ConstructedSet(key.getEncoded()), 0));
        }
        catch (IOException eio)
        {
            throw new RuntimeException(eio.toString());
        }

        // Optional attributes are appended only when getBagAttributes returns non-null.
        Asn1Set bagAttr = getBagAttributes();
        if (bagAttr != null)
            seq.add(bagAttr);

        encoded = seq;
        return seq;
    }

    public int encodedLength()
    {
        return encode().encodedLength();
    }

    public PrivateKeyHolder getKey()
    {
        return key;
    }

    /**
     * Builds a fresh sequence on every call; the result is not cached in encoded.
     */
    public Sequence toPkcs8Info()
    {
        return encodeKeyInfo(key);
    }

    public String toString()
    {
        String extra = "";
        if (friendlyName != null)
            extra += ("friendlyName = \"" + friendlyName + "\", ");
        if (localKeyId != null)
            extra += ("localKeyID = " + TlsUtils.toHexString(localKeyId) + ", ");
        return extra + key.toString();
    }
}
