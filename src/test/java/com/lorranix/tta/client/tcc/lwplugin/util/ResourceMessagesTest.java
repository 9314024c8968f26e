package com.lorranix.tta.client.tcc.lwplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class ResourceMessagesTest {

    private static final String HELPER_BUNDLE = "com.lorranix.tta.client.tcc.lwplugin.pluginH.TccResources";

    @Test
    void givesEachLanguageSettingItsTexts() {
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        try {
            check();
        } finally {
            Locale.setDefault(old);
        }
    }

    private void check() {
        ResourceMessages none = new ResourceMessages(HELPER_BUNDLE, "I0_TCC_Helper", null);
        assertEquals("Cannot connect to the SGD Client on port 4", none.getMessage("E1_CannotConnectToTCC", new Object[] { 4 }));
        assertEquals("Error - SGD Client Helper", none.getMessage("E1_TitleError", new Object[] { none.getTitle() }));
        ResourceMessages spanish = new ResourceMessages(HELPER_BUNDLE, "I0_TCC_Helper", "es-ES");
        assertEquals("Cannot start the SGD Client", spanish.getMessage("E0_CannotStartTCC"));
        ResourceMessages german = new ResourceMessages(HELPER_BUNDLE, "I0_TCC_Helper", "de");
        assertEquals("Starten des SGD-Clients nicht m\u00f6glich", german.getMessage("E0_CannotStartTCC"));
    }
}
