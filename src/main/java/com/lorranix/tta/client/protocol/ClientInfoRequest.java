/*
 * Sends a negotiate request that describes the client environment as name/value features. These
 * cover Java runtime and client platform details, browser properties, the operating system, the
 * default locale, screen metrics, a capability string and any pairs the caller supplies. The
 * request also declares protocol version 3 and a fixed software name and version. No header fields
 * are written and the reply is not parsed, so callers see only the status and extended errors that
 * the base class records.
 */
package com.lorranix.tta.client.protocol;

import com.lorranix.tta.asad.AsadCommand;
import com.lorranix.tta.asad.AsadListPacket;
import com.lorranix.tta.asad.AsadMessage;
import com.lorranix.tta.asad.AsadNegotiateParamRequest;
import com.lorranix.tta.asad.BinaryValue;
import com.lorranix.tta.asad.Feature;
import com.lorranix.tta.asad.FeatureList;
import com.lorranix.tta.asad.StringValue;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.platform.PlatformInfo;

import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class ClientInfoRequest extends Request {

    /**
     * Optional extra features. Keys and values must be Strings, or the cast in writeBody throws
     * ClassCastException; null means there are none.
     */
    Hashtable extraInfo;


    public ClientInfoRequest(Hashtable table) {
        this();
        extraInfo = table;
    }


    public ClientInfoRequest() {
        super(0);
    }


    /**
     * Overridden with no body, so the command header is left as the message already has it.
     */
    protected void writeHeader(AsadCommand cmd) {
    }


    protected void writeBody(AsadMessage msg) {
        msg.setProtocolVersion(3);
        String vendor = System.getProperty("java.vendor");
        String browser = "";
        String browserVendor = "";
        String browserVersion = "";
        // System.getProperty throws SecurityException when a security manager denies access. The
        // catch then leaves any browser values not yet read as empty strings, and the try covers
        // only the browser properties. A property that is simply unset gives null, not an empty
        // string.
        try {
            browser = System.getProperty("browser");
            browserVendor = System.getProperty("browser.vendor");
            browserVersion = System.getProperty("browser.version");
        } catch (Exception ee) {
            ;
        }
        AsadListPacket packet;
        AsadNegotiateParamRequest negotiate = new AsadNegotiateParamRequest();

        // Every feature value is a string wrapped as binary data, so numbers such as the screen
        // width are sent as decimal text.
        packet = new AsadListPacket(new Feature());

        Feature client_vendor = new Feature();
        client_vendor.setName(new StringValue("client.vendor"));
        client_vendor.setBinaryData(new BinaryValue(new StringValue(PlatformInfo.getJavaVendor())));
        packet.add(client_vendor);

        Feature client_version = new Feature();
        client_version.setName(new StringValue("client.version"));
        client_version.setBinaryData(new BinaryValue(new StringValue(PlatformInfo.getJavaVersion())));
        packet.add(client_version);


        Feature java_vendor = new Feature();
        java_vendor.setName(new StringValue("java.vendor"));
        java_vendor.setBinaryData(new BinaryValue(new StringValue(vendor)));
        packet.add(java_vendor);

        Feature java_version = new Feature();
        java_version.setName(new StringValue("java.version"));
        java_version.setBinaryData(new BinaryValue(new StringValue(System.getProperty("java.version"))));
        packet.add(java_version);

        Feature java_class_version = new Feature();
        java_class_version.setName(new StringValue("java.class.version"));
        java_class_version.setBinaryData(new BinaryValue(new StringValue(System.getProperty("java.class.version"))));
        packet.add(java_class_version);

        Feature browser_feature = new Feature();
        browser_feature.setName(new StringValue("browser"));
        browser_feature.setBinaryData(new BinaryValue(new StringValue(browser)));
        packet.add(browser_feature);

        Feature browserV_feature = new Feature();
        browserV_feature.setName(new StringValue("browser.version"));
        browserV_feature.setBinaryData(new BinaryValue(new StringValue(browserVersion)));
        packet.add(browserV_feature);

        Feature browserVendor_feature = new Feature();
        browserVendor_feature.setName(new StringValue("browser.vendor"));
        browserVendor_feature.setBinaryData(new BinaryValue(new StringValue(browserVendor)));
        packet.add(browserVendor_feature);

        Feature os_name = new Feature();
        os_name.setName(new StringValue("os.name"));
        os_name.setBinaryData(new BinaryValue(new StringValue(System.getProperty("os.name"))));
        packet.add(os_name);

        Feature os_arch = new Feature();
        os_arch.setName(new StringValue("os.arch"));
        os_arch.setBinaryData(new BinaryValue(new StringValue(System.getProperty("os.arch"))));
        packet.add(os_arch);

        Feature os_version = new Feature();
        os_version.setName(new StringValue("os.version"));
        os_version.setBinaryData(new BinaryValue(new StringValue(System.getProperty("os.version"))));
        packet.add(os_version);


        // The SSLNegotiated feature, with value true, is present only when RoutedSocket reports a
        // routed connection; otherwise it is left out rather than sent as false.
        if (RoutedSocket.isRouted()) {
            Feature sslnegotiated_feature = new Feature();
            sslnegotiated_feature.setName(new StringValue("SSLNegotiated"));
            sslnegotiated_feature.setBinaryData(new BinaryValue(new StringValue((new Boolean(true)).toString())));
            packet.add(sslnegotiated_feature);
        }

        Feature lang = new Feature();
        lang.setName(new StringValue("locale"));
        lang.setBinaryData(new BinaryValue(new StringValue(Locale.getDefault().toString())));
        packet.add(lang);

        // Toolkit screen queries throw HeadlessException in a headless environment, and nothing
        // here catches it, so writing this request needs a display.
        Toolkit tk = Toolkit.getDefaultToolkit();
        Feature screenRes = new Feature();
        screenRes.setName(new StringValue("screen.resolution"));
        screenRes.setBinaryData(new BinaryValue(new StringValue("" + tk.getScreenResolution())));
        packet.add(screenRes);

        Feature screenWidth = new Feature();
        screenWidth.setName(new StringValue("screen.width"));
        screenWidth.setBinaryData(new BinaryValue(new StringValue("" + tk.getScreenSize().width)));
        packet.add(screenWidth);

        Feature screenHeight = new Feature();
        screenHeight.setName(new StringValue("screen.height"));
        screenHeight.setBinaryData(new BinaryValue(new StringValue("" + tk.getScreenSize().height)));
        packet.add(screenHeight);

        Feature capabilities = new Feature();
        capabilities.setName(new StringValue("Capabilities"));
        capabilities.setBinaryData(new BinaryValue(new StringValue("1.1 1.2")));
        packet.add(capabilities);

        // Extra pairs are appended after the built-in features in Hashtable enumeration order,
        // which is unspecified. A key equal to a built-in name adds a second feature instead of
        // replacing the first.
        if (extraInfo != null) {
            for (Enumeration e = extraInfo.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String val = (String) extraInfo.get(key);
                Feature f = new Feature();
                f.setName(new StringValue(key));
                f.setBinaryData(new BinaryValue(new StringValue(val)));
                packet.add(f);
            }
        }
        // The item count is taken from the packet, so it always agrees with the features added
        // above, optional ones included.
        FeatureList features = new FeatureList();
        features.setItems(packet);
        features.setItemCount(packet.size());
        negotiate.setFeatures(features);

        // The offered and maximum supported versions are both 3, matching the protocol version set
        // on the message.
        negotiate.setType(1);
        negotiate.setSoftware(new StringValue("Secure Global Desktop"));
        negotiate.setVersion(new StringValue("4.20.983"));
        negotiate.setVersionNumber(3);
        negotiate.setMaxVersionSupported(3);
        negotiate.setMaxTransactionHistory(64);
        msg.setParamLength(negotiate.sizeInBytes());
        msg.setParam(negotiate);
    }


    /**
     * The negotiation reply is ignored.
     */
    protected void parseResult() {
    }
}
