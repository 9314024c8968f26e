package com.lorranix.tta.client.tcc.lwplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

class WindowsRegistryTest {

    @Test
    @DisabledOnOs(OS.WINDOWS)
    void printsNoValuesWhereThereIsNoRegistry() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            WindowsRegistry.main(new String[] { "Software\\Lorranix\\Client\\5.10.901", "InstallDir" });
        } finally {
            System.setOut(old);
        }
        assertEquals(String.join(System.lineSeparator(),
            "Reading registry key Software\\Lorranix\\Client\\5.10.901 -> InstallDir",
            "System value: null", "User value: null", ""), out.toString());
    }
}
