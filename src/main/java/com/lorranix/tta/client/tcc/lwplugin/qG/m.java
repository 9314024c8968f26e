/*
 * Default message table that LocalizedMessages names as its fallback bundle; it has four keys, and
 * two of them carry a {0} slot that MessageFormat fills.
 */
package com.lorranix.tta.client.tcc.lwplugin.qG;

import java.util.ListResourceBundle;

/**
 * Program messages, US-ASCII, as a static resource
 */
public class m extends ListResourceBundle {
  static final Object[][] CONTENTS = { 
    { "E1_TitleError","Error - {0}" }, 
    { "I0_LabelCancel","Cancel" }, 
    { "I0_LabelOK","OK" }, 
    { "I1_TitleQuestion","Question - {0}" }
  };

  @Override
  public Object[][] getContents() {
    return CONTENTS;
  }
}
