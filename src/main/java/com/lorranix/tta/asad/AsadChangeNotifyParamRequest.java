/*
 * Holds the fields of a change-notify parameter request and converts them between a little-endian
 * byte layout, typed getters and setters, and a readable dump through PacketWriter. parse fills
 * the fields from a TvPacket. It reads the scope-through-TTL block only when the notify level is 0
 * or 2, and the attribute list only when the info level is 2. sizeInBytes and copyTo follow the
 * same layout when encoding. Setters mark a field as present and clear the encoded flag, so
 * asPacket re-encodes before getData or duplicate hand out bytes.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.tta.common.asad.AsadValues;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class AsadChangeNotifyParamRequest extends TvPacket implements NamedPacketSerializable, Parsable, Transferable2 {

  private int           notifyLevel;
  private int           scope;
  private int           interest;
  private NameValue     name = new NameValue();
  private int           infoLevel;
  private StringValue          searchSpec = new StringValue();
  private int           searchValuesLength;
  private AsadListPacket searchValues = new AsadListPacket(AsadValueEntry.class);
  private int           attributesLength;
  private AsadListPacket attributes = new AsadListPacket(StringValue.class);
  private int           suggestedRefreshTtl;


  /**
   * Presence flags record which fields were set or parsed. writeWithNames prints only fields whose
   * flag is true, and writeTo stops at the first false one along the wire layout.
   */
  private boolean hasNotifyLevel = false;
  private boolean hasScope = false;
  private boolean hasInterest = false;
  /**
   * The object-valued fields start true because each starts with a fresh instance; parse sets
   * every flag back to false before reading.
   */
  private boolean hasName = true;
  private boolean hasInfoLevel = false;
  private boolean hasSearchSpec = true;
  private boolean hasSearchValuesLength = false;
  private boolean hasSearchValues = true;
  private boolean hasAttributesLength = false;
  private boolean hasAttributes = true;
  private boolean hasSuggestedRefreshTtl = false;

  /**
   * valid holds the last parse result, encoded means the inherited buffer holds the current
   * fields, encoding marks an encode in progress, and a cachedSize of -1 means the size must be
   * recomputed.
   */
  private boolean valid = false;
  private boolean encoded = false;
  private boolean encoding = false;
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
  /**
   * The notify level decides whether anything after it is on the wire, so the cached size is
   * dropped as well.
   */
  public final void setNotifyLevel(final int notifyLevel) {
    this.hasNotifyLevel=true;
    this.notifyLevel=notifyLevel;

    this.encoded=false;
    this.cachedSize = -1;
  }


  public final int getScope() {
    return scope;
  }
  /**
   * A fixed 4-byte field cannot change the encoded size, so only the encoded flag is cleared and
   * cachedSize is kept.
   */
  public final void setScope(final int scope) {
    this.hasScope=true;
    this.scope=scope;

    this.encoded=false;
  }


  public final int getInterest() {
    return interest;
  }
  public final void setInterest(final int interest) {
    this.hasInterest=true;
    this.interest=interest;

    this.encoded=false;
  }


  public final NameValue getName() {
    return name;
  }
  public final void setName(final NameValue name) {
    this.hasName=true;
    this.name=name;

    this.encoded=false;
    this.cachedSize = -1;
  }


  public final int getInfoLevel() {
    return infoLevel;
  }
  /**
   * Clears the cached size because an info level of 2 adds the attribute count and list to the
   * encoding.
   */
  public final void setInfoLevel(final int infoLevel) {
    this.hasInfoLevel=true;
    this.infoLevel=infoLevel;

    this.encoded=false;
    this.cachedSize = -1;
  }


  public final StringValue getSearchSpec() {
    return searchSpec;
  }
  public final void setSearchSpec(final StringValue searchSpec) {
    this.hasSearchSpec=true;
    this.searchSpec=searchSpec;

    this.encoded=false;
    this.cachedSize = -1;
  }


  public final int getSearchValuesLength() {
    return searchValuesLength;
  }
  /**
   * copyTo writes this value as stored rather than counting searchValues, so the caller keeps the
   * two in step.
   */
  public final void setSearchValuesLength(final int searchValuesLength) {
    this.hasSearchValuesLength=true;
    this.searchValuesLength=searchValuesLength;

    this.encoded=false;
  }


  public final AsadListPacket getSearchValues() {
    return searchValues;
  }
  public final void setSearchValues(final AsadListPacket searchValues) {
    this.hasSearchValues=true;
    this.searchValues=searchValues;

    this.encoded=false;
    this.cachedSize = -1;
  }


  public final int getAttributesLength() {
    return attributesLength;
  }
  public final void setAttributesLength(final int attributesLength) {
    this.hasAttributesLength=true;
    this.attributesLength=attributesLength;

    this.encoded=false;
  }


  public final AsadListPacket getAttributes() {
    return attributes;
  }
  public final void setAttributes(final AsadListPacket attributes) {
    this.hasAttributes=true;
    this.attributes=attributes;

    this.encoded=false;
    this.cachedSize = -1;
  }


  public final int getSuggestedRefreshTtl() {
    return suggestedRefreshTtl;
  }
  public final void setSuggestedRefreshTtl(final int suggestedRefreshTtl) {
    this.hasSuggestedRefreshTtl=true;
    this.suggestedRefreshTtl=suggestedRefreshTtl;

    this.encoded=false;
  }


  /**
   * Validity comes from parse; on a short or malformed packet the object still exists but isValid
   * returns false.
   */
  public AsadChangeNotifyParamRequest(final TvPacket packet) {
    setValid(parse(packet));
  }

  /**
   * Returns true once every field the levels call for has been read. Fields read before a failure
   * keep their values and presence flags.
   */
  public final boolean parse(final TvPacket packet) {

    // Clears all flags first so a reused instance does not report fields from an earlier parse.
    this.setValid(false);
    this.encoded = false;
    this.cachedSize = -1;
    this.hasNotifyLevel = false;
    this.hasScope = false;
    this.hasInterest = false;
    this.hasName = false;
    this.hasInfoLevel = false;
    this.hasSearchSpec = false;
    this.hasSearchValuesLength = false;
    this.hasSearchValues = false;
    this.hasAttributesLength = false;
    this.hasAttributes = false;
    this.hasSuggestedRefreshTtl = false;

    // The do-while(false) lets each check break out to the shared return with valid still false.
    do {

      if (packet.remaining()<4) break;
      this.notifyLevel=packet.readIntLe();
      this.hasNotifyLevel=true;

      // For any other notify level the packet carries only the level, and parsing succeeds after
      // those 4 bytes.
      if ((this.getNotifyLevel()==0) ||
          (this.getNotifyLevel()==2)) {

        // Checks room for scope and interest together; the name that follows reports failure
        // through isValid instead.
        if (packet.remaining()<8) break;
        this.scope=packet.readIntLe();
        this.hasScope=true;
        this.interest=packet.readIntLe();
        this.hasInterest=true;
        this.name=new NameValue(packet);
        this.hasName=true;
        if (!this.name.isValid()) break;

        if (packet.remaining()<4) break;
        this.infoLevel=packet.readIntLe();
        this.hasInfoLevel=true;
        this.searchSpec=new StringValue(packet);
        this.hasSearchSpec=true;
        if (!this.searchSpec.isValid()) break;

        if (packet.remaining()<4) break;
        this.searchValuesLength=packet.readIntLe();
        this.hasSearchValuesLength=true;
        // The count read just before tells the list how many entries to read.
        this.searchValues=new AsadListPacket(new AsadValueEntry(), packet, this.getSearchValuesLength());
        this.hasSearchValues=true;
        if (!this.searchValues.isValid()) break;

        // attributes are only present when the info level asks for them
        if (this.getInfoLevel()==2) {

          if (packet.remaining()<4) break;
          this.attributesLength=packet.readIntLe();
          this.hasAttributesLength=true;
          this.attributes=new AsadListPacket(new StringValue(), packet, this.getAttributesLength());
          this.hasAttributes=true;
          if (!this.attributes.isValid()) break;
        }

        // The TTL closes the block at the same place whether or not attributes were read.
        if (packet.remaining()<4) break;
        this.suggestedRefreshTtl=packet.readIntLe();
        this.hasSuggestedRefreshTtl=true;
      }


      // Reached only when no break fired.
      this.setValid(true);

    } while (false);

    return isValid();
  }


  public AsadChangeNotifyParamRequest() {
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
   * Encodes into this object's own buffer: it resizes to sizeInBytes, then copyTo(this) writes the
   * fields while encoded is still false. The encoding flag makes a nested call during that write
   * skip re-encoding. Setting encoded afterwards makes later copyTo calls copy the stored bytes.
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
   * Example: notify level 0 with info level 1 gives 4 + 8 + 4 + 4 + 4 = 24 bytes plus the sizes of
   * name, search spec and search values. Info level 2 adds 4 more plus the attribute list, and any
   * notify level other than 0 or 2 gives 4.
   */
  public final synchronized int sizeInBytes() {
    if (cachedSize>=0) return cachedSize;

    int total=(0);

    total+=4;

    if ((getNotifyLevel()==0) ||
        (getNotifyLevel()==2)) {

      total+=8;
      total+=getName().sizeInBytes();

      total+=4;
      total+=getSearchSpec().sizeInBytes();

      total+=4;
      total+=getSearchValues().sizeInBytes();

      if (getInfoLevel()==2) {

        total+=4;
        total+=getAttributes().sizeInBytes();
      }

      total+=4;
    }

    cachedSize=total;
    return total;
  }

  /**
   * Writes in the order parse reads, each int little-endian. The bytes written add up to
   * sizeInBytes, which asPacket relies on when it resizes first.
   */
  public final synchronized void copyTo(final TvPacket packet) {
    // Once encoded, the buffer already holds these bytes, so it is copied as is.
    if (encoded) {
      super.copyTo(packet);
      return;
    }

    packet.writeIntLe(getNotifyLevel());

    if ((getNotifyLevel()==0) ||
        (getNotifyLevel()==2)) {

      packet.writeIntLe(getScope());

      packet.writeIntLe(getInterest());

      getName().copyTo(packet);

      packet.writeIntLe(getInfoLevel());

      getSearchSpec().copyTo(packet);

      packet.writeIntLe(getSearchValuesLength());

      getSearchValues().copyTo(packet);

      if (getInfoLevel()==2) {

        packet.writeIntLe(getAttributesLength());

        getAttributes().copyTo(packet);
      }

      packet.writeIntLe(getSuggestedRefreshTtl());
    }

  }

  /**
   * Returns true when name is listed; otherwise it returns the negation of reverseLogic, so with
   * false every name passes, including when fields is null.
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
    return "AsadChangeNotifyParamRequest";
  }

  public final void writeFields(final PacketWriter writer) {
    writeWithNames(writer,null);
  }

  /**
   * Prints each field whose presence flag is set, in wire order, without checking the notify or
   * info level. Fields left from a partial parse or from setters therefore still appear.
   */
  public final void writeWithNames(final PacketWriter writer,final String[] fields) {

    if (hasNotifyLevel && isIncluded(fields,"notifylevel",false)) {
      writer.field(32,"Uint32","notifylevel",AsadValues.stringOfChangeNotifyLevel(getNotifyLevel()));
    }

    if (hasScope && isIncluded(fields,"scope",false)) {
      writer.field(32,"Uint32","scope",AsadValues.stringOfChangeNotifyScope(getScope()));
    }

    if (hasInterest && isIncluded(fields,"interest",false)) {
      writer.field(32,"Uint32","interest",AsadValues.stringOfEvent(getInterest()));
    }

    if (hasName && isIncluded(fields,"name",false)) {
      writer.userfield("AsadName","name",getName());
    }

    if (hasInfoLevel && isIncluded(fields,"infolevel",false)) {
      writer.field(32,"Uint32","infolevel",AsadValues.stringOfInfolevelObject(getInfoLevel()));
    }

    if (hasSearchSpec && isIncluded(fields,"search_spec",false)) {
      writer.userfield("AsadString","search_spec",getSearchSpec());
    }

    if (hasSearchValuesLength && isIncluded(fields,"search_values_length",false)) {
      writer.field(32,"Uint32","search_values_length",Integer.toString(getSearchValuesLength()));
    }

    if (hasSearchValues && isIncluded(fields,"search_values",false)) {
      writer.userfield("AsadList<AsadValue>","search_values",getSearchValues());
    }

    if (hasAttributesLength && isIncluded(fields,"attributes_length",false)) {
      writer.field(32,"Uint32","attributes_length",Integer.toString(getAttributesLength()));
    }

    if (hasAttributes && isIncluded(fields,"attributes",false)) {
      writer.userfield("AsadList<AsadString>","attributes",getAttributes());
    }

    if (hasSuggestedRefreshTtl && isIncluded(fields,"suggested_refresh_ttl",false)) {
      writer.field(32,"Uint32","suggested_refresh_ttl",Integer.toString(getSuggestedRefreshTtl()));
    }

  }

  /**
   * Prints along the wire layout, branching on the levels like copyTo. The first field the layout
   * needs but lacks is printed as <NOT SET> with width 0, and printing stops there.
   */
  public void writeTo(final PacketWriter writer) {

    do {

      if (!hasNotifyLevel) {
        writer.field(0,"Uint32","notifylevel","<NOT SET>");
        break;
      }
      writer.field(32,"Uint32","notifylevel",AsadValues.stringOfChangeNotifyLevel(getNotifyLevel()));

      if ((getNotifyLevel()==0) ||
          (getNotifyLevel()==2)) {

        if (!hasScope) {
          writer.field(0,"Uint32","scope","<NOT SET>");
          break;
        }
        writer.field(32,"Uint32","scope",AsadValues.stringOfChangeNotifyScope(getScope()));

        if (!hasInterest) {
          writer.field(0,"Uint32","interest","<NOT SET>");
          break;
        }
        writer.field(32,"Uint32","interest",AsadValues.stringOfEvent(getInterest()));

        if (!hasName) {
          writer.field(0,"AsadName","name","<NOT SET>");
          break;
        }
        writer.userfield("AsadName","name",getName());

        if (!hasInfoLevel) {
          writer.field(0,"Uint32","infolevel","<NOT SET>");
          break;
        }
        writer.field(32,"Uint32","infolevel",AsadValues.stringOfInfolevelObject(getInfoLevel()));

        if (!hasSearchSpec) {
          writer.field(0,"AsadString","search_spec","<NOT SET>");
          break;
        }
        writer.userfield("AsadString","search_spec",getSearchSpec());

        if (!hasSearchValuesLength) {
          writer.field(0,"Uint32","search_values_length","<NOT SET>");
          break;
        }
        writer.field(32,"Uint32","search_values_length",Integer.toString(getSearchValuesLength()));

        if (!hasSearchValues) {
          writer.field(0,"AsadList<AsadValue>","search_values","<NOT SET>");
          break;
        }
        writer.userfield("AsadList<AsadValue>","search_values",getSearchValues());

        if (getInfoLevel()==2) {

          if (!hasAttributesLength) {
            writer.field(0,"Uint32","attributes_length","<NOT SET>");
            break;
          }
          writer.field(32,"Uint32","attributes_length",Integer.toString(getAttributesLength()));

          if (!hasAttributes) {
            writer.field(0,"AsadList<AsadString>","attributes","<NOT SET>");
            break;
          }
          writer.userfield("AsadList<AsadString>","attributes",getAttributes());
        }

        if (!hasSuggestedRefreshTtl) {
          writer.field(0,"Uint32","suggested_refresh_ttl","<NOT SET>");
          break;
        }
        writer.field(32,"Uint32","suggested_refresh_ttl",Integer.toString(getSuggestedRefreshTtl()));
      }



    } while (false);

  }

}
