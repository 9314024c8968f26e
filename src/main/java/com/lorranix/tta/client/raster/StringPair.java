/*
 * Holds two strings, storing a null first as empty, and compares pairs by both values.
 */
package com.lorranix.tta.client.raster;

class StringPair
{
   private String first, second;

   public StringPair(String name, String server) {
       if (name == null) {
           this.first = new String("");
       } else {
           this.first = new String(name);
       }
       this.second = new String(server);
   }

   public String getFirst () {
      return first;
   }
   public String getSecond() {
      return second;
   }
   /**
    * Joins with a plus sign, e.g. first "a" and second "b" give "a+b".
    */
   public String toString() {
         return new String(first+"+"+second);
   }
   /**
    * Sums both hashes, so equal pairs always share a hash code.
    */
   public int hashCode() {
      return first.hashCode()+second.hashCode();
   }
   public boolean equals(Object obj) {
      if (first.equals(((StringPair)obj).getFirst()) &&
          second.equals(((StringPair)obj).getSecond())) {
         return true;
      } else {
         return false;
      }
   }
}
