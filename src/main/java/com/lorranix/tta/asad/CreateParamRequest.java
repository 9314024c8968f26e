/*
 * Holds a request made of a parent name and an object, and moves it between wire bytes and typed
 * fields. parse fills the fields from a packet in wire order. asPacket rebuilds this object's own
 * inherited buffer from the fields and keeps it until a setter clears the cached flag and the
 * stored size. getData and duplicate go through asPacket, so they return bytes for the current
 * fields. writeFields and writeTo print the fields by name through a PacketWriter.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;

public class CreateParamRequest extends TvPacket implements NamedPacketSerializable, Parsable, Transferable2 {
  private NameValue parent;
  private AsadObject object;
  private boolean hasParent;
  private boolean hasObject;
  private boolean valid;
  /**
   * True while the inherited buffer holds the bytes of the current fields; copyTo then copies that
   * buffer instead of serializing the parts again.
   */
  private boolean cached;
  private boolean computing;
  /**
   * Byte length summed by sizeInBytes; -1 means it must be summed again.
   */
  private int size;

  private void setValid(final boolean valid) {
    this.valid = valid;
  }

  @Override
  public final boolean isValid() {
    return this.valid;
  }

  public final NameValue getParent() {
    return this.parent;
  }

  /**
   * Clearing cached and size here makes the next asPacket resize the buffer and serialize again.
   */
  public final void setParent(final NameValue value) {
    this.hasParent = true;
    this.parent = value;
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

  public CreateParamRequest(final TvPacket packet) {
    this.parent = new NameValue();
    this.object = new AsadObject();
    this.hasParent = true;
    this.hasObject = true;
    this.valid = false;
    this.cached = false;
    this.computing = false;
    this.size = -1;
    // The defaults above are replaced by what parse builds, and its result becomes the validity
    // flag.
    this.setValid(this.parse(packet));
  }

  @Override
  public final boolean parse(final TvPacket packet) {
    this.setValid(false);
    this.cached = false;
    this.size = -1;
    this.hasParent = false;
    this.hasObject = false;
    // The parent is built first and the object second from the same packet, the order copyTo
    // writes them in, so the two must stay in step.
    this.parent = new NameValue(packet);
    this.hasParent = true;
    if (!this.parent.isValid()) {
      // Returns with hasObject still false, so writeWithNames skips the object and writeTo marks
      // it <NOT SET>.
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

  public CreateParamRequest() {
    this.parent = new NameValue();
    this.object = new AsadObject();
    this.hasParent = true;
    this.hasObject = true;
    this.valid = false;
    this.cached = false;
    this.computing = false;
    this.size = -1;
  }

  @Override
  public final TvPacket duplicate() { return new TvPacket(this.getData()); }

  @Override
  public final byte[] getData() {
    this.asPacket();
    return super.getData();
  }

  @Override
  public synchronized final TvPacket asPacket() {
    // While computing is set, a nested call skips the rebuild. The buffer is resized to the summed
    // length and then filled by copyTo while cached is still false; cached is set only after that.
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
    // For example, a 6-byte parent and a 10-byte object give 16, which is kept in size until a
    // setter resets it.
    int r = 0;
    r += this.getParent().sizeInBytes();
    r += this.getObject().sizeInBytes();
    this.size = r;
    return r;
  }

  @Override
  public synchronized final void copyTo(final TvPacket packet) {
    // Inside asPacket's rebuild cached is false, so this branch only serves a buffer that was
    // already finished.
    if (this.cached) {  // cache optimization
      super.copyTo(packet);
      return;
    }
    this.getParent().copyTo(packet);
    this.getObject().copyTo(packet);
  }

  /**
   * A name found in only gives true; otherwise, also when only is null, the result is the negation
   * of exclude.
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
    return "AsadCreateParamRequest";
  }

  @Override
  public final void writeFields(final PacketWriter w) {
    this.writeWithNames(w, null);
  }

  @Override
  public final void writeWithNames(final PacketWriter w, final String[] only) {
    // Each field is tested on its own, so an unset parent does not keep the object from being
    // written.
    if (this.hasParent && this.isSelected(only, "parent", false)) {
      w.userfield("AsadName", "parent", this.parent);
    }
    if (this.hasObject && this.isSelected(only, "object", false)) {
      w.userfield("AsadObject", "object", this.object);
    }
  }

  @Override
  public void writeTo(final PacketWriter w) {
    // Fields are nested in wire order: the first unset one is written as <NOT SET>, and nothing
    // after it is written.
    if (this.hasParent) {
      w.userfield("AsadName", "parent", this.parent);
      if (this.hasObject) {
        w.userfield("AsadObject", "object", this.object);
      }
      else {
        w.field(0, "AsadObject", "object", "<NOT SET>");
      }
    }
    else {
      w.field(0, "AsadName", "parent", "<NOT SET>");
    }
  }
}
