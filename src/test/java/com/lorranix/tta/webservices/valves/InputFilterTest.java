package com.lorranix.tta.webservices.valves;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorranix.stubs.ws.WebHost;
import com.lorranix.tta.webservices.parser.ResponseParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class InputFilterTest {

    @Test
    void formValueSentInUtf8ReachesTheServletDecoded() throws Exception {
        WebHost host = new WebHost();
        host.start(0, "http://127.0.0.1:1", 0, "web1");
        try {
            String webtop = "<tta:response xmlns:tta=\"u\"><obj name=\"webtopitem\"><attr name=\"scottawebtopobjectname\">w</attr>"
                    + "<attr name=\"cn\">\u00c9cran</attr></obj></tta:response>";
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + "/merge").openConnection();
            c.setDoOutput(true);
            // no charset given: without the valve the container reads the form as ISO-8859-1
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("webtop=" + URLEncoder.encode(webtop, StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII));
            }
            String merged = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals("\u00c9cran", new ResponseParser().parse(merged).getChildren().nextElement().getAttribute("cn")[0]);
        } finally {
            host.stop();
        }
    }
}
