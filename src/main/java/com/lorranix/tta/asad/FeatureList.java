/*
 * Holds a counted list of Feature entries and converts it between wire bytes and fields. parse
 * reads the count, then builds an AsadListPacket from the same packet using that count. asPacket
 * writes the count and the list into the object's own buffer, with the length from sizeInBytes
 * cached in size. The stored count and the list are kept separately: copyTo writes itemCount as
 * stored, and setItems leaves it as it was. writeFields and writeTo print both fields by name.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;

/**
 * Wire form is a 4-byte little-endian item count, then that many Feature entries, each a name string
 * and binary data.
 */
public class FeatureList extends TvPacket implements NamedPacketSerializable, Parsable, Transferable2 {
  /**
   * Written to the wire as given; it is not derived from the list.
   */
  private int itemCount;
  private AsadListPacket items;
  private boolean hasItemCount;
  private boolean hasItems;
  private boolean valid;
  private boolean cached;
  private boolean computing;
  /**
   * Memoized byte length, or -1 when it must be summed again.
   */
  private int size;

  private void setValid(final boolean valid) {
    this.valid = valid;
  }

  @Override
  public final boolean isValid() {
    return this.valid;
  }

  public final int getItemCount() {
    return this.itemCount;
  }

  /**
   * size is left as it is because the count always takes four bytes in sizeInBytes; only the
   * cached bytes are dropped.
   */
  public final void setItemCount(final int value) {
    this.hasItemCount = true;
    this.itemCount = value;
    this.cached = false;
  }

  public final AsadListPacket getItems() {
    return this.items;
  }

  /**
   * Unlike setItemCount, this resets size, since the list's length can change.
   */
  public final void setItems(final AsadListPacket value) {
    this.hasItems = true;
    this.items = value;
    this.cached = false;
    this.size = -1;
  }

  /**
   * The count starts unset, so a dump of an object whose parse failed early shows items_length as
   * <NOT SET>.
   */
  public FeatureList(final TvPacket packet) {
    this.items = new AsadListPacket(Feature.class);
    this.hasItemCount = false;
    this.hasItems = true;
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
    this.hasItemCount = false;
    this.hasItems = false;
    // With fewer than four bytes left the count is not read, and both has flags stay false.
    if (packet.remaining() < 4) { return false; }
    this.itemCount = packet.readIntLe();
    this.hasItemCount = true;
    // The count just read decides how many entries AsadListPacket reads from the packet.
    this.items = new AsadListPacket(new Feature(), packet, this.getItemCount());
    this.hasItems = true;
    // hasItems is already true, so a list that failed to parse is still printed by the dumps.
    if (!this.items.isValid()) {
      return false;
    }
    this.valid = true;
    return this.isValid();
  }

  public FeatureList() {
    this.items = new AsadListPacket(Feature.class);
    this.hasItemCount = false;
    this.hasItems = true;
    this.valid = false;
    this.cached = false;
    this.computing = false;
    this.size = -1;
  }

  /**
   * Produces a plain TvPacket over the serialized bytes, after getData has rebuilt them.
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
    // computing keeps a nested call from rebuilding again; the buffer is resized, filled by copyTo
    // while cached is false, and only then marked cached.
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
    int r = 0;
    // The four bytes of the count come first; with a 30-byte list the total is 34.
    r += 4;
    r += this.getItems().sizeInBytes();
    this.size = r;
    return r;
  }

  @Override
  public synchronized final void copyTo(final TvPacket packet) {
    // Skipped during asPacket's rebuild, where cached is still false, so the fields themselves are
    // written.
    if (this.cached) {  // cache optimization
      super.copyTo(packet);
      return;
    }
    // Little-endian, the same byte order parse reads the count in.
    packet.writeIntLe(this.getItemCount());
    this.getItems().copyTo(packet);
  }

  /**
   * A name found in only gives true; in every other case, null only included, the result is the
   * negation of exclude.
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
    return "AsadFeatureList";
  }

  @Override
  public final void writeFields(final PacketWriter w) {
    this.writeWithNames(w, null);
  }

  @Override
  public final void writeWithNames(final PacketWriter w, final String[] only) {
    // Each field is checked by itself, so an unset count does not keep the list from being
    // written.
    if (this.hasItemCount && this.isSelected(only, "items_length", false)) {
      w.field(32, "Uint32", "items_length", Integer.toString(this.itemCount));
    }
    if (this.hasItems && this.isSelected(only, "items", false)) {
      w.userfield("AsadList<AsadFeature>", "items", this.items);
    }
  }

  @Override
  public void writeTo(final PacketWriter w) {
    // An object from the default constructor stops here: the count prints as <NOT SET>, and the
    // list is not printed.
    if (this.hasItemCount) {
      w.field(32, "Uint32", "items_length", Integer.toString(this.itemCount));
      if (this.hasItems) {
        w.userfield("AsadList<AsadFeature>", "items", this.items);
      }
      else {
        w.field(0, "AsadList<AsadFeature>", "items", "<NOT SET>");
      }
    }
    else {
      w.field(0, "Uint32", "items_length", "<NOT SET>");
    }
  }
}
