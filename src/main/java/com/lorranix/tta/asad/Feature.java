package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;

/**
 * A name string followed by binary data, printed as "AsadFeature". FeatureList reads a counted
 * sequence of these.
 */
public class Feature extends TvPacket implements NamedPacketSerializable, Parsable, Transferable2 {
  private StringValue name;
  private BinaryValue binaryData;
  private boolean hasName;
  private boolean hasData;
  private boolean valid;
  private boolean cached;
  private boolean computing;
  private int size;

  private void setValid(final boolean valid) {
    this.valid = valid;
  }

  @Override
  public final boolean isValid() {
    return this.valid;
  }

  public final StringValue getName() {
    return this.name;
  }

  /**
   * Any change invalidates the built buffer and the cached size.
   */
  public final void setName(final StringValue value) {
    this.hasName = true;
    this.name = value;
    this.cached = false;
    this.size = -1;
  }

  public final BinaryValue getBinaryData() {
    return this.binaryData;
  }

  public final void setBinaryData(final BinaryValue value) {
    this.hasData = true;
    this.binaryData = value;
    this.cached = false;
    this.size = -1;
  }

  /**
   * Parses at once. isValid reports whether both the name and the data were read.
   */
  public Feature(final TvPacket packet) {
    this.name = new StringValue();
    this.binaryData = new BinaryValue();
    this.hasName = true;
    this.hasData = true;
    this.valid = false;
    this.cached = false;
    this.computing = false;
    this.size = -1;
    this.setValid(this.parse(packet));
  }

  @Override
  public final boolean parse(final TvPacket packet) {
    this.setValid(false);
    this.cached = false;
    this.size = -1;
    // Both flags are cleared so that a failure while reading the name leaves the data marked
    // unset.
    this.hasName = false;
    this.hasData = false;
    this.name = new StringValue(packet);
    this.hasName = true;
    if (!this.name.isValid()) {
      return false;
    }
    // Read only after the name succeeds, since both come from the same packet in sequence.
    this.binaryData = new BinaryValue(packet);
    this.hasData = true;
    if (!this.binaryData.isValid()) {
      return false;
    }
    this.valid = true;
    return this.isValid();
  }

  public Feature() {
    this.name = new StringValue();
    this.binaryData = new BinaryValue();
    this.hasName = true;
    this.hasData = true;
    this.valid = false;
    this.cached = false;
    this.computing = false;
    this.size = -1;
  }

  @Override
  public final TvPacket duplicate() { return new TvPacket(this.getData()); }

  @Override
  public final byte[] getData() {
    // Serializing first keeps the returned bytes in step with the current field values.
    this.asPacket();
    return super.getData();
  }

  @Override
  public synchronized final TvPacket asPacket() {
    // The computing flag prevents a nested rebuild while copyTo(this) is filling this packet's
    // buffer.
    if (!this.cached && !this.computing) {  // no recursion
      this.computing = true;
      // The size must be known before writing so the buffer fits the name and the data exactly.
      this.resize(this.sizeInBytes());
      this.copyTo(this);
      this.computing = false;
      // Marked cached only after the write, so copyTo(this) does not copy the buffer onto itself.
      this.cached = true;
    }
    return super.asPacket();
  }

  @Override
  public synchronized final int sizeInBytes() {
    // A size of -1 means stale. It is recomputed from the name and data sizes.
    if (this.size >= 0) { return this.size; }
    int r = 0;
    r += this.getName().sizeInBytes();
    r += this.getBinaryData().sizeInBytes();
    this.size = r;
    return r;
  }

  @Override
  public synchronized final void copyTo(final TvPacket packet) {
    if (this.cached) {  // cache optimization
      super.copyTo(packet);
      return;
    }
    this.getName().copyTo(packet);
    this.getBinaryData().copyTo(packet);
  }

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
    return "AsadFeature";
  }

  @Override
  public final void writeFields(final PacketWriter w) {
    this.writeWithNames(w, null);
  }

  @Override
  public final void writeWithNames(final PacketWriter w, final String[] only) {
    if (this.hasName && this.isSelected(only, "name", false)) {
      w.userfield("AsadString", "name", this.name);
    }
    if (this.hasData && this.isSelected(only, "data", false)) {
      w.userfield("AsadBinary", "data", this.binaryData);
    }
  }

  @Override
  public void writeTo(final PacketWriter w) {
    // Data is written only when the name is set, matching the order in which parse fills the
    // fields.
    if (this.hasName) {
      w.userfield("AsadString", "name", this.name);
      if (this.hasData) {
        w.userfield("AsadBinary", "data", this.binaryData);
      }
      else {
        w.field(0, "AsadBinary", "data", "<NOT SET>");
      }
    }
    else {
      w.field(0, "AsadString", "name", "<NOT SET>");
    }
  }
}
