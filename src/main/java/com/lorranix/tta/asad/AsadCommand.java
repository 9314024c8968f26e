/*
 * Reads and writes a command as a little-endian 32-bit code followed by a 32-bit word of
 * single-bit flags, and the code alone decides which flag fields are read, written and printed.
 * parse resets every has flag, then fills the fields and flags in wire order, and its result
 * becomes valid. Setters store a value, set its has flag and clear encoded. asPacket then sizes
 * the packet's own buffer with sizeInBytes and fills it through copyTo(this), and later copyTo
 * calls copy those stored bytes until a setter clears encoded again. writeWithNames and writeTo
 * print the same fields through a PacketWriter, the second in wire order.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.tta.common.asad.AsadValues;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * A 4-byte command code followed by one 4-byte flags word whose layout depends on the code.
 * Commands 5 and 10 share a layout.
 */
public class AsadCommand extends TvPacket implements NamedPacketSerializable, Parsable, Transferable2 {

  /**
   * Selects the flag layout: 4, 5 or 10, 6, or any other code, which is parsed and written as a
   * bare 4-byte word.
   */
  private int           command;


  /**
   * Each flag holds one bit from readBitsLe8(1) after parse, so 0 or 1; the setters store whatever
   * byte they are given.
   */
  private byte lookupFollowAlias;

  private byte lookupLiteralOnly;

  private byte lookupObjectUrls;
  /**
   * searchUp through deref belong only to codes 5 and 10.
   */
  private byte searchUp;

  private byte pagedResults;

  private byte cancel;

  private byte retobj;

  private byte deref;
  /**
   * rebind and shortResponseExpected belong only to code 6.
   */
  private byte rebind;

  private byte shortResponseExpected;


  /**
   * writeTo stops at the first of these that is false along the chosen layout, and writeWithNames
   * prints only fields whose flag is true.
   */
  private boolean hasCommand = false;
  private boolean hasLookupFollowAlias = false;
  private boolean hasLookupLiteralOnly = false;
  /**
   * Three flags start present on a new object. parse clears every flag before reading.
   */
  private boolean hasLookupObjectUrls = true;
  private boolean hasSearchUp = false;
  private boolean hasPagedResults = false;
  private boolean hasCancel = false;
  private boolean hasRetobj = true;
  private boolean hasDeref = true;
  private boolean hasRebind = false;
  private boolean hasShortResponseExpected = false;

  /**
   * valid is set only by parse; encoded means this packet's buffer already holds the bytes for the
   * current fields.
   */
  private boolean valid = false;
  private boolean encoded = false;
  /**
   * encoding guards asPacket against re-entry while copyTo(this) is writing into the same buffer.
   */
  private boolean encoding = false;
  /**
   * -1 means the size is not yet computed; parse resets it.
   */
  private int cachedSize = -1;


  private void setValid(boolean valid) {
    this.valid = valid;
  }

  public final boolean isValid() {
    return valid;
  }

  public final int getCommand() {
    return command;
  }
  /**
   * cachedSize is left alone here because every command code gives the same size.
   */
  public final void setCommand(final int command) {
    this.hasCommand=true;
    this.command=command;

    // Clearing encoded forces the next asPacket to rebuild the bytes.
    this.encoded=false;
  }

  public final byte getLookupFollowAlias() {
    return lookupFollowAlias;
  }
  public final void setLookupFollowAlias(final byte lookupFollowAlias) {
    this.hasLookupFollowAlias=true;
    this.lookupFollowAlias=lookupFollowAlias;

    this.encoded=false;
  }

  public final byte getLookupLiteralOnly() {
    return lookupLiteralOnly;
  }
  public final void setLookupLiteralOnly(final byte lookupLiteralOnly) {
    this.hasLookupLiteralOnly=true;
    this.lookupLiteralOnly=lookupLiteralOnly;

    this.encoded=false;
  }

  public final byte getLookupObjectUrls() {
    return lookupObjectUrls;
  }
  public final void setLookupObjectUrls(final byte lookupObjectUrls) {
    this.hasLookupObjectUrls=true;
    this.lookupObjectUrls=lookupObjectUrls;

    this.encoded=false;
  }

  public final byte getSearchUp() {
    return searchUp;
  }
  public final void setSearchUp(final byte searchUp) {
    this.hasSearchUp=true;
    this.searchUp=searchUp;

    this.encoded=false;
  }

  public final byte getPagedResults() {
    return pagedResults;
  }
  public final void setPagedResults(final byte pagedResults) {
    this.hasPagedResults=true;
    this.pagedResults=pagedResults;

    this.encoded=false;
  }

  public final byte getCancel() {
    return cancel;
  }
  public final void setCancel(final byte cancel) {
    this.hasCancel=true;
    this.cancel=cancel;

    this.encoded=false;
  }

  public final byte getRetobj() {
    return retobj;
  }
  public final void setRetobj(final byte retobj) {
    this.hasRetobj=true;
    this.retobj=retobj;

    this.encoded=false;
  }

  public final byte getDeref() {
    return deref;
  }
  public final void setDeref(final byte deref) {
    this.hasDeref=true;
    this.deref=deref;

    this.encoded=false;
  }

  public final byte getRebind() {
    return rebind;
  }
  public final void setRebind(final byte rebind) {
    this.hasRebind=true;
    this.rebind=rebind;

    this.encoded=false;
  }

  public final byte getShortResponseExpected() {
    return shortResponseExpected;
  }
  public final void setShortResponseExpected(final byte shortResponseExpected) {
    this.hasShortResponseExpected=true;
    this.shortResponseExpected=shortResponseExpected;

    this.encoded=false;
  }


  /**
   * Reads from the packet's current position, and the reads advance that packet.
   */
  public AsadCommand(final TvPacket packet) {
    setValid(parse(packet));
  }

  /**
   * Every branch consumes exactly 4 bytes after the code, so a valid command always spans 8 bytes.
   * Fewer than 4 bytes for either word leaves valid false.
   */
  public final boolean parse(final TvPacket packet) {

    // Resetting first means a failed parse shows no flags left from an earlier parse or setter.
    this.setValid(false);
    this.encoded = false;
    this.cachedSize = -1;
    this.hasCommand = false;
    this.hasLookupFollowAlias = false;
    this.hasLookupLiteralOnly = false;
    this.hasLookupObjectUrls = false;
    this.hasSearchUp = false;
    this.hasPagedResults = false;
    this.hasCancel = false;
    this.hasRetobj = false;
    this.hasDeref = false;
    this.hasRebind = false;
    this.hasShortResponseExpected = false;

    do {

      // Example: with 6 bytes left the code is read and hasCommand is set, but the flag-word check
      // sees 2 < 4 and breaks, so valid stays false.
      if (packet.remaining()<4) break;
      this.command=packet.readIntLe();
      this.hasCommand=true;

      // each command carries a 32-bit flags word; unused bits are skipped
      if (this.getCommand()==4) {

        if (packet.remaining()<4) break;
        // Each readBitsLe8(1) takes the next single bit; copyTo writes the bits back in this same
        // order.
        this.lookupFollowAlias=packet.readBitsLe8(1);
        this.hasLookupFollowAlias=true;

        this.lookupLiteralOnly=packet.readBitsLe8(1);
        this.hasLookupLiteralOnly=true;

        this.lookupObjectUrls=packet.readBitsLe8(1);
        this.hasLookupObjectUrls=true;

        // 3 flag bits + 5 skipped = one byte, and advance(3) completes the 4-byte word.
        packet.advanceBits(5);
        packet.advance(3);
      } else

      if ((this.getCommand()==5) ||
          (this.getCommand()==10)) {

        if (packet.remaining()<4) break;
        this.searchUp=packet.readBitsLe8(1);
        this.hasSearchUp=true;

        this.pagedResults=packet.readBitsLe8(1);
        this.hasPagedResults=true;

        this.cancel=packet.readBitsLe8(1);
        this.hasCancel=true;

        this.retobj=packet.readBitsLe8(1);
        this.hasRetobj=true;

        this.deref=packet.readBitsLe8(1);
        this.hasDeref=true;

        // 5 flag bits + 3 skipped = one byte, then 3 more bytes.
        packet.advanceBits(3);
        packet.advance(3);
      } else

      if (this.getCommand()==6) {

        if (packet.remaining()<4) break;
        this.rebind=packet.readBitsLe8(1);
        this.hasRebind=true;

        this.shortResponseExpected=packet.readBitsLe8(1);
        this.hasShortResponseExpected=true;

        // 2 flag bits + 6 skipped = one byte, then 3 more bytes.
        packet.advanceBits(6);
        packet.advance(3);
      } else {

        // Unknown codes still consume the flags word so the reader stays aligned with whatever
        // follows.
        if (packet.remaining()<4) break;
        // Skipping 4 bytes keeps the total at 8 bytes, as in the known layouts.
        packet.advance(4);
      }


      // Reached only when both 4-byte words were available.
      this.setValid(true);

    } while (false);

    return isValid();
  }


  /**
   * All fields start at zero, so command 0 takes the other-codes branch and encodes as a zero code
   * followed by a zero word.
   */
  public AsadCommand() {
    super();
    encoded=false;
  }

  /**
   * Goes through getData, so the copy holds freshly encoded bytes.
   */
  public final TvPacket duplicate() {
    return new TvPacket(getData());
  }

  /**
   * Forces encoding first, so the returned bytes reflect the current field values.
   */
  public final byte[] getData() {
    asPacket();
    return super.getData();
  }

  /**
   * encoding is raised before copyTo(this), which still sees encoded false and writes the fields;
   * encoded is set only afterwards, so later calls copy the stored bytes.
   */
  public final synchronized TvPacket asPacket() {
    if ((!encoded)&&(!encoding)) {
      encoding=true;
      // Sizing the buffer first gives room for both words before copyTo writes them.
      this.resize(sizeInBytes());
      copyTo(this);
      encoding=false;
      encoded=true;
    }
    return super.asPacket();

  }

  /**
   * Every branch adds 4 to the 4-byte code, so the result is always 8.
   */
  public final synchronized int sizeInBytes() {
    // cachedSize doubles as the running total, so the sum is stored as it is built.
    if (cachedSize>=0) return cachedSize;

    cachedSize=(0);
    int bits=0;

    cachedSize+=4;

    if (getCommand()==4) {

      cachedSize+=4;
    } else

    if ((getCommand()==5) ||
        (getCommand()==10)) {

      cachedSize+=4;
    } else

    if (getCommand()==6) {

      cachedSize+=4;
    } else {

      cachedSize+=4;
    }

    if (bits>0) cachedSize++;
    return cachedSize;
  }

  /**
   * Writes the code and then the flag word in the order parse reads them, so parse(copy) gives
   * back the same fields.
   */
  public final synchronized void copyTo(final TvPacket packet) {
    // After asPacket has run, the stored bytes are copied as they are; any setter clears encoded
    // so the next call writes from the fields again.
    if (encoded) {
      super.copyTo(packet);
      return;
    }

    packet.writeIntLe(getCommand());

    if (getCommand()==4) {

      // Width 1 writes just the next bit, matching readBitsLe8(1) in parse.
      packet.writeBitsLe8(getLookupFollowAlias(),1);

      packet.writeBitsLe8(getLookupLiteralOnly(),1);

      packet.writeBitsLe8(getLookupObjectUrls(),1);

      // Mirrors parse: finish the first byte, then skip 3 bytes to fill the flags word.
      packet.advanceBits(5);
      packet.advance(3);
    } else

    if ((getCommand()==5) ||
        (getCommand()==10)) {

      packet.writeBitsLe8(getSearchUp(),1);

      packet.writeBitsLe8(getPagedResults(),1);

      packet.writeBitsLe8(getCancel(),1);

      packet.writeBitsLe8(getRetobj(),1);

      packet.writeBitsLe8(getDeref(),1);

      // Mirrors parse: 5 flag bits plus 3 skipped bits fill the first byte, then 3 more bytes
      // complete the word.
      packet.advanceBits(3);
      packet.advance(3);
    } else

    if (getCommand()==6) {

      packet.writeBitsLe8(getRebind(),1);

      packet.writeBitsLe8(getShortResponseExpected(),1);

      // 2 flag bits plus 6 skipped bits fill the first byte, then 3 bytes complete the word.
      packet.advanceBits(6);
      packet.advance(3);
    } else {

      // Unknown codes get a zero word, which parse skips without reading.
      packet.writeIntLe(0);
    }

  }

  /**
   * With reverseLogic false, which every call here passes, this returns true for any list, so the
   * fields list never filters output in this class.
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


  /**
   * The name that PacketWriter output uses for this type.
   */
  public final String getTypeName() {
    return "AsadCommand";
  }

  /**
   * A null field list makes writeWithNames print every field whose has flag is set.
   */
  public final void writeFields(final PacketWriter writer) {
    writeWithNames(writer,null);
  }

  /**
   * Prints every flag whose has flag is set, regardless of command. A new object prints
   * lookup_object_urls, retobj and deref before any setter or parse.
   */
  public final void writeWithNames(final PacketWriter writer,final String[] fields) {

    // The code is rendered through AsadValues.stringOfCommand rather than as a plain number.
    if (hasCommand && isIncluded(fields,"command",false)) {
      writer.field(32,"Uint32","command",AsadValues.stringOfCommand(getCommand()));
    }

    // Width 1 marks a single-bit field in the printed layout.
    if (hasLookupFollowAlias && isIncluded(fields,"lookup_follow_alias",false)) {
      writer.field(1,"Uint1","lookup_follow_alias",Integer.toString(getLookupFollowAlias()));
    }

    if (hasLookupLiteralOnly && isIncluded(fields,"lookup_literal_only",false)) {
      writer.field(1,"Uint1","lookup_literal_only",Integer.toString(getLookupLiteralOnly()));
    }

    if (hasLookupObjectUrls && isIncluded(fields,"lookup_object_urls",false)) {
      writer.field(1,"Uint1","lookup_object_urls",Integer.toString(getLookupObjectUrls()));
    }

    if (hasSearchUp && isIncluded(fields,"search_up",false)) {
      writer.field(1,"Uint1","search_up",Integer.toString(getSearchUp()));
    }

    if (hasPagedResults && isIncluded(fields,"paged_results",false)) {
      writer.field(1,"Uint1","paged_results",Integer.toString(getPagedResults()));
    }

    if (hasCancel && isIncluded(fields,"cancel",false)) {
      writer.field(1,"Uint1","cancel",Integer.toString(getCancel()));
    }

    if (hasRetobj && isIncluded(fields,"retobj",false)) {
      writer.field(1,"Uint1","retobj",Integer.toString(getRetobj()));
    }

    if (hasDeref && isIncluded(fields,"deref",false)) {
      writer.field(1,"Uint1","deref",Integer.toString(getDeref()));
    }

    if (hasRebind && isIncluded(fields,"rebind",false)) {
      writer.field(1,"Uint1","rebind",Integer.toString(getRebind()));
    }

    if (hasShortResponseExpected && isIncluded(fields,"short_response_expected",false)) {
      writer.field(1,"Uint1","short_response_expected",Integer.toString(getShortResponseExpected()));
    }

  }

  /**
   * Stops at the first unset flag. Each skip completes the 32-bit word: 3 + 29, 5 + 27, 2 + 30, or
   * 32 for other codes.
   */
  public void writeTo(final PacketWriter writer) {

    do {

      if (!hasCommand) {
        writer.field(0,"Uint32","command","<NOT SET>");
        break;
      }
      // After the code, only the branch for this code is printed, so flags from another layout
      // never appear here.
      writer.field(32,"Uint32","command",AsadValues.stringOfCommand(getCommand()));

      if (getCommand()==4) {

        if (!hasLookupFollowAlias) {
          writer.field(0,"Uint1","lookup_follow_alias","<NOT SET>");
          break;
        }
        writer.field(1,"Uint1","lookup_follow_alias",Integer.toString(getLookupFollowAlias()));

        if (!hasLookupLiteralOnly) {
          writer.field(0,"Uint1","lookup_literal_only","<NOT SET>");
          break;
        }
        writer.field(1,"Uint1","lookup_literal_only",Integer.toString(getLookupLiteralOnly()));

        if (!hasLookupObjectUrls) {
          writer.field(0,"Uint1","lookup_object_urls","<NOT SET>");
          break;
        }
        writer.field(1,"Uint1","lookup_object_urls",Integer.toString(getLookupObjectUrls()));

        // 29 bits finish the 32-bit flag word after the 3 printed bits, so the printed widths add
        // up to the wire width.
        writer.skip(29);
      } else

      if ((getCommand()==5) ||
          (getCommand()==10)) {

        if (!hasSearchUp) {
          writer.field(0,"Uint1","search_up","<NOT SET>");
          break;
        }
        writer.field(1,"Uint1","search_up",Integer.toString(getSearchUp()));

        if (!hasPagedResults) {
          writer.field(0,"Uint1","paged_results","<NOT SET>");
          break;
        }
        writer.field(1,"Uint1","paged_results",Integer.toString(getPagedResults()));

        if (!hasCancel) {
          writer.field(0,"Uint1","cancel","<NOT SET>");
          break;
        }
        writer.field(1,"Uint1","cancel",Integer.toString(getCancel()));

        if (!hasRetobj) {
          writer.field(0,"Uint1","retobj","<NOT SET>");
          break;
        }
        writer.field(1,"Uint1","retobj",Integer.toString(getRetobj()));

        if (!hasDeref) {
          writer.field(0,"Uint1","deref","<NOT SET>");
          break;
        }
        writer.field(1,"Uint1","deref",Integer.toString(getDeref()));

        // 27 bits after 5 printed flag bits give the full 32-bit word.
        writer.skip(27);
      } else

      if (getCommand()==6) {

        if (!hasRebind) {
          writer.field(0,"Uint1","rebind","<NOT SET>");
          break;
        }
        writer.field(1,"Uint1","rebind",Integer.toString(getRebind()));

        if (!hasShortResponseExpected) {
          writer.field(0,"Uint1","short_response_expected","<NOT SET>");
          break;
        }
        writer.field(1,"Uint1","short_response_expected",Integer.toString(getShortResponseExpected()));

        // 30 bits after 2 printed flag bits give the full 32-bit word.
        writer.skip(30);
      } else {

        // Unknown codes print no flags, only a 32-bit skip matching the word parse steps over.
        writer.skip(32);
      }



    } while (false);

  }

}
