/*
 * Holds a request made of a nested NameValue, a 32-bit modify level, an attributes length word and
 * a list of AsadAttribute entries, encoded little-endian into the inherited TvPacket buffer. parse
 * reads the parts in that order and stops at the first part that is short or invalid. Setters mark
 * fields set and clear encodedValid, and asPacket re-encodes lazily through sizeInBytes and
 * copyTo. writeWithNames and writeTo dump the fields to a PacketWriter.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.tta.common.asad.AsadValues;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class AsadModifyParamRequest
  extends TvPacket
  implements NamedPacketSerializable, Parsable, Transferable2
{
  /* Fields for (sub)packet type AsadModifyParamRequest */

  private NameValue name;
  private int modifyLevel;
  /**
   * parse uses this word to bound the attribute list; copyTo writes it back as stored, not
   * recomputed from attributes.
   */
  private int attributesLength;
  private AsadListPacket attributes;

  /* Booleans for (sub)packet type AsadModifyParamRequest */

  private boolean nameSet;
  private boolean modifyLevelSet;
  private boolean attributesLengthSet;
  private boolean attributesSet;

  /* Booleans for helping asPacket */

  private boolean valid;
  private boolean encodedValid;
  private boolean encoding;
  private int cachedSize;

  public AsadModifyParamRequest() {
    // name and attributes start as new objects with their Set markers true, so sizeInBytes and
    // copyTo can call into them; modifyLevel and attributesLength start unset.
    nameSet = true;
    this.name = new NameValue();
    modifyLevelSet = false;
    attributesLengthSet = false;
    attributesSet = true;
    this.attributes = new AsadListPacket(AsadAttribute.class);
    valid = false;
    encodedValid = false;
    encoding = false;
    cachedSize = -1;
  }

  private void setValid(boolean valid) {
    this.valid = valid;
  }

  public final boolean isValid() {
    return valid;
  }

  /* Accessors for (sub)packet type AsadModifyParamRequest */

  /* Low level accessor for field 'name' */

  public final NameValue getName() {
    return name;
  }

  /**
   * Replacing the name can change the encoded size, so cachedSize is reset; changes made in place
   * on the object from getName reset neither cache.
   */
  public final void setName(NameValue v) {
    nameSet = true;
    this.name = v;
    encodedValid = false;
    cachedSize = -1;
  }

  /* Low level accessor for field 'modify_level' */

  public final int getModifyLevel() {
    return modifyLevel;
  }

  /**
   * A 32-bit field keeps the encoded length, so only encodedValid is cleared.
   */
  public final void setModifyLevel(int v) {
    modifyLevelSet = true;
    this.modifyLevel = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'attributes_length' */

  public final int getAttributesLength() {
    return attributesLength;
  }

  /**
   * Only records the value; it is not checked against the attributes list.
   */
  public final void setAttributesLength(int v) {
    attributesLengthSet = true;
    this.attributesLength = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'attributes' */

  public final AsadListPacket getAttributes() {
    return attributes;
  }

  public final void setAttributes(AsadListPacket v) {
    attributesSet = true;
    this.attributes = v;
    encodedValid = false;
    cachedSize = -1;
  }

  /* Top level constructor (implicit parse) for type AsadModifyParamRequest */

  public AsadModifyParamRequest(TvPacket p) {
    // Defaults first, then parse; isValid reports the outcome.
    this();
    setValid(parse(p));
  }

  /* Explicit parse for type AsadModifyParamRequest */

  public final boolean parse(TvPacket p) {
    // Every Set marker is cleared first, so a failed parse leaves marked only the parts it
    // reached.
    setValid(false);
    encodedValid = false;
    cachedSize = -1;
    nameSet = false;
    modifyLevelSet = false;
    attributesLengthSet = false;
    attributesSet = false;
    // The name decodes itself from the current position of p; an invalid name ends the parse with
    // valid false.
    name = new NameValue(p);
    nameSet = true;
    if (!name.isValid()) return false;;
    // The modify level and attributes length words need 8 bytes before the list is read.
    if (p.remaining() < 8) return false;
    modifyLevel = p.readIntLe();
    modifyLevelSet = true;
    attributesLength = p.readIntLe();
    attributesLengthSet = true;
    attributes = new AsadListPacket(new AsadAttribute(), p, getAttributesLength());
    attributesSet = true;
    if (!attributes.isValid()) return false;;
    valid = true;
    return isValid();
  }

  public final TvPacket duplicate() {
    return new TvPacket(getData());
  }

  public final byte[] getData() {
    asPacket();
    return super.getData();
  }

  /**
   * Resizes to sizeInBytes, writes the fields into this buffer, and marks the encoding current
   * only after the write, with encoding guarding against re-entry.
   */
  public final synchronized TvPacket asPacket() {
    if (!encodedValid && !encoding) {
      encoding = true;
      resize(sizeInBytes());
      copyTo(this);
      encoding = false;
      encodedValid = true;
    }
    return super.asPacket();
  }

  public final synchronized int sizeInBytes() {
    if (cachedSize >= 0) return cachedSize;
    int bitcntOffset = 0;
    int fieldLen;
    int syntheticBitOffset;
    int len = 0;
    // Example: a 12-byte name and a 30-byte attribute list give 12 + 8 + 30 = 50 bytes; the
    // bit-offset steps below add 0.
    len += (getName()).sizeInBytes();
    len += 8;

    len += (getAttributes()).sizeInBytes();
    syntheticBitOffset = bitcntOffset;
    syntheticBitOffset += 0;
    fieldLen = syntheticBitOffset / 8;
    syntheticBitOffset -= fieldLen * 8;
    bitcntOffset = syntheticBitOffset;
    if (0 < bitcntOffset) ++len;
    cachedSize = len;
    return len;
  }

  public final synchronized void copyTo(TvPacket p) {
    // An up-to-date buffer is copied as is; otherwise the parts are written in parse order.
    if (encodedValid) {
      super.copyTo(p);
      return ;
    }
    getName().copyTo(p);
    p.writeIntLe(getModifyLevel());
    p.writeIntLe(getAttributesLength());
    getAttributes().copyTo(p);
  }

  /* Fields enquiry for type AsadModifyParamRequest */

  private final boolean isFieldRequested(String[] requested, String field, boolean negative) {
    // With requested null the result is the opposite of negative; otherwise it is true on a match
    // and the opposite of negative after no match.
    if (requested == null) {
      if (negative) return false;
      else return true;
    } else {
      for (int i = 0; i < requested.length; i++)
        if (field.equals(requested[i]))
          return true;
    }
    if (negative) return false;
    return true;
  }

  public final String getTypeName() {
    return "AsadModifyParamRequest";
  }

  /* Raw dump function for type AsadModifyParamRequest */

  public final void writeFields(PacketWriter pw) {
    writeWithNames(pw, null);
  }

  /* Restrictive dump function for type AsadModifyParamRequest */

  public final void writeWithNames(PacketWriter pw, String[] names) {
    if (nameSet) if (true == isFieldRequested(names, "name", false))
      pw.userfield("AsadName", "name", name);
    // The modify level is shown through AsadValues.stringOfModifyLevel, and the name is labelled
    // AsadName in the dump.
    if (modifyLevelSet) if (true == isFieldRequested(names, "modify_level", false))
      pw.field(32, "Uint32", "modify_level", AsadValues.stringOfModifyLevel(modifyLevel));
    if (attributesLengthSet) if (true == isFieldRequested(names, "attributes_length", false))
      pw.field(32, "Uint32", "attributes_length", Integer.toString(attributesLength));
    if (attributesSet) if (true == isFieldRequested(names, "attributes", false))
      pw.userfield("AsadList<AsadAttribute>", "attributes", attributes);
  }

  /* Actual serialisation function for type AsadModifyParamRequest */

  public void writeTo(PacketWriter pw) {
    // Stops at the first unset field in wire order and writes a zero-width <NOT SET> entry for it.
    if (nameSet) {
      pw.userfield("AsadName", "name", name);

      if (modifyLevelSet) {
        pw.field(32, "Uint32", "modify_level", AsadValues.stringOfModifyLevel(modifyLevel));

        if (attributesLengthSet) {
          pw.field(32, "Uint32", "attributes_length", Integer.toString(attributesLength));

          if (attributesSet) {
            pw.userfield("AsadList<AsadAttribute>", "attributes", attributes);

          }
          else {
            pw.field(0, "AsadList<AsadAttribute>", "attributes", "<NOT SET>");
            return ;
          }
        }
        else {
          pw.field(0, "Uint32", "attributes_length", "<NOT SET>");
          return ;
        }
      }
      else {
        pw.field(0, "Uint32", "modify_level", "<NOT SET>");
        return ;
      }
    }
    else {
      pw.field(0, "AsadName", "name", "<NOT SET>");
      return ;
    }
  }

}
