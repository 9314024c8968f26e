package com.lorranix.tta.webservices.client.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SgdPasswdTest {

    private static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            SgdPasswd.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString().trim();
    }

    @Test
    void encodesDecodesAndOtherwisePrintsUsage() {
        assertEquals("YWxpY2U6czNjcmV0", run("--encode", "alice:s3cret"));
        assertEquals("alice:s3cret", run("--decode", "YWxpY2U6czNjcmV0"));
        assertEquals("Usage: SgdPasswd --encode name:passwd", run("--encode"));
    }
}
