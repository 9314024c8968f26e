/*
 * Same four keys, chosen by LocalizedMessages for "zh" tags of five or more characters whose
 * fourth and fifth characters aren't "cn", such as "zh-TW".
 */
package com.lorranix.tta.client.tcc.lwplugin.qG;

import java.util.ListResourceBundle;

/**
 * Program messages, US-ASCII, as a static resource
 */
public class s extends ListResourceBundle {
  static final Object[][] CONTENTS = { 
    { "E1_TitleError","\u932F\u8AA4 - {0}" }, 
    { "I0_LabelCancel","\u53D6\u6D88" }, 
    { "I0_LabelOK","\u78BA\u5B9A" }, 
    { "I1_TitleQuestion","\u554F\u984C - {0}" } 
  };

  @Override
  public Object[][] getContents() {
    return CONTENTS;
  }
}
