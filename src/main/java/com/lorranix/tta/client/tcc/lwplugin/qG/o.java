/*
 * Same four keys as the default table, chosen by LocalizedMessages when the lowercased locale tag
 * starts with "fr"; the {0} slots are kept.
 */
package com.lorranix.tta.client.tcc.lwplugin.qG;

import java.util.ListResourceBundle;

/**
 * Program messages, US-ASCII, as a static resource
 */
public class o extends ListResourceBundle {
  static final Object[][] CONTENTS = { 
    { "E1_TitleError","Erreur - {0}" }, 
    { "I0_LabelCancel","Annuler" }, 
    { "I0_LabelOK","OK" }, 
    { "I1_TitleQuestion","Question - {0}" }
  };

  @Override
  public Object[][] getContents() {
    return CONTENTS;
  }
}
