/*
 * Holds a response made of a single little-endian 32-bit count, numSucceeded, kept in the
 * inherited TvPacket buffer. parse needs at least 4 remaining bytes and reads the count.
 * setNumSucceeded marks it set and clears encodedValid, so asPacket re-encodes through
 * sizeInBytes, which is always 4, and copyTo. writeWithNames and writeTo dump the count, and
 * writeTo writes a <NOT SET> entry when it was never assigned.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class AsadModifyParamResponse
  extends TvPacket
  implements NamedPacketSerializable, Parsable, Transferable2
{
  /* Fields for (sub)packet type AsadModifyParamResponse */

  private int numSucceeded;

  /* Booleans for (sub)packet type AsadModifyParamResponse */

  private boolean numSucceededSet;

  /* Booleans for helping asPacket */

  private boolean valid;
  private boolean encodedValid;
  private boolean encoding;
  private int cachedSize;

  public AsadModifyParamResponse() {
    numSucceededSet = false;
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

  /* Accessors for (sub)packet type AsadModifyParamResponse */

  /* Low level accessor for field 'num_succeeded' */

  public final int getNumSucceeded() {
    return numSucceeded;
  }

  /**
   * The encoded size never changes, so only encodedValid is cleared and cachedSize is kept.
   */
  public final void setNumSucceeded(int v) {
    numSucceededSet = true;
    this.numSucceeded = v;
    encodedValid = false;
  }

  /* Top level constructor (implicit parse) for type AsadModifyParamResponse */

  public AsadModifyParamResponse(TvPacket p) {
    // Calls super() rather than this(), so the fields start at Java defaults; parse then resets
    // valid, encodedValid, cachedSize and the Set marker itself.
    super();
    setValid(parse(p));
  }

  /* Explicit parse for type AsadModifyParamResponse */

  public final boolean parse(TvPacket p) {
    setValid(false);
    encodedValid = false;
    cachedSize = -1;
    numSucceededSet = false;
    // With fewer than 4 bytes, valid and numSucceededSet both stay false and nothing is consumed.
    if (p.remaining() < 4) return false;
    numSucceeded = p.readIntLe();
    numSucceededSet = true;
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
    // One 32-bit word; the bit-offset steps add nothing, so the result is 4, cached on the first
    // call.
    len += 4;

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
    if (encodedValid) {
      super.copyTo(p);
      return ;
    }
    // Reached only while the buffer is stale; otherwise the existing bytes are copied.
    p.writeIntLe(getNumSucceeded());
  }

  /* Fields enquiry for type AsadModifyParamResponse */

  private final boolean isFieldRequested(String[] requested, String field, boolean negative) {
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
    return "AsadModifyParamResponse";
  }

  /* Raw dump function for type AsadModifyParamResponse */

  public final void writeFields(PacketWriter pw) {
    writeWithNames(pw, null);
  }

  /* Restrictive dump function for type AsadModifyParamResponse */

  public final void writeWithNames(PacketWriter pw, String[] names) {
    // Shown only once the count has been assigned, by the setter or by parse.
    if (numSucceededSet) if (true == isFieldRequested(names, "num_succeeded", false))
      pw.field(32, "Uint32", "num_succeeded", Integer.toString(numSucceeded));
  }

  /* Actual serialisation function for type AsadModifyParamResponse */

  public void writeTo(PacketWriter pw) {
    // An unassigned count is reported as a zero-width <NOT SET> entry instead of a value.
    if (numSucceededSet) {
      pw.field(32, "Uint32", "num_succeeded", Integer.toString(numSucceeded));

    }
    else {
      pw.field(0, "Uint32", "num_succeeded", "<NOT SET>");
      return ;
    }
  }

}
