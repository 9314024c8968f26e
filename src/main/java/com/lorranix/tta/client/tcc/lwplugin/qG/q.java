/*
 * Same four keys, chosen by LocalizedMessages for tags starting with "ko"; the values use Unicode
 * escapes, and the {0} slots remain for MessageFormat.
 */
package com.lorranix.tta.client.tcc.lwplugin.qG;

import java.util.ListResourceBundle;

/**
 * Program messages, US-ASCII, as a static resource
 */
public class q extends ListResourceBundle {
  static final Object[][] CONTENTS = { 
    { "E1_TitleError","\uC624\uB958 - {0}" }, 
    { "I0_LabelCancel","\uCDE8\uC18C" }, 
    { "I0_LabelOK","\uD655\uC778" }, 
    { "I1_TitleQuestion","\uC9C8\uBB38 - {0}" }
  };

  @Override
  public Object[][] getContents() {
    return CONTENTS;
  }
}
