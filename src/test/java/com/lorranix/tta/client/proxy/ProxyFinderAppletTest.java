package com.lorranix.tta.client.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorranix.tta.client.platform.PageFixture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 5: ProxyFinder finds the browser's proxy (none here) and sends the page on with it.
 */
@Timeout(60)
class ProxyFinderAppletTest {

    @Test
    void sendsThePageOnWithTheProxyFound() throws Exception {
        PageFixture page = new PageFixture();
        try {
            page.open("com.lorranix.tta.client.proxy.ProxyFinderApplet", page.params(
                "EXTENDEDURL", page.codeBase.toString(), "page", "http://127.0.0.1/start.html?x=1",
                "TargetFrame", "_top"));
            assertEquals("http://127.0.0.1/start.html?x=1&px=DIRECT _top", page.nextDocument());
        } finally {
            page.close();
        }
    }
}
