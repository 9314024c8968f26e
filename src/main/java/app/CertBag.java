/*
 * Wraps one X.509 certificate as a PKCS#12 safe bag, turning the bag's ASN.1 sequence into a
 * ValidationStep and back again. parse unwraps the outer [0] wrapper, checks the certificate-type
 * OID and builds the certificate from the inner octet string. encode rebuilds that nesting and
 * appends any bag attributes supplied by Pkcs12Bag. The built sequence is cached in encoded and
 * reused by encode and encodedLength until parse or setCertificate clears it.
 */
package app;

import app.asn1.Asn1Helper;
import app.asn1.Asn1Set;
import app.asn1.ConstructedSet;
import app.asn1.ObjectIdentifier;
import app.asn1.OctetString;
import app.asn1.Sequence;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A container for a X.509 certificate.
 *
 * <pre> {@code
 * CertBag ::=
 * SEQUENCE {
 *   certId     BagId,
 *   certValue  [0] EXPLICIT ANY DEFINED BY certId
 * }
 * x509Certificate BagId ::= 1.2.840.113549.1.9.22.1
 * X509Certificate ::= OCTET STRING -- DER-encoded X.509 certificate stored in OCTET STRING
 * }</pre>
 * Other certificate types are not supported.
 */
public class CertBag
    extends Pkcs12Bag
{
    private SafeContents owner;
    /**
     * Null until a constructor, parse or setCertificate sets it; encode dereferences it, so it
     * must be set before encoding.
     */
    private ValidationStep certificate;
    private Sequence encoded;

    public CertBag(SafeContents bagOfBags)
    {
        owner = bagOfBags;
    }

    public CertBag(SafeContents bagOfBags, ValidationStep cert)
    {
        this(bagOfBags);
        certificate = cert;
    }

    public CertBag(SafeContents bagOfBags, InputStream serialized)
        throws IOException
    {
        this(bagOfBags);
        decode(serialized);
    }

    public CertBag(SafeContents bagOfBags, Sequence serialized)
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

    public void parse(Sequence source)
        throws IOException
    {
        // Drops any cached encoding so the next encode reflects the newly parsed certificate.
        encoded = null;
        try
        {
            // Element 1 of the SafeBag is the [0] wrapper; its element 0 is the inner CertBag
            // sequence of certId and certValue.
            Sequence content = (Sequence)((ConstructedSet)source.getElement(1)).getElement(0);
            ObjectIdentifier certType = (ObjectIdentifier)content.getElement(0);
            if (certType.matches(Asn1Helper.pkcs1Oid, 9, 22, 1))
            {
                // certValue is itself [0]-wrapped, and its element 0 is the octet string carrying
                // the DER certificate bytes.
                ConstructedSet certSet = (ConstructedSet)content.getElement(1);
                certificate = new ValidationStep(new ByteArrayInputStream(((OctetString)certSet.getElement(0)).getContent()));
            }
            else
                throw new IOException("Unsupported certificate type " + certType);
        }
        catch (ClassCastException castc)
        {
            // Malformed input, whether a wrong element type or a missing element, reaches the
            // caller as IOException, the only checked failure it handles.
            throw new IOException(castc.toString());
        }
        catch (IndexOutOfBoundsException oobe)
        {
            throw new IOException(oobe.toString());
        }
    }

    public void encode(OutputStream out)
        throws IOException
    {
        encode().encode(out);
    }

    private Sequence encode()
    {
        // Returns the cached tree, so repeated encode and encodedLength calls build it only once.
        if (encoded != null)
            return encoded;
        Sequence seq = new Sequence();
        seq.add(new ObjectIdentifier(Asn1Helper.pkcs1Oid, 12, 10, 1, 3)); // certBag

        Sequence certPart = new Sequence();
        certPart.add(new ObjectIdentifier(Asn1Helper.pkcs1Oid, 9, 22, 1));

        // Mirrors parse: the DER certificate goes in an octet string inside a [0] wrapper, and the
        // inner sequence is wrapped in [0] again.
        certPart.add(new ConstructedSet(new OctetString(certificate.getEncoded()), 0));
        seq.add(new ConstructedSet(certPart, 0));

        // Null when neither a friendly name nor a local key id is set; the optional attribute set
        // is then left out.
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

    public ValidationStep getCertificate()
    {
        return certificate;
    }

    public void setCertificate(ValidationStep cert)
    {
        certificate = cert;
        // Clears the cache so the next encode uses the new certificate.
        encoded = null;
    }

    public String toString()
    {
        // Attributes, when present, come before the certificate text, e.g. friendlyName = "x",
        // localKeyID = <hex>, then the certificate.
        String extra = "";
        if (friendlyName != null)
            extra += ("friendlyName = \"" + friendlyName + "\", ");
        if (localKeyId != null)
            extra += ("localKeyID = " + TlsUtils.toHexString(localKeyId) + ", ");
        return extra + certificate.toString();
    }
}
