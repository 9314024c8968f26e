/*
 * An HtmlDocument subtype with no behaviour of its own, so it is loaded and placed as an HTML
 * document.
 */
package com.lorranix.tta.client.webtop;

import java.util.Hashtable;

public class WebApplication extends HtmlDocument {
    protected WebApplication(Hashtable props) {
        super(props);
    }
}
