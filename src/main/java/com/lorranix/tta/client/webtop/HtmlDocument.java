/*
 * Represents an HTML document entry. load reads the out-of-place and CGI passthrough flags and
 * replaces the display name with the location.
 */
package com.lorranix.tta.client.webtop;

import com.lorranix.tta.client.platform.AwtHelper;

import java.util.Hashtable;

public class HtmlDocument extends WebtopObject2 {

    private static final String OUT_OF_PLACE_KEY        = "scottaoutofplace";
    private static final String CGI_PASSTHROUGH_KEY     = "scottacgipassthrough";
    private static final String LOCATION_KEY            = "scottalocation";

    protected HtmlDocument(Hashtable props) {
        super(props);
    }

    public void load(Hashtable props) {
        super.load(props);

        // Each flag is true only for a non-zero parsed value, with 0 passed to parseIntParam as
        // the fallback.
        outOfPlace = (AwtHelper.parseIntParam(OUT_OF_PLACE_KEY,
                                              (String)properties.get(OUT_OF_PLACE_KEY),
                                              0) != 0);
        cgiPassthrough = (AwtHelper.parseIntParam(CGI_PASSTHROUGH_KEY,
                                                  (String)properties.get(CGI_PASSTHROUGH_KEY),
                                                  0) != 0);
        // The cn-based name set by super.load is dropped. If the location is absent,
        // StringBuffer.append writes the text null.
        displayName.setLength(0);
        displayName.append(getLocation());
    }

    public final String getLocation() {
        return (String)properties.get(LOCATION_KEY);
    }


    public final boolean isCgiPassthrough() {
        return cgiPassthrough;
    }

    /**
     * Returns the inverse of outOfPlace, and ApplicationPlacement reads it to choose which browser
     * to use.
     */
    public final boolean isInPlace() {
        return !outOfPlace;
    }

    protected boolean outOfPlace;
    protected boolean cgiPassthrough;
    protected String location;
}
