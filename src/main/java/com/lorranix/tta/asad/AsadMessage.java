/*
 * Holds one envelope message as typed fields and converts between those fields and a little-endian
 * byte layout kept in the inherited TvPacket buffer. parse reads a fixed 32-byte header: a leading
 * constant, a size word it skips, the protocol version, seven one-bit flags padded to four bytes,
 * and four 32-bit words. It then reads a nested command, two length words, the actor list and the
 * raw parameter packet. Last come two sections that are present only when their flag is non-zero.
 * Setters record a per-field Set marker and clear encodedValid, and asPacket then re-encodes
 * lazily by sizing the buffer with sizeInBytes and writing through copyTo. writeWithNames and
 * writeTo report the fields to a PacketWriter for dumping.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.tta.common.asad.AsadValues;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * Each instance is both the decoded view and, through its TvPacket superclass, the encoded buffer;
 * getData, duplicate and asPacket first regenerate the bytes from the fields whenever encodedValid
 * is false.
 */
public class AsadMessage
  extends TvPacket
  implements NamedPacketSerializable, Parsable, Transferable2
{
  /* Fields for (sub)packet type AsadMessage */

  private int protocolVersion;
  /**
   * Each flag holds a single bit as parsed by readBitsLe8 with width 1; setters accept a whole
   * byte, and copyTo passes it to writeBitsLe8 with a width of 1.
   */
  private byte flagEncrypted;
  private byte flagCompressed;
  private byte flagResponseExpected;
  private byte flagReliableDelivery;
  private byte flagPrerequisiteMustSucceed;
  /**
   * Non-zero means a length word plus the extendedErrors list follow the parameter packet; because
   * that changes the encoded size, its setter also clears cachedSize.
   */
  private byte flagExtendedErrorInfo;
  /**
   * Non-zero means a length word plus the operationProperties list come last; like the extended
   * error flag it decides what parse reads, what sizeInBytes counts and what copyTo writes.
   */
  private byte flagOperationProperties;
  private int transactionId;
  private int prerequisiteTransactionId;
  private int errorCode;
  private int locale;
  /**
   * Nested part decoded right after the 32-byte header; parse gives up with valid false when it
   * reports itself invalid.
   */
  private AsadCommand command;
  /**
   * parse hands this value to the AsadListPacket constructor that reads the actors; nothing
   * recomputes it from the list when encoding, so copyTo writes whatever is stored.
   */
  private int actorsLength;
  /**
   * Length given to the TvPacket constructor that takes the parameter out of the input; like
   * actorsLength it is written back exactly as stored.
   */
  private int paramLength;
  private AsadListPacket actors;
  /**
   * Uninterpreted payload that starts null with paramSet false, so setParam or parse must supply
   * it before sizeInBytes or copyTo, which both call into it.
   */
  private TvPacket param;
  /**
   * Read, counted and written only when flagExtendedErrorInfo is non-zero; otherwise it keeps its
   * last value but is not encoded.
   */
  private int extendedErrorLength;
  private AsadListPacket extendedErrors;
  /**
   * Read, counted and written only when flagOperationProperties is non-zero.
   */
  private int operationPropertiesLength;
  private AsadListPacket operationProperties;

  /* Booleans for (sub)packet type AsadMessage */

  private boolean protocolVersionSet;
  /**
   * Each Set marker records whether its field was assigned by the constructor, a setter or parse;
   * the dump methods skip or stop at fields whose marker is false, while copyTo and sizeInBytes
   * ignore the markers.
   */
  private boolean flagEncryptedSet;
  private boolean flagCompressedSet;
  private boolean flagResponseExpectedSet;
  private boolean flagReliableDeliverySet;
  private boolean flagPrerequisiteMustSucceedSet;
  private boolean flagExtendedErrorInfoSet;
  private boolean flagOperationPropertiesSet;
  private boolean transactionIdSet;
  private boolean prerequisiteTransactionIdSet;
  private boolean errorCodeSet;
  private boolean localeSet;
  private boolean commandSet;
  private boolean actorsLengthSet;
  private boolean paramLengthSet;
  private boolean actorsSet;
  private boolean paramSet;
  private boolean extendedErrorLengthSet;
  private boolean extendedErrorsSet;
  private boolean operationPropertiesLengthSet;
  private boolean operationPropertiesSet;

  /* Booleans for helping asPacket */

  private boolean valid;
  /**
   * True while the buffer bytes match the fields; any setter or parse clears it, asPacket sets it
   * after re-encoding, and copyTo then copies the buffer instead of encoding again.
   */
  private boolean encodedValid;
  /**
   * Set only while asPacket is writing into this same buffer, so a nested call that reaches
   * asPacket again skips the re-encode.
   */
  private boolean encoding;
  /**
   * Cached result of sizeInBytes; -1 means not yet computed. Setters that replace a nested
   * part or change a section flag reset it.
   */
  private int cachedSize;

  public AsadMessage() {
    protocolVersionSet = false;
    flagEncryptedSet = false;
    flagCompressedSet = false;
    flagResponseExpectedSet = false;
    flagReliableDeliverySet = false;
    flagPrerequisiteMustSucceedSet = false;
    flagExtendedErrorInfoSet = false;
    flagOperationPropertiesSet = false;
    transactionIdSet = false;
    prerequisiteTransactionIdSet = false;
    errorCodeSet = false;
    localeSet = false;
    // The command and the three list parts start as newly built objects with their Set markers
    // true, so sizeInBytes and copyTo can call into them on a fresh message; param alone starts
    // null.
    commandSet = true;
    this.command = new AsadCommand();
    actorsLengthSet = false;
    paramLengthSet = false;
    actorsSet = true;
    this.actors = new AsadListPacket(AsadActor.class);
    paramSet = false;
    extendedErrorLengthSet = false;
    extendedErrorsSet = true;
    this.extendedErrors = new AsadListPacket(AsadAttribute.class);
    operationPropertiesLengthSet = false;
    operationPropertiesSet = true;
    this.operationProperties = new AsadListPacket(AsadObject.class);
    valid = false;
    encodedValid = false;
    encoding = false;
    cachedSize = -1;
  }

  private void setValid(boolean valid) {
    this.valid = valid;
  }

  /**
   * Reports the outcome of the last parse; a message built with the no-argument constructor and
   * filled through setters stays false, since no setter touches valid.
   */
  public final boolean isValid() {
    return valid;
  }

  /* Accessors for (sub)packet type AsadMessage */

  /* Low level accessor for field 'protocol_version' */

  public final int getProtocolVersion() {
    return protocolVersion;
  }

  /**
   * Fixed-width setters like this clear encodedValid but keep cachedSize, because replacing a
   * 32-bit word never changes the encoded length.
   */
  public final void setProtocolVersion(int v) {
    protocolVersionSet = true;
    this.protocolVersion = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'flag_encrypted' */

  public final byte getFlagEncrypted() {
    return flagEncrypted;
  }

  public final void setFlagEncrypted(byte v) {
    flagEncryptedSet = true;
    this.flagEncrypted = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'flag_compressed' */

  public final byte getFlagCompressed() {
    return flagCompressed;
  }

  public final void setFlagCompressed(byte v) {
    flagCompressedSet = true;
    this.flagCompressed = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'flag_response_expected' */

  public final byte getFlagResponseExpected() {
    return flagResponseExpected;
  }

  public final void setFlagResponseExpected(byte v) {
    flagResponseExpectedSet = true;
    this.flagResponseExpected = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'flag_reliable_delivery' */

  public final byte getFlagReliableDelivery() {
    return flagReliableDelivery;
  }

  public final void setFlagReliableDelivery(byte v) {
    flagReliableDeliverySet = true;
    this.flagReliableDelivery = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'flag_prerequisite_must_succeed' */

  public final byte getFlagPrerequisiteMustSucceed() {
    return flagPrerequisiteMustSucceed;
  }

  public final void setFlagPrerequisiteMustSucceed(byte v) {
    flagPrerequisiteMustSucceedSet = true;
    this.flagPrerequisiteMustSucceed = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'flag_extended_error_info' */

  public final byte getFlagExtendedErrorInfo() {
    return flagExtendedErrorInfo;
  }

  /**
   * Also clears cachedSize: switching between zero and non-zero adds or removes the 4-byte length
   * word and the extended error list.
   */
  public final void setFlagExtendedErrorInfo(byte v) {
    flagExtendedErrorInfoSet = true;
    this.flagExtendedErrorInfo = v;
    encodedValid = false;
    cachedSize = -1;
  }

  /* Low level accessor for field 'flag_operation_properties' */

  public final byte getFlagOperationProperties() {
    return flagOperationProperties;
  }

  /**
   * Clears cachedSize for the same reason as the extended error flag, since this flag gates the
   * last section.
   */
  public final void setFlagOperationProperties(byte v) {
    flagOperationPropertiesSet = true;
    this.flagOperationProperties = v;
    encodedValid = false;
    cachedSize = -1;
  }

  /* Low level accessor for field 'transactionid' */

  public final int getTransactionId() {
    return transactionId;
  }

  public final void setTransactionId(int v) {
    transactionIdSet = true;
    this.transactionId = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'prerequisite_transaction_id' */

  public final int getPrerequisiteTransactionId() {
    return prerequisiteTransactionId;
  }

  public final void setPrerequisiteTransactionId(int v) {
    prerequisiteTransactionIdSet = true;
    this.prerequisiteTransactionId = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'errorcode' */

  public final int getErrorCode() {
    return errorCode;
  }

  public final void setErrorCode(int v) {
    errorCodeSet = true;
    this.errorCode = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'locale' */

  public final int getLocale() {
    return locale;
  }

  public final void setLocale(int v) {
    localeSet = true;
    this.locale = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'command' */

  public final AsadCommand getCommand() {
    return command;
  }

  /**
   * Replacing a nested part can change its size, so cachedSize is reset; edits made in place on
   * the object returned by getCommand reset neither cachedSize nor encodedValid.
   */
  public final void setCommand(AsadCommand v) {
    commandSet = true;
    this.command = v;
    encodedValid = false;
    cachedSize = -1;
  }

  /* Low level accessor for field 'actors_length' */

  public final int getActorsLength() {
    return actorsLength;
  }

  /**
   * Only records the value; nothing here or in copyTo compares it with the actors list.
   */
  public final void setActorsLength(int v) {
    actorsLengthSet = true;
    this.actorsLength = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'param_length' */

  public final int getParamLength() {
    return paramLength;
  }

  public final void setParamLength(int v) {
    paramLengthSet = true;
    this.paramLength = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'actors' */

  public final AsadListPacket getActors() {
    return actors;
  }

  public final void setActors(AsadListPacket v) {
    actorsSet = true;
    this.actors = v;
    encodedValid = false;
    cachedSize = -1;
  }

  /* Low level accessor for field 'param' */

  public final TvPacket getParam() {
    return param;
  }

  /**
   * The parameter is emitted verbatim by its own copyTo, and its sizeInBytes goes straight into
   * this message's size.
   */
  public final void setParam(TvPacket v) {
    paramSet = true;
    this.param = v;
    encodedValid = false;
    cachedSize = -1;
  }

  /* Low level accessor for field 'extended_error_length' */

  public final int getExtendedErrorLength() {
    return extendedErrorLength;
  }

  public final void setExtendedErrorLength(int v) {
    extendedErrorLengthSet = true;
    this.extendedErrorLength = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'extended_errors' */

  public final AsadListPacket getExtendedErrors() {
    return extendedErrors;
  }

  public final void setExtendedErrors(AsadListPacket v) {
    extendedErrorsSet = true;
    this.extendedErrors = v;
    encodedValid = false;
    cachedSize = -1;
  }

  /* Low level accessor for field 'operation_properties_length' */

  public final int getOperationPropertiesLength() {
    return operationPropertiesLength;
  }

  public final void setOperationPropertiesLength(int v) {
    operationPropertiesLengthSet = true;
    this.operationPropertiesLength = v;
    encodedValid = false;
  }

  /* Low level accessor for field 'operation_properties' */

  public final AsadListPacket getOperationProperties() {
    return operationProperties;
  }

  public final void setOperationProperties(AsadListPacket v) {
    operationPropertiesSet = true;
    this.operationProperties = v;
    encodedValid = false;
    cachedSize = -1;
  }

  /* Top level constructor (implicit parse) for type AsadMessage */

  public AsadMessage(TvPacket p) {
    // Runs the no-argument constructor first so every part has a default, then parses; the result
    // is kept for isValid.
    this();
    setValid(parse(p));
  }

  /* Explicit parse for type AsadMessage */

  public final boolean parse(TvPacket p) {
    // Clears validity, both caches and every Set marker before reading, so a failed parse leaves
    // marked only the fields read before the failure.
    setValid(false);
    encodedValid = false;
    cachedSize = -1;
    protocolVersionSet = false;
    flagEncryptedSet = false;
    flagCompressedSet = false;
    flagResponseExpectedSet = false;
    flagReliableDeliverySet = false;
    flagPrerequisiteMustSucceedSet = false;
    flagExtendedErrorInfoSet = false;
    flagOperationPropertiesSet = false;
    transactionIdSet = false;
    prerequisiteTransactionIdSet = false;
    errorCodeSet = false;
    localeSet = false;
    commandSet = false;
    actorsLengthSet = false;
    paramLengthSet = false;
    actorsSet = false;
    paramSet = false;
    extendedErrorLengthSet = false;
    extendedErrorsSet = false;
    operationPropertiesLengthSet = false;
    operationPropertiesSet = false;
    // 32 bytes covers the whole fixed header up to and including locale, so the reads below stay
    // in range; the later parts carry their own checks.
    if (p.remaining() < 32) return false;
    /* Leading magic number */
    if (1145131841 != (p.readIntLe()))
      return false;

    /* Skip the encoded size */
    p.advance(4);
    // The skipped size word is never compared with the bytes present; copyTo regenerates it from
    // sizeInBytes.
    protocolVersion = p.readIntLe();
    protocolVersionSet = true;
    // Seven one-bit flags share one byte in this order; the advanceBits(1) and advance(3) below
    // pass the eighth bit and three padding bytes, so transactionId starts at offset 16 (4
    // constant + 4 size + 4 version + 4 flag bytes).
    flagEncrypted = p.readBitsLe8(1);
    flagEncryptedSet = true;
    flagCompressed = p.readBitsLe8(1);
    flagCompressedSet = true;
    flagResponseExpected = p.readBitsLe8(1);
    flagResponseExpectedSet = true;
    flagReliableDelivery = p.readBitsLe8(1);
    flagReliableDeliverySet = true;
    flagPrerequisiteMustSucceed = p.readBitsLe8(1);
    flagPrerequisiteMustSucceedSet = true;
    flagExtendedErrorInfo = p.readBitsLe8(1);
    flagExtendedErrorInfoSet = true;
    flagOperationProperties = p.readBitsLe8(1);
    flagOperationPropertiesSet = true;
    p.advanceBits(1);
    p.advance(3);
    transactionId = p.readIntLe();
    transactionIdSet = true;
    prerequisiteTransactionId = p.readIntLe();
    prerequisiteTransactionIdSet = true;
    errorCode = p.readIntLe();
    errorCodeSet = true;
    locale = p.readIntLe();
    localeSet = true;
    // The command decodes itself from the current position of p and advances it; an invalid
    // command ends the parse with valid still false.
    command = new AsadCommand(p);
    commandSet = true;
    if (!command.isValid()) return false;;
    // The two 32-bit length words must both be present before either variable-length part is read.
    if (p.remaining() < 8) return false;
    actorsLength = p.readIntLe();
    actorsLengthSet = true;
    paramLength = p.readIntLe();
    paramLengthSet = true;
    // The actorsLength just read bounds the actor list taken from p; an invalid list ends the
    // parse.
    actors = new AsadListPacket(new AsadActor(), p, getActorsLength());
    actorsSet = true;
    if (!actors.isValid()) return false;;
    // The parameter is taken as an opaque sub-packet of paramLength from p.
    param = new TvPacket(p, getParamLength());
    paramSet = true;
    if (!param.isValid()) return false;;
    // When the flag is zero the section is absent: its length word is not read, both its Set
    // markers stay false, and extendedErrors keeps the object it held before.
    if (!(0 == getFlagExtendedErrorInfo())) {
      if (p.remaining() < 4) return false;
      extendedErrorLength = p.readIntLe();
      extendedErrorLengthSet = true;
      extendedErrors = new AsadListPacket(new AsadAttribute(), p, getExtendedErrorLength());
      extendedErrorsSet = true;
      if (!extendedErrors.isValid()) return false;;
    }
    // Same pattern as the extended error section; when this flag is zero, nothing more is read and
    // the parse succeeds.
    if (!(0 == getFlagOperationProperties())) {
      if (p.remaining() < 4) return false;
      operationPropertiesLength = p.readIntLe();
      operationPropertiesLengthSet = true;
      operationProperties = new AsadListPacket(new AsadObject(), p, getOperationPropertiesLength());
      operationPropertiesSet = true;
      if (!operationProperties.isValid()) return false;;
    }
    // Reached only when every part parsed and passed its validity check.
    valid = true;
    return isValid();
  }

  public final TvPacket duplicate() {
    // getData re-encodes first when needed, so the copy reflects the current field values rather
    // than stale bytes.
    return new TvPacket(getData());
  }

  public final byte[] getData() {
    // Brings the inherited buffer up to date before handing out its bytes.
    asPacket();
    return super.getData();
  }

  public final synchronized TvPacket asPacket() {
    // Resizes the buffer to sizeInBytes and writes the fields into this object; encodedValid is
    // set only after copyTo finishes, so copyTo runs the field encoding rather than copying the
    // old buffer.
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
    // The cache is reset by parse and by setters that replace a nested part or change a section
    // flag.
    if (cachedSize >= 0) return cachedSize;
    int bitcntOffset = 0;
    int fieldLen;
    int syntheticBitOffset;
    int len = 0;
    // 32 bytes of fixed header: constant, size, version and 4 flag and padding bytes make 16, plus
    // transactionId, prerequisiteTransactionId, errorCode and locale at 4 each.
    len += 32;

    len += getCommand().sizeInBytes();
    // The actorsLength and paramLength words.
    len += 8;

    len += (getActors()).sizeInBytes();
    len += (getParam()).sizeInBytes();
    // Example: a 10-byte command, a 20-byte actor list, a 6-byte param, and extended errors of 16
    // bytes with operation properties off give 32 + 10 + 8 + 20 + 6 + 4 + 16 = 96.
    if (0 != (getFlagExtendedErrorInfo())) {
      len += 4;
      len += (getExtendedErrors()).sizeInBytes();
    }
    if (0 != (getFlagOperationProperties())) {
      len += 4;
      len += (getOperationProperties()).sizeInBytes();
    }
    // No bit field is left outside whole bytes here: bitcntOffset starts at 0 and gains 0, so
    // fieldLen and the remainder are 0 and no rounding byte is added.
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
    // Once encoded, the bytes already held are handed over through TvPacket's copyTo; otherwise
    // the fields are written in the same order parse reads them.
    if (encodedValid) {
      super.copyTo(p);
      return ;
    }
    p.writeIntLe(1145131841);
    // The size word comes from sizeInBytes rather than from the value skipped during parse.
    p.writeIntLe(sizeInBytes());
    p.writeIntLe(getProtocolVersion());
    p.writeBitsLe8(getFlagEncrypted(), 1);
    p.writeBitsLe8(getFlagCompressed(), 1);
    p.writeBitsLe8(getFlagResponseExpected(), 1);
    p.writeBitsLe8(getFlagReliableDelivery(), 1);
    p.writeBitsLe8(getFlagPrerequisiteMustSucceed(), 1);
    p.writeBitsLe8(getFlagExtendedErrorInfo(), 1);
    p.writeBitsLe8(getFlagOperationProperties(), 1);
    // One padding bit completes the flag byte, then three bytes are passed over, matching the
    // skips in parse.
    p.advanceBits(1);
    p.advance(3);
    p.writeIntLe(getTransactionId());
    p.writeIntLe(getPrerequisiteTransactionId());
    p.writeIntLe(getErrorCode());
    p.writeIntLe(getLocale());
    getCommand().copyTo(p);
    // Both length words are written as stored; they are not derived from the actors list or from
    // param.
    p.writeIntLe(getActorsLength());
    p.writeIntLe(getParamLength());
    getActors().copyTo(p);
    getParam().copyTo(p);
    // The sections use the same non-zero flag tests as sizeInBytes and parse, so the bytes written
    // match the size counted.
    if (0 != (getFlagExtendedErrorInfo())) {
      p.writeIntLe(getExtendedErrorLength());
      getExtendedErrors().copyTo(p);
    }
    if (0 != (getFlagOperationProperties())) {
      p.writeIntLe(getOperationPropertiesLength());
      getOperationProperties().copyTo(p);
    }
  }

  /* Fields enquiry for type AsadMessage */

  private final boolean isFieldRequested(String[] requested, String field, boolean negative) {
    // With requested null the answer is the opposite of negative; otherwise it is true when field
    // equals an entry, and when none matches it is again the opposite of negative. Every call in
    // this class passes negative as false.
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
    // Type label for this packet kind, fixed for every instance.
    return "AsadMessage";
  }

  /* Raw dump function for type AsadMessage */

  public final void writeFields(PacketWriter pw) {
    // Passes a null name list, so every field whose Set marker is true passes the isFieldRequested
    // test and is written.
    writeWithNames(pw, null);
  }

  /* Restrictive dump function for type AsadMessage */

  public final void writeWithNames(PacketWriter pw, String[] names) {
    // Fields go out in wire order, each only when its Set marker is true; unlike writeTo this
    // neither stops at an unset field nor checks the section flags, so the extended error list of
    // a fresh message is shown even with its flag zero.
    if (protocolVersionSet) if (true == isFieldRequested(names, "protocol_version", false))
      pw.field(32, "Uint32", "protocol_version", Integer.toString(protocolVersion));
    if (flagEncryptedSet) if (true == isFieldRequested(names, "flag_encrypted", false))
      pw.field(1, "Uint1", "flag_encrypted", Integer.toString(flagEncrypted));
    if (flagCompressedSet) if (true == isFieldRequested(names, "flag_compressed", false))
      pw.field(1, "Uint1", "flag_compressed", Integer.toString(flagCompressed));
    if (flagResponseExpectedSet) if (true == isFieldRequested(names, "flag_response_expected", false))
      pw.field(1, "Uint1", "flag_response_expected", Integer.toString(flagResponseExpected));
    if (flagReliableDeliverySet) if (true == isFieldRequested(names, "flag_reliable_delivery", false))
      pw.field(1, "Uint1", "flag_reliable_delivery", Integer.toString(flagReliableDelivery));
    if (flagPrerequisiteMustSucceedSet) if (true == isFieldRequested(names, "flag_prerequisite_must_succeed", false))
      pw.field(1, "Uint1", "flag_prerequisite_must_succeed", Integer.toString(flagPrerequisiteMustSucceed));
    if (flagExtendedErrorInfoSet) if (true == isFieldRequested(names, "flag_extended_error_info", false))
      pw.field(1, "Uint1", "flag_extended_error_info", Integer.toString(flagExtendedErrorInfo));
    if (flagOperationPropertiesSet) if (true == isFieldRequested(names, "flag_operation_properties", false))
      pw.field(1, "Uint1", "flag_operation_properties", Integer.toString(flagOperationProperties));
    if (transactionIdSet) if (true == isFieldRequested(names, "transactionid", false))
      pw.field(32, "Uint32", "transactionid", Integer.toString(transactionId));
    if (prerequisiteTransactionIdSet) if (true == isFieldRequested(names, "prerequisite_transaction_id", false))
      pw.field(32, "Uint32", "prerequisite_transaction_id", Integer.toString(prerequisiteTransactionId));
    // The error code is shown through AsadValues.stringOfError rather than as a number.
    if (errorCodeSet) if (true == isFieldRequested(names, "errorcode", false))
      pw.field(32, "Uint32", "errorcode", AsadValues.stringOfError(errorCode));
    if (localeSet) if (true == isFieldRequested(names, "locale", false))
      pw.field(32, "Uint32", "locale", Integer.toString(locale));
    if (commandSet) if (true == isFieldRequested(names, "command", false))
      pw.userfield("AsadCommand", "command", command);
    if (actorsLengthSet) if (true == isFieldRequested(names, "actors_length", false))
      pw.field(32, "Uint32", "actors_length", Integer.toString(actorsLength));
    if (paramLengthSet) if (true == isFieldRequested(names, "param_length", false))
      pw.field(32, "Uint32", "param_length", Integer.toString(paramLength));
    if (actorsSet) if (true == isFieldRequested(names, "actors", false))
      pw.userfield("AsadList<AsadActor>", "actors", actors);
    if (paramSet) if (true == isFieldRequested(names, "param", false))
      pw.userfield("TvPacket", "param", param);
    if (extendedErrorLengthSet) if (true == isFieldRequested(names, "extended_error_length", false))
      pw.field(32, "Uint32", "extended_error_length", Integer.toString(extendedErrorLength));
    if (extendedErrorsSet) if (true == isFieldRequested(names, "extended_errors", false))
      pw.userfield("AsadList<AsadAttribute>", "extended_errors", extendedErrors);
    if (operationPropertiesLengthSet) if (true == isFieldRequested(names, "operation_properties_length", false))
      pw.field(32, "Uint32", "operation_properties_length", Integer.toString(operationPropertiesLength));
    if (operationPropertiesSet) if (true == isFieldRequested(names, "operation_properties", false))
      pw.userfield("AsadList<AsadObject>", "operation_properties", operationProperties);
  }

  /* Actual serialisation function for type AsadMessage */

  public void writeTo(PacketWriter pw) {
    // The constant is dumped as a field and the 32-bit size word is skipped without a value,
    // mirroring parse.
    pw.field(32, "CONST", "CONST", Long.toString(1145131841L));
    pw.skip(32);
    // The nested checks follow wire order: the first field whose Set marker is false gets a
    // zero-width <NOT SET> entry from the matching else branch, and the dump ends without any
    // later field.
    if (protocolVersionSet) {
      pw.field(32, "Uint32", "protocol_version", Integer.toString(protocolVersion));

      if (flagEncryptedSet) {
        pw.field(1, "Uint1", "flag_encrypted", Integer.toString(flagEncrypted));

        if (flagCompressedSet) {
          pw.field(1, "Uint1", "flag_compressed", Integer.toString(flagCompressed));

          if (flagResponseExpectedSet) {
            pw.field(1, "Uint1", "flag_response_expected", Integer.toString(flagResponseExpected));

            if (flagReliableDeliverySet) {
              pw.field(1, "Uint1", "flag_reliable_delivery", Integer.toString(flagReliableDelivery));

              if (flagPrerequisiteMustSucceedSet) {
                pw.field(1, "Uint1", "flag_prerequisite_must_succeed", Integer.toString(flagPrerequisiteMustSucceed));

                if (flagExtendedErrorInfoSet) {
                  pw.field(1, "Uint1", "flag_extended_error_info", Integer.toString(flagExtendedErrorInfo));

                  if (flagOperationPropertiesSet) {
                    pw.field(1, "Uint1", "flag_operation_properties", Integer.toString(flagOperationProperties));

                    // 25 bits: the padding bit after the seven flags plus the three padding bytes
                    // (1 + 24).
                    pw.skip(25);
                    if (transactionIdSet) {
                      pw.field(32, "Uint32", "transactionid", Integer.toString(transactionId));

                      if (prerequisiteTransactionIdSet) {
                        pw.field(32, "Uint32", "prerequisite_transaction_id", Integer.toString(prerequisiteTransactionId));

                        if (errorCodeSet) {
                          pw.field(32, "Uint32", "errorcode", AsadValues.stringOfError(errorCode));

                          if (localeSet) {
                            pw.field(32, "Uint32", "locale", Integer.toString(locale));

                            if (commandSet) {
                              pw.userfield("AsadCommand", "command", command);

                              if (actorsLengthSet) {
                                pw.field(32, "Uint32", "actors_length", Integer.toString(actorsLength));

                                if (paramLengthSet) {
                                  pw.field(32, "Uint32", "param_length", Integer.toString(paramLength));

                                  if (actorsSet) {
                                    pw.userfield("AsadList<AsadActor>", "actors", actors);

                                    if (paramSet) {
                                      pw.userfield("TvPacket", "param", param);

                                      // The optional sections are dumped only when their flag is
                                      // non-zero; a missing length or list inside a section is
                                      // reported and ends the dump.
                                      if (0 != (getFlagExtendedErrorInfo())) {
                                        if (!(extendedErrorLengthSet)) {
                                          pw.field(0, "Uint32", "extended_error_length", "<NOT SET>");
                                          return ;
                                        }
                                        pw.field(32, "Uint32", "extended_error_length", Integer.toString(extendedErrorLength));

                                        if (!(extendedErrorsSet)) {
                                          pw.field(0, "AsadList<AsadAttribute>", "extended_errors", "<NOT SET>");
                                          return ;
                                        }
                                        pw.userfield("AsadList<AsadAttribute>", "extended_errors", extendedErrors);

                                      }
                                      if (0 != (getFlagOperationProperties())) {
                                        if (!(operationPropertiesLengthSet)) {
                                          pw.field(0, "Uint32", "operation_properties_length", "<NOT SET>");
                                          return ;
                                        }
                                        pw.field(32, "Uint32", "operation_properties_length", Integer.toString(operationPropertiesLength));

                                        if (!(operationPropertiesSet)) {
                                          pw.field(0, "AsadList<AsadObject>", "operation_properties", "<NOT SET>");
                                          return ;
                                        }
                                        pw.userfield("AsadList<AsadObject>", "operation_properties", operationProperties);

                                      }
                                    }
                                    else {
                                      // Reached when param was never supplied, as on a message
                                      // built with the no-argument constructor and not given
                                      // setParam.
                                      pw.field(0, "TvPacket", "param", "<NOT SET>");
                                      return ;
                                    }
                                  }
                                  else {
                                    pw.field(0, "AsadList<AsadActor>", "actors", "<NOT SET>");
                                    return ;
                                  }
                                }
                                else {
                                  pw.field(0, "Uint32", "param_length", "<NOT SET>");
                                  return ;
                                }
                              }
                              else {
                                pw.field(0, "Uint32", "actors_length", "<NOT SET>");
                                return ;
                              }
                            }
                            else {
                              pw.field(0, "AsadCommand", "command", "<NOT SET>");
                              return ;
                            }
                          }
                          else {
                            pw.field(0, "Uint32", "locale", "<NOT SET>");
                            return ;
                          }
                        }
                        else {
                          pw.field(0, "Uint32", "errorcode", "<NOT SET>");
                          return ;
                        }
                      }
                      else {
                        pw.field(0, "Uint32", "prerequisite_transaction_id", "<NOT SET>");
                        return ;
                      }
                    }
                    else {
                      pw.field(0, "Uint32", "transactionid", "<NOT SET>");
                      return ;
                    }
                  }
                  else {
                    pw.field(0, "Uint1", "flag_operation_properties", "<NOT SET>");
                    return ;
                  }
                }
                else {
                  pw.field(0, "Uint1", "flag_extended_error_info", "<NOT SET>");
                  return ;
                }
              }
              else {
                pw.field(0, "Uint1", "flag_prerequisite_must_succeed", "<NOT SET>");
                return ;
              }
            }
            else {
              pw.field(0, "Uint1", "flag_reliable_delivery", "<NOT SET>");
              return ;
            }
          }
          else {
            pw.field(0, "Uint1", "flag_response_expected", "<NOT SET>");
            return ;
          }
        }
        else {
          pw.field(0, "Uint1", "flag_compressed", "<NOT SET>");
          return ;
        }
      }
      else {
        pw.field(0, "Uint1", "flag_encrypted", "<NOT SET>");
        return ;
      }
    }
    else {
      // Reached when protocolVersion was never assigned; nothing after the skipped size word is
      // dumped.
      pw.field(0, "Uint32", "protocol_version", "<NOT SET>");
      return ;
    }
  }

}
