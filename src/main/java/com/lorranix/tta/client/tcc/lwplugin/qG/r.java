package com.lorranix.tta.client.tcc.lwplugin.qG;

import java.util.ListResourceBundle;

/**
 * Program messages, US-ASCII, as a static resource
 */
public class r extends ListResourceBundle {
  static final Object[][] CONTENTS = { 
    { "E1_TitleError","\u9519\u8BEF - {0}" }, 
    { "I0_LabelCancel","\u53D6\u6D88" }, 
    { "I0_LabelOK","\u786E\u5B9A" }, 
    { "I1_TitleQuestion","\u95EE\u9898 - {0}" }
  };

  @Override
  public Object[][] getContents() {
    return CONTENTS;
  }
}
