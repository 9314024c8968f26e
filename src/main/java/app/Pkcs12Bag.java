/*
 * Base type for PKCS#12 safe bags. It reads a SafeBag sequence, picks KeyBag, ShroudedKeyBag or
 * CertBag by the bag OID, and then applies the optional friendly-name and local-key-id attributes
 * to the new bag. The two attribute fields are shared with subclasses, which read them in toString
 * and add them to their own encoding through getBagAttributes. Subclasses supply encode,
 * encodedLength and decode.
 */
package app;

import app.asn1.Asn1Helper;
import app.asn1.Asn1Set;
import app.asn1.Asn1Value;
import app.asn1.ObjectIdentifier;
import app.asn1.OctetString;
import app.asn1.Sequence;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A PKCS#12 safe bag holding a key or a certificate, with optional
 * friendly name and local key id attributes.
 *
 * <pre> {@code
 * SafeBag ::=
 * SEQUENCE {
 *   bagId         BagId,
 *   bagValue      [0] EXPLICIT ANY DEFINED BY bagId,
 *   bagAttributes SET OF PKCS12Attribute OPTIONAL
 * }
 *
 * BagId ::= OBJECT IDENTIFIER
 * }</pre>
 */
public abstract class Pkcs12Bag
    implements Asn1Value
{
    /**
     * Package-private so subclasses read them directly. Each stays null when its attribute is
     * absent, and null keeps the attribute out of the encoding.
     */
    String friendlyName;
    byte[] localKeyId;

    /**
     * Handle each type of encapsulated bag of key/certificates.
     */
    public static Pkcs12Bag readBag(
        SafeContents bagOfBags,
        InputStream serialized)
        throws IOException
    {
        // Reads the whole SafeBag sequence from the stream before dispatching, so the subclass
        // parses a tree that is already built.
        return parseBag(bagOfBags, new Sequence(serialized));
    }

    static Pkcs12Bag parseBag(
        SafeContents bagOfBags,
        Sequence serialized)
        throws IOException
    {
        try
        {
            // Element 0 of every SafeBag is the bag OID; the subclass constructor gets the full
            // sequence and reads the bag value itself.
            ObjectIdentifier bagId = (ObjectIdentifier)serialized.getElement(0);
            Pkcs12Bag bag = null;
            if (bagId.matches(Asn1Helper.pkcs12Oid, 10, 1, 1))
            {
                bag = new KeyBag(bagOfBags, serialized);
            }
            else if (bagId.matches(Asn1Helper.pkcs12Oid, 10, 1, 2))
            {
                bag = new ShroudedKeyBag(bagOfBags, serialized);
            }
            else if (bagId.matches(Asn1Helper.pkcs12Oid, 10, 1, 3))
            {
                bag = new CertBag(bagOfBags, serialized);
            }
            else
                throw new IOException("Unknown PKCS12Bag OID: " + bagId.toString());

            // Bag attributes
            if (serialized.getElements().size() <= 2)
                return bag;
            // Only a third element is read as attributes; with two or fewer elements the bag is
            // returned as built.
            Vector attrs = ((Asn1Set)serialized.getElement(2)).getElements();
            // Each attribute is a sequence of an OID and a set of values. Only the first value is
            // taken, attributes with other OIDs are skipped, and a repeated attribute overwrites
            // the earlier one.
            for (int i = 0, size = attrs.size(); i < size; i++)
            {
                Sequence pks12Attr = (Sequence)attrs.elementAt(i);
                ObjectIdentifier oid = (ObjectIdentifier)pks12Attr.getElement(0);
                if (oid.matches(Asn1Helper.pkcs1Oid, 9, 20))
                {
                    bag.setFriendlyName(((DerString)((Asn1Set)pks12Attr.getElement(1)).getElement(0)).getString());
                }
                else if (oid.matches(Asn1Helper.pkcs1Oid, 9, 21))
                {
                    bag.setLocalKeyId(((OctetString)((Asn1Set)pks12Attr.getElement(1)).getElement(0)).getContent());
                }
            }
            return bag;
        }
        catch (ClassCastException castc)
        {
            // ClassCastException and IndexOutOfBoundsException from malformed input become
            // IOException, including those thrown while a subclass constructor parses.
            throw new IOException(castc.toString());
        }
        catch (IndexOutOfBoundsException oobe)
        {
            throw new IOException(oobe.toString());
        }
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public void setFriendlyName(String name)
    {
        friendlyName = name;
    }

    public byte[] getLocalKeyId()
    {
        return localKeyId;
    }

    public void setLocalKeyId(byte[] keyid)
    {
        localKeyId = keyid;
    }

    /**
     * @return the set of PKCS#12 attributes, or null if there are none.
     */
    public Asn1Set getBagAttributes()
    {
        // Builds a new set on every call. Subclasses call this when they first encode, so
        // attributes must be set before a bag is encoded.
        Asn1Set attr = new Asn1Set();
        if (friendlyName != null)
        {
            Sequence namePair = new Sequence();
            namePair.add(new ObjectIdentifier(Asn1Helper.pkcs1Oid, 9, 20));
            Asn1Set set = new Asn1Set();
            // The friendly name is written as a BMP string inside a one-element value set.
            set.addComponent(new DerString(friendlyName, DerString.BMP_STRING));
            namePair.add(set);
            attr.addComponent(namePair);
        }
        if (localKeyId != null)
        {
            Sequence idPair = new Sequence();
            idPair.add(new ObjectIdentifier(Asn1Helper.pkcs1Oid, 9, 21));
            Asn1Set set = new Asn1Set();
            set.addComponent(new OctetString(localKeyId));
            idPair.add(set);
            attr.addComponent(idPair);
        }

        // Returns null instead of an empty set so callers can leave out the optional field
        // entirely.
        return attr.getElements().size() > 0 ? attr : null;
    }

    public abstract void encode(OutputStream out)
        throws IOException;

    public abstract int encodedLength();

    public abstract void decode(InputStream in)
        throws IOException;
}
