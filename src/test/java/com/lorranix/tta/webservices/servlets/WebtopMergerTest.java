package com.lorranix.tta.webservices.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.ws.WebHost;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.ResponseParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class WebtopMergerTest {

    static final String WEBTOP = "<tta:response xmlns:tta=\"u\">"
            + item("writer", "Writer") + item("calc", "Calc") + item("term", "Terminal") + item("mail", "Mail")
            + "</tta:response>";
    static final String GROUPS = "<tta:response xmlns:tta=\"u\">"
            + "<obj name=\"webtopgroup\" groupname=\"Office\" isopen=\"closed\">" + member("writer") + member("calc") + "</obj>"
            + "<obj name=\"webtopgroup\" groupname=\"Private\" hidden=\"true\">" + member("mail") + "</obj>"
            + "</tta:response>";
    static final String SESSIONS = "<tta:response xmlns:tta=\"u\">" + session("s1") + session("s2") + "</tta:response>";

    static String item(String name, String cn) {
        return "<obj name=\"webtopitem\"><attr name=\"scottawebtopobjectname\">" + name + "</attr><attr name=\"cn\">" + cn
                + "</attr></obj>";
    }

    static String member(String name) {
        return "<obj name=\"webtopitem\"><attr name=\"scottawebtopobjectname\">" + name + "</attr></obj>";
    }

    /** A session of writer with no launch time. */
    static String session(String id) {
        return "<obj name=\"emulatorsession\"><attr name=\"scottasessionid\">" + id
                + "</attr><attr name=\"scottasessionappname\">writer</attr></obj>";
    }

    static List<String> names(IResponse node, String attr) {
        List<String> names = new ArrayList<String>();
        for (IResponse child : Collections.list(node.getChildren())) {
            names.add(child.getAttribute(attr)[0]);
        }
        return names;
    }

    static HttpURLConnection post(int port, String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    @Test
    void servletMergesPostedWebtopAndRefusesBadInput() throws Exception {
        WebHost host = new WebHost();
        host.start(0, "http://127.0.0.1:1", 0, "web1");
        try {
            HttpURLConnection ok = post(host.getPort(), "/merge", "webtop", WEBTOP, "groups", GROUPS, "sessions", SESSIONS);
            assertEquals(200, ok.getResponseCode());
            assertTrue(ok.getContentType().startsWith("text/xml"));
            IResponse merged = new ResponseParser().parse(new String(ok.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(List.of("Office", "term"), List.of(names(merged, "groupname").get(0), names(merged, "scottawebtopobjectname").get(1)));

            assertEquals(500, post(host.getPort(), "/merge", "webtop", WEBTOP, "groups", "<obj name=").getResponseCode());
        } finally {
            host.stop();
        }
    }

    @Test
    void hiddenGroupsLeftOutUngroupedAtTopAndEverySessionKept() throws Exception {
        IResponse merged = new ResponseParser().parse(WebtopMerger.mergeData(WEBTOP, GROUPS, SESSIONS, null));

        // Office, then the ungrouped Terminal at top level; the hidden group and its Mail are gone
        List<IResponse> top = Collections.list(merged.getChildren());
        assertEquals(List.of("webtopgroup", "webtopitem"), List.of(top.get(0).getElementName(), top.get(1).getElementName()));
        assertEquals(2, top.size());
        IResponse office = top.get(0);
        assertEquals("closed", office.getAttribute("isopen")[0]);
        assertEquals("term", top.get(1).getAttribute("scottawebtopobjectname")[0]);
        // in the group: Calc, Writer (by cn), then both sessions of Writer, none nested in Writer
        assertEquals(List.of("calc", "writer"), names(office, "scottawebtopobjectname").subList(0, 2));
        assertEquals(List.of("s1", "s2"), names(office, "scottasessionid").subList(2, 4));
        assertEquals(0, Collections.list(office.getChildren()).get(1).getChildCount());
        assertFalse(WebtopMerger.mergeData(WEBTOP, GROUPS, SESSIONS, null).contains("Mail"));
    }
}
