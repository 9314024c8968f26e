package com.lorranix.tta.client.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.tta.client.platform.PageFixture;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The session's rules: a refused login leaves the session logged out, and the user's webtop
 * settings sent with sendProperties report whether the server took them.
 */
@Timeout(60)
class TransportTest {

    @Test
    void refusesAWrongPasswordAndReportsWhetherPropertiesWereStored() throws Exception {
        PageFixture page = new PageFixture();
        try {
            Transport t = Transport.getTransport(page.codeBase, "127.0.0.1",
                page.server.getAsadPort(), null, -1, false, true);
            assertEquals(12, t.login("alice", "alicepw2", null));
            assertEquals(1, t.getState());
            assertEquals(0, t.login("alice", "alicepw", null));
            assertEquals(2, t.getState());
            Hashtable props = new Hashtable();
            props.put("theme", "blue");
            assertTrue(t.sendProperties(props, false, true));

            assertEquals(0, t.login("bob", "bobpw", null));
            assertFalse(t.sendProperties(props, false, true));
            assertEquals(0, t.checkConnection());
        } finally {
            page.close();
        }
    }
}
