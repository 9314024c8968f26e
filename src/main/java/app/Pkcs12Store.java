/*
 * Extends the PFX container with a private key and an ordered certificate chain. The building
 * constructors put an encrypted key in one unencrypted SafeContents and the chain in a second one
 * using the given mode. They link the key and the end-entity certificate through a shared SHA-1
 * local key id. The parsing constructors and parseSequence scan all cert bags and rebuild
 * certChain through buildChain, ordered end entity first and self-signed root last. getKeyInfo and
 * getCertificate search the bags on each call.
 */
package app;

import app.asn1.Sequence;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A PKCS#12 store holding an encrypted private key and its certificate
 * chain.
 */
public class Pkcs12Store
    extends Pkcs12Pfx
{
    /**
     * The explicit null initializer runs after the superclass constructor returns, so anything
     * assigned during super(...) is cleared before the constructor's own buildChain call.
     */
    private Vector certChain = null;

    public Pkcs12Store()
    {
        super();
    }

    public Pkcs12Store(
        EncryptedPrivateKey keyInfo,
        Vector chain,
        int mode)
    {
        this(keyInfo, chain, mode, null);
    }

    public Pkcs12Store(
        EncryptedPrivateKey keyInfo,
        Vector chain,
        int mode,
        String name)
    {
        // The SHA-1 digest of the first chain certificate's encoding becomes the local key id. It
        // is set on both the key bag and that certificate's bag, which ties the key to its
        // certificate.
        byte[] keyid = null;
        if (chain != null
            && chain.size() > 0)
        {
            ValidationStep myCert = (ValidationStep)chain.elementAt(0);
            Digest sha1 = new Sha1Digest();
            sha1.hashFrom(myCert.getEncoded());
            keyid = new byte[sha1.digest.length];
            System.arraycopy(sha1.digest, 0, keyid, 0, keyid.length);
        }

        if (keyInfo != null)
        {
            // The key is already held in encrypted form, so its SafeContents is written with
            // MODE_NONE.
            SafeContents keyBag = new SafeContents(this, Pkcs5Scheme.MODE_NONE);
            Pkcs12Bag b = new ShroudedKeyBag(keyBag, keyInfo);
            if (keyid != null)
                b.setLocalKeyId(keyid);
            if (name != null)
                b.setFriendlyName(name);

            keyBag.addBag(b);
            addBag(keyBag);
        }
        if (chain != null
            && chain.size() > 0)
        {
            SafeContents certsBag = new SafeContents(this, mode);
            // Issuer certificates are added from the end of the chain down to index 1, and the
            // end-entity certificate at index 0 goes last with the id and name. For a chain [leaf,
            // intermediate, root] the bags come out as root, intermediate, leaf.
            for (int i = chain.size() - 1; i > 0; i--)
            {
                certsBag.addBag(new CertBag(certsBag, (ValidationStep)chain.elementAt(i)));
            }
            ValidationStep myCert = (ValidationStep)chain.elementAt(0);
            Pkcs12Bag b = new CertBag(certsBag, myCert);
            if (keyid != null)
                b.setLocalKeyId(keyid);
            if (name != null)
                b.setFriendlyName(name);
            certsBag.addBag(b);
            addBag(certsBag);
        }
        // Keeps a shallow copy, so later changes to the caller's Vector do not alter certChain.
        certChain = (chain != null) ? (Vector)chain.clone() : new Vector();
    }

    public Pkcs12Store(
        String password,
        EncryptedPrivateKey keyInfo,
        Vector chain,
        int mode)
    {
        this(keyInfo, chain, mode);
        // The password is set after the bags are built; SafeContents and ShroudedKeyBag read it
        // from the store only when they encode.
        setPassword(password);
    }

    public Pkcs12Store(
        String password,
        EncryptedPrivateKey keyInfo,
        Vector chain,
        int mode,
        String name)
    {
        this(keyInfo, chain, mode, name);
        setPassword(password);
    }

    public Pkcs12Store(
        String password,
        InputStream serialized)
        throws IOException
    {
        super(password, serialized);
        buildChain();
    }

    public Pkcs12Store(
        String password,
        Sequence serialized)
        throws IOException
    {
        super(password, serialized);
        buildChain();
    }

    public EncryptedPrivateKey getKeyInfo()
    {
        // Returns the first ShroudedKeyBag found, scanning SafeContents and their bags in order,
        // or null if there is none.
        Vector keyBags = getBags();
        for (int i = 0, size = keyBags.size(); i < size; i++)
        {
            Vector bags = ((SafeContents)keyBags.elementAt(i)).getBags();
            for (int j = 0, nBags = bags.size(); j < nBags; j++)
            {
                Pkcs12Bag bag = (Pkcs12Bag)bags.elementAt(j);
                if (bag instanceof ShroudedKeyBag)
                    return ((ShroudedKeyBag)bag).getEncryptedKey();
            }
        }
        return null;
    }

    /**
     * Returns a private key: the decrypted key from the first shrouded key bag, or failing that
     * the key from the first plain KeyBag, or null.
     */
    public PrivateKeyHolder getCertificate()
    {
        EncryptedPrivateKey keyInfo = getKeyInfo();
        if (keyInfo != null)
            return keyInfo.getKey();
        else
        {
            Vector keyBags = getBags();
            for (int i = 0, size = keyBags.size(); i < size; i++)
            {
                Vector bags = ((SafeContents)keyBags.elementAt(i)).getBags();
                for (int j = 0, nBags = bags.size(); j < nBags; j++)
                {
                    Pkcs12Bag bag = (Pkcs12Bag)bags.elementAt(j);
                    if (bag instanceof KeyBag)
                        return ((KeyBag)bag).getKey();
                }
            }
            return null;
        }
    }

    public Vector getCertificateChain()
    {
        return certChain;
    }

    public ValidationStep getEndEntityCertificate()
    {
        // The chain is ordered end entity first, so element 0 is that certificate; an empty or
        // null chain gives null.
        Vector chain = getCertificateChain();
        if (chain == null || chain.size() == 0)
            return null;
        return (ValidationStep)chain.firstElement();
    }

    public void parseSequence(Sequence serialized) throws IOException
    {
        super.parseSequence(serialized);
        // Clears the chain because buildChain returns early when certChain is set; this makes it
        // recompute from the new bags.
        certChain = null;
        buildChain();
    }

    /**
     * Orders every certificate found in the cert bags. Self-signed certificates start the chain,
     * and the rest are indexed by issuer name and by subject name; a duplicate name in either
     * table fails. From the single start, the chain grows toward issuers at the end and toward
     * issued certificates at the front.
     */
    private void buildChain() throws IOException
    {
        if (certChain != null)
            return;

        Hashtable issuerTable = new Hashtable();
        Hashtable subjectTable = new Hashtable();
        int certCount = 0;

        // STEP 1: find self-signed root cert (should be just one).
        Vector chain = new Vector();
        Hashtable certs = new Hashtable();
        for (int i = 0, size = getBags().size(); i < size; i++)
        {
            Vector content = ((SafeContents)getBags().elementAt(i)).getBags();
            for (int j = 0, nBags = content.size(); j < nBags; j++)
            {
                Pkcs12Bag bag = (Pkcs12Bag)content.elementAt(j);
                if (bag instanceof CertBag)
                {
                    ValidationStep cert = ((CertBag)bag).getCertificate();
                    // Self-signed certificates are kept out of both tables, so lookups never
                    // return them.
                    if (cert.getIssuer().equalsName(cert.getSubject()))
                    {
                        chain.addElement(cert);
                        certs.put(cert, cert);
                    }
                    else
                    {
                        if (issuerTable.put(cert.getIssuer(), cert) != null)
                            throw new IOException("Multiple certificates with same issuer");
                        if (subjectTable.put(cert.getSubject(), cert) != null)
                            throw new IOException("Multiple certificates with same subject");
                    }
                    certCount++;
                }
            }
        }
        // Without a self-signed certificate, one non-self-signed certificate is chosen as the
        // start, taken from the issuer table's first enumerated key.
        if (chain.size() == 0
            && issuerTable.size() > 0)
        {
            // No self-signed cert. Pick an arbitrary one.
            Enumeration keys = issuerTable.keys();
            Object k = keys.nextElement();
            ValidationStep cert = (ValidationStep)issuerTable.get(k);
            if (cert != null)
            {
                chain.addElement(cert);
                certs.put(cert, cert);
            }
        }
        else if (chain.size() > 1)
            throw new IOException("Certificate chain contains more than 1 self-signed cert");

        if (chain.size() == 1)
        {
            ValidationStep lastCert = (ValidationStep)chain.elementAt(0);
            ValidationStep issued = (ValidationStep)issuerTable.get(lastCert.getSubject());
            ValidationStep issuer = (ValidationStep)subjectTable.get(lastCert.getIssuer());
            // Follow issuers, appending to the end of the chain
            while (issuer != null)
            {
                // certs records every certificate placed so far; meeting one again means the walk
                // would loop, so it fails instead.
                if (certs.put(issuer, issuer) != null)
                    throw new IOException("Certificate chain contains a cycle");
                chain.addElement(issuer);
                issuer = (ValidationStep)subjectTable.get(issuer.getIssuer());
            }
            // Follow issued certificates, inserting at the front of the chain
            while (issued != null)
            {
                if (certs.put(issued, issued) != null)
                    throw new IOException("Certificate chain contains a cycle");
                chain.insertElementAt(issued, 0);
                issued = (ValidationStep)issuerTable.get(issued.getSubject());
            }
            // A certificate not reached from the start, such as one from a separate chain, leaves
            // the count short and fails.
            if (chain.size() != certCount)
                throw new IOException("Certificate chain cannot be ordered");
        }
        // With no cert bags at all the chain is an empty Vector rather than null.
        certChain = chain;
    }
}
