/*
 * Holds a response made of a name and an object, and converts it between wire bytes and fields.
 * parse consumes the name and then the object from one packet. asPacket serializes the fields into
 * the object's own buffer, sized by sizeInBytes. The cached, computing and size fields are shared
 * by those methods, and every setter resets cached and size so that later reads rebuild the bytes.
 * writeFields and writeTo print the fields by name through a PacketWriter.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;

public class CreateParamResponse extends TvPacket implements NamedPacketSerializable, Parsable, Transferable2 {
  private NameValue name;
  private AsadObject object;
  private boolean hasName;
  private boolean hasObject;
  private boolean valid;
  /**
   * Set once asPacket has written the fields into the inherited buffer; from then on copyTo copies
   * that buffer.
   */
  private boolean cached;
  private boolean computing;
  /**
   * Memoized length, or -1 when a setter or parse has made it stale.
   */
  private int size;

  private void setValid(final boolean valid) {
    this.valid = valid;
  }

  @Override
  public final boolean isValid() {
    return this.valid;
  }

  public final NameValue getName() {
    return this.name;
  }

  /**
   * Replacing a part can change its length, so both the cached bytes and the stored size are
   * discarded.
   */
  public final void setName(final NameValue value) {
    this.hasName = true;
    this.name = value;
    this.cached = false;
    this.size = -1;
  }

  public final AsadObject getObject() {
    return this.object;
  }

  public final void setObject(final AsadObject value) {
    this.hasObject = true;
    this.object = value;
    this.cached = false;
    this.size = -1;
  }

  public CreateParamResponse(final TvPacket packet) {
    this.name = new NameValue();
    this.object = new AsadObject();
    this.hasName = true;
    this.hasObject = true;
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
    this.hasName = false;
    this.hasObject = false;
    // Name comes before object on the wire; copyTo writes them in the same order, so changing one
    // means changing the other.
    this.name = new NameValue(packet);
    this.hasName = true;
    if (!this.name.isValid()) {
      // hasObject stays false here, so the dumps leave the object out or show it as <NOT SET>.
      return false;
    }
    this.object = new AsadObject(packet);
    this.hasObject = true;
    if (!this.object.isValid()) {
      return false;
    }
    this.valid = true;
    return this.isValid();
  }

  public CreateParamResponse() {
    this.name = new NameValue();
    this.object = new AsadObject();
    this.hasName = true;
    this.hasObject = true;
    this.valid = false;
    this.cached = false;
    this.computing = false;
    this.size = -1;
  }

  /**
   * The copy is an ordinary TvPacket holding the current bytes; it does not keep the typed fields.
   */
  @Override
  public final TvPacket duplicate() { return new TvPacket(this.getData()); }

  @Override
  public final byte[] getData() {
    this.asPacket();
    return super.getData();
  }

  @Override
  public synchronized final TvPacket asPacket() {
    // The computing flag stops a reentrant call from starting a second rebuild. The sequence is
    // resize to the full length, serialize into this, and only then mark the buffer as cached.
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
    // A name of 8 bytes and an object of 12 bytes give 20.
    int r = 0;
    r += this.getName().sizeInBytes();
    r += this.getObject().sizeInBytes();
    this.size = r;
    return r;
  }

  @Override
  public synchronized final void copyTo(final TvPacket packet) {
    // cached is false during asPacket's own rebuild, so the fields are serialized there rather
    // than read back from the buffer.
    if (this.cached) {  // cache optimization
      super.copyTo(packet);
      return;
    }
    this.getName().copyTo(packet);
    this.getObject().copyTo(packet);
  }

  /**
   * Returns true when name is in only; else the negation of exclude, which is also the result for
   * a null only.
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
    return "AsadCreateParamResponse";
  }

  @Override
  public final void writeFields(final PacketWriter w) {
    this.writeWithNames(w, null);
  }

  @Override
  public final void writeWithNames(final PacketWriter w, final String[] only) {
    // Fields are tested separately, so a missing name does not stop the object from being written.
    if (this.hasName && this.isSelected(only, "name", false)) {
      w.userfield("AsadName", "name", this.name);
    }
    if (this.hasObject && this.isSelected(only, "object", false)) {
      w.userfield("AsadObject", "object", this.object);
    }
  }

  @Override
  public void writeTo(final PacketWriter w) {
    // The first field that is not set is printed as <NOT SET>, and the fields after it are not
    // printed.
    if (this.hasName) {
      w.userfield("AsadName", "name", this.name);
      if (this.hasObject) {
        w.userfield("AsadObject", "object", this.object);
      }
      else {
        w.field(0, "AsadObject", "object", "<NOT SET>");
      }
    }
    else {
      w.field(0, "AsadName", "name", "<NOT SET>");
    }
  }
}
