/*
 * The same length-prefixed string as StringValue, differing only in the type name it reports for
 * packet dumps.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.TvPacket;

public class NameValue extends StringValue {
   public String getTypeName() {  return "AsadName";  }
   
   public NameValue() {  super(); }
   public NameValue(TvPacket packet) {  super(packet); }
   public NameValue(String value) {  super(value); }
   public NameValue(BinaryValue value) { super(value); }
}
