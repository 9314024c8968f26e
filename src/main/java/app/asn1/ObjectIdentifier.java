package app.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN.1 OBJECT IDENTIFIER type.
 * <p>
 * 
 */
public class ObjectIdentifier implements Asn1Value {

  private TagHeader header;

  /** Contents, Identifier numbers. */
  private int[] components;

  /**
   * <code>public ObjectIdentifier(int[] init, int clazz)</code>
   * 
   * Constructs <code>ObjectIdentifier</code> from identifier numbers and class.
   * 
   * @param init
   *          a long array of valid identifier numbers
   * @param clazz
   *          object class individualization number
   */
  public ObjectIdentifier(final int[] init, final int clazz) {
    // init is copied, not kept, and clazz is appended; for example, {1, 2, 3} with 5 gives {1, 2,
    // 3, 5}. The other constructors below append two, three or four numbers the same way.
    components = new int[init.length + 1];
    System.arraycopy(init, 0, components, 0, init.length);
    components[init.length] = clazz;
    // The header is computed once here. Changing components afterward would make the encoded
    // length disagree with the written contents.
    header = Asn1Helper.oidHeader(components);
  }

  /**
   * <code>public ObjectIdentifier(int[int], int, int)</code>
   * 
   * Constructs <code>ObjectIdentifier</code> from identifier numbers,
   * subsection number(class) and number in class (type).
   * 
   * @param init
   *          a long array of valid identifier numbers
   * @param clazz
   *          object class individualization number
   * @param id
   *          object individualization number
   */
  public ObjectIdentifier(final int[] init, final int clazz, final int id) {
    components = new int[init.length + 2];
    System.arraycopy(init, 0, components, 0, init.length);
    components[init.length] = clazz;
    components[init.length + 1] = id;
    header = Asn1Helper.oidHeader(components);
  }

  /**
   * <code>public ObjectIdentifier(int[], int, int, int)</code>
   * 
   * Constructs <code>ObjectIdentifier</code> from identifier numbers
   * and three more numbers appended to them.
   * 
   * @param init
   *          a long array of valid identifier numbers
   * @param t
   *          first appended identifier number
   * @param clazz
   *          object class individualization number
   * @param id
   *          object individualization number
   */
  public ObjectIdentifier(final int[] init, final int t, final int clazz, final int id) {
    components = new int[init.length + 3];
    System.arraycopy(init, 0, components, 0, init.length);
    components[init.length] = t;
    components[init.length + 1] = clazz;
    components[init.length + 2] = id;
    header = Asn1Helper.oidHeader(components);
  }

  /**
   * <code>public ObjectIdentifier(int[], int, int, int, int)</code>
   * 
   * Constructs <code>ObjectIdentifier</code> from identifier numbers
   * and four more numbers appended to them.
   * 
   * @param init
   *          a long array of valid identifier numbers
   * @param t
   *          first appended identifier number
   * @param t1
   *          second appended identifier number
   * @param clazz
   *          object class individualization number
   * @param id
   *          object individualization number
   */
  public ObjectIdentifier(final int[] init, final int t, final int t1, final int clazz,
      final int id) {
    components = new int[init.length + 4];
    System.arraycopy(init, 0, components, 0, init.length);
    components[init.length] = t;
    components[init.length + 1] = t1;
    components[init.length + 2] = clazz;
    components[init.length + 3] = id;
    header = Asn1Helper.oidHeader(components);
  }

  /**
   * <code>public ObjectIdentifier(int[] components)</code>
   * 
   * Constructs any ObjectIdentifier from corresponding array of int values.
   * 
   * @param components
   *          an array containing OID number contents
   */
  public ObjectIdentifier(final int[] components) {
    // The array is kept by reference, so the caller must not change it afterward or the header
    // goes stale.
    this.components = components;
    this.header = Asn1Helper.oidHeader(this.components);
  }

  /**
   * <code>public ObjectIdentifier(InputStream stream)</code>
   * 
   * Constructs any ObjectIdentifier from DER encoding representing concrete
   * OID.
   * 
   * @param stream
   *          an input stream with encoded object.
   */
  public ObjectIdentifier(InputStream stream) throws IOException {
    decode(stream);
  }

  /**
   * <code>public int[] getComponents()</code>
   * 
   * Retrieves identifier as to array containing numbers.
   * 
   * @return components an array with object type numbers
   */
  public int[] getComponents() {
    // Returns the internal array itself, not a copy.
    return components;
  }

  /**
   * <code>public void encode(N)</code>
   * 
   * Put <code>ObjectIdentifier</code> object content into output stream.
   * 
   * @param stream
   *          an stream to receive encoded data
   * @exception java.io.IOException
   *              thrown in case of output stream exception or internal encoding
   *              error.
   */
  public void encode(final OutputStream stream) throws IOException {
    header.encode(stream);
    Asn1Helper.writeOid(components, stream);
  }

  /**
   * <code>public void decode(InputStream)
   * 
   * Decodes object from input DER-encoded stream.
   *
   * @param stream an input stream with DER-encoded object.
   * @exception java.io.IOException thrown on input stream reading error.
   */
  public void decode(final InputStream stream) throws IOException {
    header = new TagHeader();
    header.decode(stream);
    
    // Class and tag number are checked; parsing the components is left to Asn1Helper.readOid.
    if (header.tagClass != TagHeader.CLASS_UNIVERSAL)
      throw new IOException("Only UNIVERSAL tags are supported in this method");
    
    if (header.tagNumber != TagHeader.TAG_OBJECT_IDENTIFIER)
      throw new IOException("Got tag " + header.tagNumber +
      " instead of OBJECT IDENTIFIER");

    components = Asn1Helper.readOid(header, stream);
  }

  public int encodedLength() {
    return header.totalLength();
  }
  
  public boolean matches(int[] init, int clazz) {
    // Requires an exact length match, so {1, 2, 3, 5} matches ({1, 2, 3}, 5) but {1, 2, 3, 5, 7}
    // does not. The overloads below apply the same rule with two and three trailing numbers.
    if (components.length != init.length + 1)
      return false;

    for (int i = 0; i < init.length; i ++)
      if (components[i] != init[i])
        return false;

    if (components[init.length] != clazz)
      return false;

    return true;
  }

  public boolean matches(int[] init, int clazz, int id) {
    if (components.length != init.length + 2)
      return false;

    for (int i = 0; i < init.length; i ++)
      if (components[i] != init[i])
        return false;

    if (components[init.length] != clazz)
      return false;

    if (components[init.length + 1] != id)
      return false;

    return true;
  }

  public boolean matches(int[] init, int c1, int c2, int id) {
    if (components.length != init.length + 3)
      return false;

    for (int i = 0; i < init.length; i ++)
      if (components[i] != init[i])
        return false;

    if (components[init.length] != c1)
      return false;

    if (components[init.length + 1] != c2)
      return false;

    if (components[init.length + 2] != id)
      return false;

    return true;
  }

  public String toString() {
    int[] ids = getComponents();
    StringBuffer sb = new StringBuffer();
    // Components are separated by spaces inside braces, for example "OBJECT IDENTIFIER {1 2 3}".
    sb.append("OBJECT IDENTIFIER {");
    for (int i = 0, z = ids.length; i < z; i ++) {
      sb.append(ids[i]);
      if (i < (z-1))
        sb.append(" ");
    }
    sb.append("}");

    return sb.toString();
  }
}
