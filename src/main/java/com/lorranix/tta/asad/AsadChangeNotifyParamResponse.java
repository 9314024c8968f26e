/*
 * Holds a change-notify parameter response: a little-endian notify level and TTL, followed by a
 * nested search-parameter response only when the level is 2. parse reads it from a TvPacket, and
 * sizeInBytes and copyTo encode the same layout. asPacket keeps the encoding in the inherited
 * buffer until a setter clears the encoded flag. writeWithNames and writeTo print the fields
 * through PacketWriter.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.tta.common.asad.AsadValues;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class AsadChangeNotifyParamResponse extends TvPacket implements NamedPacketSerializable, Parsable, Transferable2 {

  private int           notifyLevel;
  private int           ttl;
  private AsadSearchParamResponse searchResults = new AsadSearchParamResponse();


  private boolean hasNotifyLevel = false;
  private boolean hasTtl = false;
  /**
   * Starts true because searchResults begins as a fresh instance; parse resets it to false.
   */
  private boolean hasSearchResults = true;

  private boolean valid = false;
  private boolean encoded = false;
  private boolean encoding = false;
  /**
   * -1 marks the size as unknown, so sizeInBytes recomputes it.
   */
  private int cachedSize = -1;


  private void setValid(boolean valid) {
    this.valid = valid;
  }

  public final boolean isValid() {
    return valid;
  }

  public final int getNotifyLevel() {
    return notifyLevel;
  }
  public final void setNotifyLevel(final int notifyLevel) {
    this.hasNotifyLevel=true;
    this.notifyLevel=notifyLevel;

    this.encoded=false;
    this.cachedSize = -1;
  }


  public final int getTtl() {
    return ttl;
  }
  /**
   * The TTL is always 4 bytes, so the cached size stays.
   */
  public final void setTtl(final int ttl) {
    this.hasTtl=true;
    this.ttl=ttl;

    this.encoded=false;
  }


  public final AsadSearchParamResponse getSearchResults() {
    return searchResults;
  }
  /**
   * The nested response's size feeds sizeInBytes, so replacing it drops the cached size.
   */
  public final void setSearchResults(final AsadSearchParamResponse searchResults) {
    this.hasSearchResults=true;
    this.searchResults=searchResults;

    this.encoded=false;
    this.cachedSize = -1;
  }


  public AsadChangeNotifyParamResponse(final TvPacket packet) {
    setValid(parse(packet));
  }

  /**
   * Reads both ints under one 8-byte check; fewer than 8 bytes leaves the object invalid with no
   * field marked present. Any level other than 2 is valid after those 8 bytes.
   */
  public final boolean parse(final TvPacket packet) {

    this.setValid(false);
    this.encoded = false;
    this.cachedSize = -1;
    this.hasNotifyLevel = false;
    this.hasTtl = false;
    this.hasSearchResults = false;

    do {

      if (packet.remaining()<8) break;
      this.notifyLevel=packet.readIntLe();
      this.hasNotifyLevel=true;
      this.ttl=packet.readIntLe();
      this.hasTtl=true;

      // search results follow only for notify level 2
      if (this.getNotifyLevel()==2) {

        // A failed nested parse still stores the object and sets its flag, but valid stays false.
        this.searchResults=new AsadSearchParamResponse(packet);
        this.hasSearchResults=true;
        if (!this.searchResults.isValid()) break;
      }


      this.setValid(true);

    } while (false);

    return isValid();
  }


  public AsadChangeNotifyParamResponse() {
    super();
    encoded=false;
  }

  public final TvPacket duplicate() {
    return new TvPacket(getData());
  }

  public final byte[] getData() {
    asPacket();
    return super.getData();
  }

  /**
   * resize then copyTo(this) fills the buffer while encoded is false; the encoding flag keeps a
   * nested call from starting a second encode.
   */
  public final synchronized TvPacket asPacket() {
    if ((!encoded)&&(!encoding)) {
      encoding=true;
      this.resize(sizeInBytes());
      copyTo(this);
      encoding=false;
      encoded=true;
    }
    return super.asPacket();

  }

  /**
   * Example: level 1 gives 8 bytes; level 2 gives 8 plus the nested response's size.
   */
  public final synchronized int sizeInBytes() {
    if (cachedSize>=0) return cachedSize;

    int total=(0);

    total+=8;

    if (getNotifyLevel()==2) {

      total+=getSearchResults().sizeInBytes();
    }

    cachedSize=total;
    return total;
  }

  /**
   * Order matches parse: level, TTL, then the nested response for level 2 only.
   */
  public final synchronized void copyTo(final TvPacket packet) {
    if (encoded) {
      super.copyTo(packet);
      return;
    }

    packet.writeIntLe(getNotifyLevel());

    packet.writeIntLe(getTtl());

    if (getNotifyLevel()==2) {

      getSearchResults().copyTo(packet);
    }

  }

  /**
   * Returns true when name is listed; otherwise it returns the negation of reverseLogic, so with
   * false every name passes.
   */
  private final boolean isIncluded(final String[] fields, final String name, final boolean reverseLogic) {
    if (fields==null) {
      if (reverseLogic) return false;
      return true;
    };
    for(int i=0;i<fields.length;i++) {
      if (name.equals(fields[i])) return true;
    }
    if (reverseLogic) return false;
    return true;
  }


  public final String getTypeName() {
    return "AsadChangeNotifyParamResponse";
  }

  public final void writeFields(final PacketWriter writer) {
    writeWithNames(writer,null);
  }

  public final void writeWithNames(final PacketWriter writer,final String[] fields) {

    if (hasNotifyLevel && isIncluded(fields,"notifylevel",false)) {
      writer.field(32,"Uint32","notifylevel",AsadValues.stringOfChangeNotifyLevel(getNotifyLevel()));
    }

    if (hasTtl && isIncluded(fields,"ttl",false)) {
      writer.field(32,"Uint32","ttl",Integer.toString(getTtl()));
    }

    if (hasSearchResults && isIncluded(fields,"search_results",false)) {
      writer.userfield("AsadSearchParamResponse","search_results",getSearchResults());
    }

  }

  /**
   * Stops at the first unset field the layout needs and prints it as <NOT SET>; search results are
   * only considered at level 2.
   */
  public void writeTo(final PacketWriter writer) {

    do {

      if (!hasNotifyLevel) {
        writer.field(0,"Uint32","notifylevel","<NOT SET>");
        break;
      }
      writer.field(32,"Uint32","notifylevel",AsadValues.stringOfChangeNotifyLevel(getNotifyLevel()));

      if (!hasTtl) {
        writer.field(0,"Uint32","ttl","<NOT SET>");
        break;
      }
      writer.field(32,"Uint32","ttl",Integer.toString(getTtl()));

      if (getNotifyLevel()==2) {

        if (!hasSearchResults) {
          writer.field(0,"AsadSearchParamResponse","search_results","<NOT SET>");
          break;
        }
        writer.userfield("AsadSearchParamResponse","search_results",getSearchResults());
      }



    } while (false);

  }

}
