/*
 * Holds login parameters: a base name, a numeric credential type, a binary credential value, and a
 * counted list of AsadAttribute entries. parse consumes these five fields from one packet in wire
 * order and stops at the first one that is too short or invalid. asPacket serializes them in the
 * same order into the object's own buffer, sized by sizeInBytes. The cached, computing and size
 * fields are shared by these methods, and each setter clears the cached bytes so that the next
 * read rebuilds them. writeFields and writeTo print the fields by name, with the credential type
 * shown through AsadValues.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.tta.common.asad.AsadValues;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;

public class LoginParamRequest extends TvPacket implements NamedPacketSerializable, Parsable, Transferable2 {
  private NameValue basename;
  /**
   * Four bytes on the wire, read and written little-endian.
   */
  private int credentialType;
  private BinaryValue credentialValue;
  /**
   * Count that parse passes to AsadListPacket; copyTo writes it as stored, and setDisambiguation
   * leaves it as it was.
   */
  private int disambiguationLength;
  private AsadListPacket disambiguation;
  private boolean hasBasename;
  private boolean hasCredentialType;
  private boolean hasCredentialValue;
  private boolean hasDisambiguationLength;
  private boolean hasDisambiguation;
  private boolean valid;
  private boolean cached;
  private boolean computing;
  /**
   * Memoized byte length, or -1 when it is stale.
   */
  private int size;

  private void setValid(final boolean valid) {
    this.valid = valid;
  }

  @Override
  public final boolean isValid() {
    return this.valid;
  }

  public final NameValue getBasename() {
    return this.basename;
  }

  public final void setBasename(final NameValue value) {
    this.hasBasename = true;
    this.basename = value;
    this.cached = false;
    this.size = -1;
  }

  public final int getCredentialType() {
    return this.credentialType;
  }

  /**
   * Only the cached bytes are dropped; size stays because the type always takes four bytes in
   * sizeInBytes.
   */
  public final void setCredentialType(final int value) {
    this.hasCredentialType = true;
    this.credentialType = value;
    this.cached = false;
  }

  public final BinaryValue getCredentialValue() {
    return this.credentialValue;
  }

  /**
   * Replacing the credential can change its length, so size is reset along with the cached bytes.
   */
  public final void setCredentialValue(final BinaryValue value) {
    this.hasCredentialValue = true;
    this.credentialValue = value;
    this.cached = false;
    this.size = -1;
  }

  public final int getDisambiguationLength() {
    return this.disambiguationLength;
  }

  /**
   * Like setCredentialType, this keeps size, since the count takes four bytes whatever its value.
   */
  public final void setDisambiguationLength(final int value) {
    this.hasDisambiguationLength = true;
    this.disambiguationLength = value;
    this.cached = false;
  }

  public final AsadListPacket getDisambiguation() {
    return this.disambiguation;
  }

  public final void setDisambiguation(final AsadListPacket value) {
    this.hasDisambiguation = true;
    this.disambiguation = value;
    this.cached = false;
    this.size = -1;
  }

  public LoginParamRequest(final TvPacket packet) {
    this.basename = new NameValue();
    this.credentialValue = new BinaryValue();
    this.disambiguation = new AsadListPacket(AsadAttribute.class);
    this.hasBasename = true;
    // The two integer fields start unset while the others start as empty parts, so writeTo on a
    // default object prints the base name and then stops at credential_type.
    this.hasCredentialType = false;
    this.hasCredentialValue = true;
    this.hasDisambiguationLength = false;
    this.hasDisambiguation = true;
    this.valid = false;
    this.cached = false;
    this.computing = false;
    this.size = -1;
    this.setValid(this.parse(packet));
  }

  /**
   * Wire order is basename, type, credential, count, list. copyTo writes the same order, so a
   * change to one method has to be matched in the other.
   */
  @Override
  public final boolean parse(final TvPacket packet) {
    this.setValid(false);
    this.cached = false;
    this.size = -1;
    // Every has flag is cleared first; a parse that stops early leaves only the fields read so far
    // marked as present.
    this.hasBasename = false;
    this.hasCredentialType = false;
    this.hasCredentialValue = false;
    this.hasDisambiguationLength = false;
    this.hasDisambiguation = false;
    this.basename = new NameValue(packet);
    this.hasBasename = true;
    if (!this.basename.isValid()) {
      return false;
    }
    // Reads the type only when four bytes remain; otherwise it returns with hasCredentialType
    // still false.
    if (packet.remaining() < 4) { return false; }
    this.credentialType = packet.readIntLe();
    this.hasCredentialType = true;
    this.credentialValue = new BinaryValue(packet);
    this.hasCredentialValue = true;
    if (!this.credentialValue.isValid()) {
      return false;
    }
    if (packet.remaining() < 4) { return false; }
    // Same guard for the count. It then tells AsadListPacket how many entries to read.
    this.disambiguationLength = packet.readIntLe();
    this.hasDisambiguationLength = true;
    // A count of 3, for example, makes AsadListPacket take three AsadAttribute entries from the
    // same packet.
    this.disambiguation = new AsadListPacket(new AsadAttribute(), packet, this.getDisambiguationLength());
    this.hasDisambiguation = true;
    // hasDisambiguation is already true, so a list that failed to parse is still printed by the
    // dumps.
    if (!this.disambiguation.isValid()) {
      return false;
    }
    this.valid = true;
    return this.isValid();
  }

  public LoginParamRequest() {
    this.basename = new NameValue();
    this.credentialValue = new BinaryValue();
    this.disambiguation = new AsadListPacket(AsadAttribute.class);
    this.hasBasename = true;
    this.hasCredentialType = false;
    this.hasCredentialValue = true;
    this.hasDisambiguationLength = false;
    this.hasDisambiguation = true;
    this.valid = false;
    this.cached = false;
    this.computing = false;
    this.size = -1;
  }

  /**
   * The result is an ordinary TvPacket over the rebuilt bytes and holds none of the typed fields.
   */
  @Override
  public final TvPacket duplicate() { return new TvPacket(this.getData()); }

  @Override
  public final byte[] getData() {
    // Runs the rebuild first so that the inherited bytes reflect any fields changed by the
    // setters.
    this.asPacket();
    return super.getData();
  }

  @Override
  public synchronized final TvPacket asPacket() {
    // computing stops a nested call from starting a second rebuild. The buffer is resized to the
    // full length and filled while cached is still false; it is marked cached only afterwards.
    if (!this.cached && !this.computing) {  // no recursion
      this.computing = true;
      this.resize(this.sizeInBytes());
      this.copyTo(this);
      this.computing = false;
      this.cached = true;
    }
    return super.asPacket();
  }

  @Override
  public synchronized final int sizeInBytes() {
    if (this.size >= 0) { return this.size; }
    // Sums the parts in wire order. For example, a 10-byte name, 4, a 20-byte credential, 4 and a
    // 12-byte list give 50.
    int r = 0;
    r += this.getBasename().sizeInBytes();
    r += 4;
    r += this.getCredentialValue().sizeInBytes();
    r += 4;
    r += this.getDisambiguation().sizeInBytes();
    this.size = r;
    return r;
  }

  @Override
  public synchronized final void copyTo(final TvPacket packet) {
    // Inside asPacket's rebuild cached is false, so the fields are serialized; afterwards the
    // finished buffer is copied as it is.
    if (this.cached) {  // cache optimization
      super.copyTo(packet);
      return;
    }
    this.getBasename().copyTo(packet);
    // Both integers are written little-endian, the same byte order parse reads them in.
    packet.writeIntLe(this.getCredentialType());
    this.getCredentialValue().copyTo(packet);
    packet.writeIntLe(this.getDisambiguationLength());
    this.getDisambiguation().copyTo(packet);
  }

  /**
   * Gives true when name is in only; otherwise, also for a null only, it gives the negation of
   * exclude.
   */
  private final boolean isSelected(final String[] only, final String name, final boolean exclude) {
    if (only == null) {
      return exclude ? false : true;
    }
    for (final String item : only) {
      if (name.equals(item)) { return true; }
    }
    return exclude ? false : true;
  }

  @Override
  public final String getTypeName() {
    return "AsadLoginParamRequest";
  }

  @Override
  public final void writeFields(final PacketWriter w) {
    this.writeWithNames(w, null);
  }

  @Override
  public final void writeWithNames(final PacketWriter w, final String[] only) {
    if (this.hasBasename && this.isSelected(only, "basename", false)) {
      w.userfield("AsadName", "basename", this.basename);
    }
    if (this.hasCredentialType && this.isSelected(only, "credential_type", false)) {
      // The type is printed as the text from AsadValues.stringOfAuthentication, not as the raw
      // number.
      w.field(32, "Uint32", "credential_type", AsadValues.stringOfAuthentication(this.credentialType));
    }
    if (this.hasCredentialValue && this.isSelected(only, "credential_value", false)) {
      w.userfield("AsadBinary", "credential_value", this.credentialValue);
    }
    if (this.hasDisambiguationLength && this.isSelected(only, "disambiguation_length", false)) {
      // The count is printed as stored, which can differ from the number of entries in the list.
      w.field(32, "Uint32", "disambiguation_length", Integer.toString(this.disambiguationLength));
    }
    if (this.hasDisambiguation && this.isSelected(only, "disambiguation", false)) {
      w.userfield("AsadList<AsadAttribute>", "disambiguation", this.disambiguation);
    }
  }

  @Override
  public void writeTo(final PacketWriter w) {
    // Each level runs only when the field before it is set. The first unset field is printed as
    // <NOT SET>, and the fields after it are left out, which matches a parse that stopped at that
    // field.
    if (this.hasBasename) {
      w.userfield("AsadName", "basename", this.basename);
      if (this.hasCredentialType) {
        w.field(32, "Uint32", "credential_type", AsadValues.stringOfAuthentication(this.credentialType));
        if (this.hasCredentialValue) {
          w.userfield("AsadBinary", "credential_value", this.credentialValue);
          if (this.hasDisambiguationLength) {
            w.field(32, "Uint32", "disambiguation_length", Integer.toString(this.disambiguationLength));
            if (this.hasDisambiguation) {
              w.userfield("AsadList<AsadAttribute>", "disambiguation", this.disambiguation);
            }
            else {
              w.field(0, "AsadList<AsadAttribute>", "disambiguation", "<NOT SET>");
            }
          }
          else {
            w.field(0, "Uint32", "disambiguation_length", "<NOT SET>");
          }
        }
        else {
          w.field(0, "AsadBinary", "credential_value", "<NOT SET>");
        }
      }
      else {
        w.field(0, "Uint32", "credential_type", "<NOT SET>");
      }
    }
    else {
      w.field(0, "AsadName", "basename", "<NOT SET>");
    }
  }
}
