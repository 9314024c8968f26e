/*
 * Holds the list of safe bags in one PKCS#7 content block, as either plain data or
 * password-encrypted data. parse reads the content type, decrypts with the owning store's password
 * when needed, and passes each contained SafeBag to Pkcs12Bag.parseBag. encode serializes the
 * bags, encrypts them unless the mode is MODE_NONE, and wraps the result in the matching content
 * type. The encoded tree is cached and cleared by addBag, setBags and setEncryptionMode.
 */
package app;

import app.asn1.Asn1Helper;
import app.asn1.Asn1Integer;
import app.asn1.Asn1Value;
import app.asn1.ConstructedSet;
import app.asn1.ObjectIdentifier;
import app.asn1.OctetString;
import app.asn1.Sequence;
import app.asn1.TaggedObject;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A collection of safe bags.
 */
public class SafeContents
    implements Asn1Value
{
    private Pkcs12Pfx owner;
    /**
     * MODE_NONE writes the bags as plain data; any other value picks the Pkcs5Scheme used to
     * encrypt them.
     */
    private int encryptionMode = Pkcs5Scheme.MODE_NONE;
    /**
     * Set by parse for encrypted content and replaced on each encrypted encode; it stays null for
     * plain content.
     */
    private Pkcs5Scheme pbeParams;
    private Vector bags; // list of safe bags
    private Sequence encoded;

    public SafeContents(Pkcs12Pfx theKeystore)
    {
        owner = theKeystore;
        bags = new Vector();
    }

    public SafeContents(Pkcs12Pfx theKeystore, int mode)
    {
        this(theKeystore);
        setEncryptionMode(mode);
    }

    public SafeContents(Pkcs12Pfx theKeystore, InputStream serialized)
        throws IOException
    {
        this(theKeystore);
        decode(serialized);
    }

    public SafeContents(Pkcs12Pfx theKeystore, Sequence serialized)
        throws IOException
    {
        this(theKeystore);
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
        try
        {
            ObjectIdentifier contentType = (ObjectIdentifier)source.getElement(0);
            // Element 1 is the [0] wrapper around the content.
            ConstructedSet content = (ConstructedSet)source.getElement(1);
            byte[] plaintext = null;
            if (contentType.matches(Asn1Helper.pkcs1Oid, 7, 1))
            {
                // PKCS#7-data
                encryptionMode = Pkcs5Scheme.MODE_NONE;
                // Plain data is the octet string holding the DER SEQUENCE OF SafeBag.
                plaintext = ((OctetString)content.getElement(0)).getContent();
            }
            else if (contentType.matches(Asn1Helper.pkcs1Oid, 7, 6))
            {
                // PKCS#7-encryptedData
                Sequence encryptedData = (Sequence)content.getElement(0);
                // Element 1 of encryptedData is the encrypted content info; its element 1 is the
                // encryption algorithm and its element 2 the ciphertext.
                Sequence encryptedContentInfo = (Sequence)encryptedData.getElement(1);
                Sequence encryptionAlgorithm = (Sequence)encryptedContentInfo.getElement(1);
                pbeParams = new Pkcs5Scheme();
                pbeParams.parseSequence(encryptionAlgorithm);
                // The mode is taken from the parsed parameters, so a later encode uses the same
                // scheme.
                encryptionMode = pbeParams.getMode();

                // The ciphertext is either a single tagged octet string or
                // a series of octet strings to be concatenated.
                byte[] ciphertext = null;
                Asn1Value datum = encryptedContentInfo.getElement(2);
                if (datum instanceof TaggedObject)
                    ciphertext = ((OctetString)((TaggedObject)datum).getTagged(4)).getContent();
                else if (datum instanceof ConstructedSet)
                {
                    // Pieces are joined in order. For pieces of 8 and 16 bytes the buffer is 24
                    // bytes and the second piece is copied at offset 8.
                    Vector temp = ((ConstructedSet)datum).getElements();
                    byte[][] pieces = new byte[temp.size()][0];
                    int len = 0;
                    for (int i = 0, length = pieces.length; i < length; i++)
                    {
                        pieces[i] = ((OctetString)temp.elementAt(i)).getContent();
                        len += pieces[i].length;
                    }
                    ciphertext = new byte[len];
                    for (int k = 0, pos = 0, length = pieces.length; k < length; k++)
                    {
                        System.arraycopy(pieces[k], 0, ciphertext, pos, pieces[k].length);
                        pos += pieces[k].length;
                    }
                }
                else
                    throw new IOException("Cound not read encrypted content.");

                // The password comes from the owning store at parse time, so it must be set before
                // parsing.
                pbeParams.setPassword(owner.getPassword());
                // A wrong password makes this throw CryptoException.
                plaintext = pbeParams.decrypt(ciphertext);
            }
            else
                throw new IOException("Unrecognized ContentType " + contentType);

            // The plaintext is a SEQUENCE OF SafeBag. Each element is parsed and appended through
            // addBag, so bags already in the list are kept.
            Sequence bagContainer = new Sequence(new ByteArrayInputStream(plaintext)); // SEQUENCE OF SafeBags
            for (int i = 0; i < bagContainer.getElements().size(); i++)
            {
                Pkcs12Bag horse = Pkcs12Bag.parseBag(this, (Sequence)bagContainer.getElement(i));
                addBag(horse);
            }
        }
        catch (ClassCastException castc)
        {
            // Malformed structure and decryption failure both reach the caller as IOException.
            throw new IOException(castc.toString());
        }
        catch (IndexOutOfBoundsException oobe)
        {
            throw new IOException(oobe.toString());
        }
        catch (CryptoException ce)
        {
            throw new IOException(ce.toString());
        }
    }

    public void encode(OutputStream out)
        throws IOException
    {
        encode().encode(out);
    }

    private Sequence encode()
    {
        // Returns the cached tree; changes made inside an existing bag are not picked up until
        // addBag, setBags or setEncryptionMode clears the cache.
        if (encoded != null)
            return encoded;

        Sequence seq = new Sequence();
        Sequence bags = new Sequence();

        for (int i = 0; i < this.bags.size(); i++)
            bags.add((Asn1Value)this.bags.elementAt(i));
        // The bags are serialized into one DER byte array, which is the plaintext in both modes.
        byte[] plaintext = TlsUtils.toByteArray((DerEncodable)bags);

        if (encryptionMode == Pkcs5Scheme.MODE_NONE)
        {
            seq.add(new ObjectIdentifier(Asn1Helper.pkcs1Oid, 7, 1));
            seq.add(new ConstructedSet(new OctetString(plaintext), 0));
        }
        else
        {

            // A new Pkcs5Scheme is built on every uncached encrypted encode and stored in
            // pbeParams, so getPbeParams reports the parameters of the latest encoding.
            pbeParams = new Pkcs5Scheme(encryptionMode, 2048, RandomSource.getInstance());
            pbeParams.setPassword(owner.getPassword());
            byte[] ciphertext = pbeParams.encrypt(plaintext);

            seq.add(new ObjectIdentifier(Asn1Helper.pkcs1Oid, 7, 6));
            Sequence content = new Sequence();

            // version
            content.add(new Asn1Integer(0L));
            Sequence info = new Sequence();


            // The inner content type is plain data; the algorithm parameters and the [0]-tagged
            // ciphertext follow it.
            info.add(new ObjectIdentifier(Asn1Helper.pkcs1Oid, 7, 1));

            info.add(pbeParams.toSequence());
            info.add(new TaggedObject(new OctetString(ciphertext), 0));
            content.add(info);

            seq.add(new ConstructedSet(content, 0));
        }

        encoded = seq;
        return seq;
    }

    public int encodedLength()
    {
        return encode().encodedLength();
    }

    public String getPassword()
    {
        return owner.getPassword();
    }

    public Vector getBags()
    {
        // Returns the live list; elements added through it bypass addBag and do not clear the
        // cache.
        return bags;
    }

    public void setBags(Vector newBags)
    {
        bags = newBags;
        encoded = null;
    }

    public void addBag(Pkcs12Bag r)
    {
        bags.addElement(r);
        encoded = null;
    }

    public int getEncryptionMode()
    {
        return encryptionMode;
    }

    public void setEncryptionMode(int newMode)
    {
        encryptionMode = newMode;
        encoded = null;
    }

    public Pkcs5Scheme getPbeParams()
    {
        return pbeParams;
    }

    public String toString()
    {
        // Shows the parsed or generated parameters when there are any, otherwise only the mode
        // name, followed by each bag's own text.
        String s = pbeParams != null
                   ? ("pkcs5 = {" + pbeParams + "}")
                   : "mode = " + Pkcs5Scheme.modeName(encryptionMode);
        for (Enumeration e = bags.elements(); e.hasMoreElements();)
            s += ", {" + (Pkcs12Bag)e.nextElement() + "}";
        return s;
    }
}
