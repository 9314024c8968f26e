/*
 * Alternate table with the same four keys, chosen by LocalizedMessages when the lowercased locale
 * tag starts with "de"; MessageFormat fills the {0} slots.
 */
package com.lorranix.tta.client.tcc.lwplugin.qG;

import java.util.ListResourceBundle;

/**
 * Program messages, US-ASCII, as a static resource
 */
public class n extends ListResourceBundle {
  static final Object[][] CONTENTS = { 
    { "E1_TitleError","Fehler - {0}" }, 
    { "I0_LabelCancel","Abbrechen" }, 
    { "I0_LabelOK","OK" }, 
    { "I1_TitleQuestion","Frage - {0}" }
  };

  @Override
  public Object[][] getContents() {
    return CONTENTS;
  }
}
