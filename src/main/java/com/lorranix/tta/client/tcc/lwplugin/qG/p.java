/*
 * Same four keys, chosen by LocalizedMessages for tags starting with "ja"; the values are written
 * as Unicode escapes so the source stays ASCII.
 */
package com.lorranix.tta.client.tcc.lwplugin.qG;

import java.util.ListResourceBundle;

/**
 * Program messages, US-ASCII, as a static resource
 */
public class p extends ListResourceBundle {
  static final Object[][] CONTENTS = { 
    { "E1_TitleError","\u30A8\u30E9\u30FC - {0}" }, 
    { "I0_LabelCancel","\u53D6\u6D88\u3057" }, 
    { "I0_LabelOK","\u4E86\u89E3" }, 
    { "I1_TitleQuestion","\u8CEA\u554F - {0}" } 
  };

  @Override
  public Object[][] getContents() {
    return CONTENTS;
  }
}
