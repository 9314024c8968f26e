/*
 * Holds a login-parameter response message that is read from, and written back to, a TvPacket as a
 * fixed sequence of four-byte integers and nested structures. parse reads each field in order and
 * stops at the first one that is short or invalid. asPacket rebuilds the inherited buffer only
 * when needed, through sizeInBytes, resize and then copyTo(this). Every field has a companion Set
 * flag used by the two PacketWriter dumps. The flags sizeValid, preparing and cachedSize are
 * shared by the setters, the serializer and the size calculation.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.tta.common.asad.AsadValues;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

public class AsadLoginParamResponse extends TvPacket implements NamedPacketSerializable, Parsable, Transferable2 {
    /**
     * True only after parse has read every field successfully; the no-argument constructor and any
     * failed parse leave it false.
     */
    private boolean valid;
    /**
     * parse passes this count to the AsadListPacket constructor when reading names, and copyTo
     * writes it unchanged, so it is never recomputed from names and callers must keep the two
     * matching.
     */
    private int namesLength;
    private boolean namesLengthSet;
    private AsadListPacket names;
    private boolean namesSet;
    private int extraCredentials;
    private boolean extraCredentialsSet;
    private BinaryValue extraCredentialsInfo;
    private boolean extraCredentialsInfoSet;
    private int disambiguationLength;
    private boolean disambiguationLengthSet;
    private AsadListPacket disambiguation;
    private boolean disambiguationSet;
    private AsadActor actor;
    private boolean actorSet;
    /**
     * Zero means the features block is absent: parse skips it, sizeInBytes leaves it out and
     * copyTo does not write it.
     */
    private int hasFeatures;
    private boolean hasFeaturesSet;
    private FeatureList features;
    private boolean featuresSet;
    /**
     * Says whether the inherited buffer already holds the current encoding; every setter clears it
     * so the next asPacket rebuilds the buffer.
     */
    private boolean sizeValid;
    /**
     * Set only while asPacket is rebuilding, so a nested asPacket call during copyTo(this) does
     * not start a second rebuild.
     */
    private boolean preparing;
    /**
     * Minus one means the size is unknown; any other value is returned as-is by sizeInBytes.
     */
    private int cachedSize;

    private void setValid(boolean b) {
        valid = b;
    }

    public final boolean isValid() {
        return valid;
    }

    public final int getNamesLength() {
        return namesLength;
    }

    /**
     * The length always takes four bytes, so cachedSize stays valid and only the buffer is marked
     * stale.
     */
    public final void setNamesLength(int v) {
        namesLengthSet = true;
        namesLength = v;
        sizeValid = false;
    }

    public final AsadListPacket getNames() {
        return names;
    }

    /**
     * Replacing a variable-size nested value changes the total length, so the cached size is
     * dropped as well.
     */
    public final void setNames(AsadListPacket v) {
        namesSet = true;
        names = v;
        sizeValid = false;
        cachedSize = -1;
    }

    public final int getExtraCredentials() {
        return extraCredentials;
    }

    public final void setExtraCredentials(int v) {
        extraCredentialsSet = true;
        extraCredentials = v;
        sizeValid = false;
    }

    public final BinaryValue getExtraCredentialsInfo() {
        return extraCredentialsInfo;
    }

    public final void setExtraCredentialsInfo(BinaryValue v) {
        extraCredentialsInfoSet = true;
        extraCredentialsInfo = v;
        sizeValid = false;
        cachedSize = -1;
    }

    public final int getDisambiguationLength() {
        return disambiguationLength;
    }

    public final void setDisambiguationLength(int v) {
        disambiguationLengthSet = true;
        disambiguationLength = v;
        sizeValid = false;
    }

    public final AsadListPacket getDisambiguation() {
        return disambiguation;
    }

    public final void setDisambiguation(AsadListPacket v) {
        disambiguationSet = true;
        disambiguation = v;
        sizeValid = false;
        cachedSize = -1;
    }

    public final AsadActor getActor() {
        return actor;
    }

    public final void setActor(AsadActor v) {
        actorSet = true;
        actor = v;
        sizeValid = false;
        cachedSize = -1;
    }

    public final int getHasFeatures() {
        return hasFeatures;
    }

    /**
     * Unlike the other integer setters this resets cachedSize, because switching between zero and
     * non-zero adds or removes the whole features block.
     */
    public final void setHasFeatures(int v) {
        hasFeaturesSet = true;
        hasFeatures = v;
        sizeValid = false;
        cachedSize = -1;
    }

    public final FeatureList getFeatures() {
        return features;
    }

    public final void setFeatures(FeatureList v) {
        featuresSet = true;
        features = v;
        sizeValid = false;
        cachedSize = -1;
    }

    /**
     * Create an AsadLoginParamResponse parsed from the given packet
     */
    public AsadLoginParamResponse(TvPacket packet) {
        // The defaults are built first, so any field that parse does not reach keeps its default
        // value.
        this();
        setValid(parse(packet));
    }

    /**
     * Parse the fields from the given packet; returns whether all were read
     */
    public final boolean parse(TvPacket packet) {
        // All Set flags are cleared so that after a failure they show how far reading got. For
        // example, if fewer than four bytes remain before extra_credentials, only namesLengthSet
        // and namesSet are true and valid stays false.
        setValid(false);

        // Mark all fields as not valid/not set
        sizeValid = false;
        cachedSize = -1;

        namesLengthSet = false;
        namesSet = false;
        extraCredentialsSet = false;
        extraCredentialsInfoSet = false;
        disambiguationLengthSet = false;
        disambiguationSet = false;
        actorSet = false;
        hasFeaturesSet = false;
        featuresSet = false;

        // Parse fields in turn
        if (packet.remaining() < 4) return false;
        // Each integer needs four remaining bytes; the check before this read returns false
        // instead of reading past the end.
        namesLength = packet.readIntLe();
        namesLengthSet = true;
        // Each nested Set flag is raised before its validity is checked, so a field that fails to
        // parse still counts as set.
        names = new AsadListPacket(new NameValue(), packet, getNamesLength());
        namesSet = true;
        if (!(names.isValid())) return false;
        if (packet.remaining() < 4) return false;
        extraCredentials = packet.readIntLe();
        extraCredentialsSet = true;
        extraCredentialsInfo = new BinaryValue(packet);
        extraCredentialsInfoSet = true;
        if (!(extraCredentialsInfo.isValid())) return false;
        if (packet.remaining() < 4) return false;
        disambiguationLength = packet.readIntLe();
        disambiguationLengthSet = true;
        disambiguation = new AsadListPacket(new AsadAttribute(), packet, getDisambiguationLength());
        disambiguationSet = true;
        if (!(disambiguation.isValid())) return false;
        actor = new AsadActor(packet);
        actorSet = true;
        if (!(actor.isValid())) return false;
        if (packet.remaining() < 4) return false;
        hasFeatures = packet.readIntLe();
        hasFeaturesSet = true;
        // When hasFeatures is zero, features keeps its earlier value and featuresSet stays false,
        // matching the zero-length branch in sizeInBytes and copyTo.
        if (!((getHasFeatures() == 0)) ) {
            features = new FeatureList(packet);
            featuresSet = true;
            if (!(features.isValid())) return false;
        }

        // That's everything parsed
        setValid(true);
        return isValid();
    }

    /**
     * Create an AsadLoginParamResponse with default field values
     */
    public AsadLoginParamResponse() {
        // The integer Set flags start false but the object flags and hasFeaturesSet start true. On
        // a new instance, writeWithNames therefore omits the three length and credential integers,
        // and writeTo prints names_length as not set and goes no further.
        super();

        // Initialise all fields
        valid = false;
        namesLengthSet = false;
        namesLength = 0;
        namesSet = true;
        names = new AsadListPacket(NameValue.class);
        extraCredentialsSet = false;
        extraCredentials = 0;
        extraCredentialsInfoSet = true;
        extraCredentialsInfo = new BinaryValue();
        disambiguationLengthSet = false;
        disambiguationLength = 0;
        disambiguationSet = true;
        disambiguation = new AsadListPacket(AsadAttribute.class);
        actorSet = true;
        actor = new AsadActor();
        hasFeaturesSet = true;
        hasFeatures = 0;
        featuresSet = true;
        features = new FeatureList();

        // No serialized form built yet
        sizeValid = false;
        preparing = false;
        cachedSize = -1;
    }

    /**
     * getData forces an up-to-date encoding first, so the copy carries the current field values.
     */
    public final TvPacket duplicate() {
        return new TvPacket(getData());
    }

    public final byte[] getData() {
        this.asPacket();
        return super.getData();
    }

    public final synchronized TvPacket asPacket() {
        // preparing is raised before copyTo(this), and sizeValid is still false at that point, so
        // copyTo encodes field by field instead of delegating to the buffer it is filling.
        if (!sizeValid && !preparing) {
            preparing = true;
            resize(sizeInBytes());
            copyTo(this);
            preparing = false;
            // From here on, copyTo to any packet copies the built bytes until a setter clears this
            // flag.
            sizeValid = true;
        }
        return super.asPacket();
    }

    public final synchronized int sizeInBytes() {
        // Worked example: with hasFeatures zero the total is 16 bytes for the four integers plus
        // the sizes of names, extraCredentialsInfo, disambiguation and actor.
        if(cachedSize >= 0) {
            return cachedSize;
        }
        int size = 0;
        size += 4;
        size += getNames().sizeInBytes();
        size += 4;
        size += getExtraCredentialsInfo().sizeInBytes();
        size += 4;
        size += getDisambiguation().sizeInBytes();
        size += getActor().sizeInBytes();
        size += 4;
        // This must use the same condition as parse and copyTo, or the resized buffer would not
        // match the bytes written into it.
        if (!(getHasFeatures() == 0)) {
            size += getFeatures().sizeInBytes();
        }
        cachedSize = size;
        return size;
    }

    public final synchronized void copyTo(TvPacket packet) {
        // This shortcut only applies once asPacket has filled the buffer with the current
        // encoding.
        if (sizeValid) {
            super.copyTo(packet);
            return;
        }

        // The write order must match the read order in parse and the sum in sizeInBytes.
        packet.writeIntLe(getNamesLength());
        getNames().copyTo(packet);
        packet.writeIntLe(getExtraCredentials());
        getExtraCredentialsInfo().copyTo(packet);
        packet.writeIntLe(getDisambiguationLength());
        getDisambiguation().copyTo(packet);
        getActor().copyTo(packet);
        packet.writeIntLe(getHasFeatures());
        if (!(getHasFeatures() == 0)) {
            getFeatures().copyTo(packet);
        }
    }

     /**
      * With test false, the method returns true when the list is null or contains the name, so a
      * null list selects every field. With test true, it returns true only on a match. Every
      * caller in this class passes false.
      */
     private final boolean isIncluded(String[] included, String fieldName, boolean test) {
        if (included == null) {
            return test ? false : true;
        }
        for (int i = 0; i < included.length; i++) {
            if (fieldName.equals(included[i])) {
                return true;
            }
        }
        return test ? false : true;
    }

    public final String getTypeName() {
        return "AsadLoginParamResponse";
    }

    public final void writeFields(PacketWriter writer) {
        writeWithNames(writer,null);
    }

    public final void writeWithNames(PacketWriter writer, String[] fieldNames) {
        // Only fields whose Set flag is raised and that pass the name filter are written;
        // extra_credentials is shown through AsadValues.stringOfAuthentication rather than as a
        // number.
        if (namesLengthSet && isIncluded(fieldNames, "names_length", false)) {
            writer.field(32, "Uint32", "names_length", Integer.toString(namesLength));
        }
        
        if (namesSet && isIncluded(fieldNames, "names", false)) {
            writer.userfield("AsadList<AsadName>", "names", names);
        }
        
        if (extraCredentialsSet && isIncluded(fieldNames, "extra_credentials", false)) {
            writer.field(32, "Uint32", "extra_credentials", AsadValues.stringOfAuthentication(extraCredentials));
        }
        
        if (extraCredentialsInfoSet && isIncluded(fieldNames, "extra_credentials_info", false)) {
            writer.userfield("AsadBinary", "extra_credentials_info", extraCredentialsInfo);
        }
        
        if (disambiguationLengthSet && isIncluded(fieldNames, "disambiguation_length", false)) {
            writer.field(32, "Uint32", "disambiguation_length", Integer.toString(disambiguationLength));
        }
        
        if (disambiguationSet && isIncluded(fieldNames, "disambiguation", false)) {
            writer.userfield("AsadList<AsadAttribute>", "disambiguation", disambiguation);
        }
        
        if (actorSet && isIncluded(fieldNames, "actor", false)) {
            writer.userfield("AsadActor", "actor", actor);
        }
        
        if (hasFeaturesSet && isIncluded(fieldNames, "has_features", false)) {
            writer.field(32, "Uint32", "has_features", Integer.toString(hasFeatures));
        }
        
        if (featuresSet && isIncluded(fieldNames, "features", false)) {
            writer.userfield("AsadFeatureList", "features", features);
        }
    }

    /**
     * The nesting follows wire order and stops at the first unset field, printing a zero-width
     * placeholder for it and nothing after it.
     */
    public void writeTo(PacketWriter writer) {
        if (namesLengthSet) {
            writer.field(32, "Uint32", "names_length", Integer.toString(namesLength));
            if (namesSet) {
                writer.userfield("AsadList<AsadName>", "names", names);
                if (extraCredentialsSet) {
                    writer.field(32, "Uint32", "extra_credentials", AsadValues.stringOfAuthentication(extraCredentials));
                    if (extraCredentialsInfoSet) {
                        writer.userfield("AsadBinary", "extra_credentials_info", extraCredentialsInfo);
                        if (disambiguationLengthSet) {
                            writer.field(32, "Uint32", "disambiguation_length", Integer.toString(disambiguationLength));
                            if (disambiguationSet) {
                                writer.userfield("AsadList<AsadAttribute>", "disambiguation", disambiguation);
                                if (actorSet) {
                                    writer.userfield("AsadActor", "actor", actor);
                                    if (hasFeaturesSet) {
                                        writer.field(32, "Uint32", "has_features", Integer.toString(hasFeatures));
                                        // features is considered only when hasFeatures is
                                        // non-zero. If setHasFeatures makes it non-zero after a
                                        // parse that read zero, featuresSet is still false and the
                                        // placeholder is printed.
                                        if (!(getHasFeatures() == 0)) {
                                            if (featuresSet) {
                                                writer.userfield("AsadFeatureList", "features", features);
                                            } else {
                                                writer.field(0, "AsadFeatureList", "features", "<NOT SET>");
                                            }
                                        }
                                    } else {
                                        writer.field(0, "Uint32", "has_features", "<NOT SET>");
                                    }
                                } else {
                                    writer.field(0, "AsadActor", "actor", "<NOT SET>");
                                }
                            } else {
                                writer.field(0, "AsadList<AsadAttribute>", "disambiguation", "<NOT SET>");
                            }
                        } else {
                            writer.field(0, "Uint32", "disambiguation_length", "<NOT SET>");
                        }
                    } else {
                        writer.field(0, "AsadBinary", "extra_credentials_info", "<NOT SET>");
                    }
                } else {
                    writer.field(0, "Uint32", "extra_credentials", "<NOT SET>");
                }
            } else {
                writer.field(0, "AsadList<AsadName>", "names", "<NOT SET>");
            }
        } else {
            writer.field(0, "Uint32", "names_length", "<NOT SET>");
        }
    }

}
