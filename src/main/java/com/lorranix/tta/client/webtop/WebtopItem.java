/*
 * Pairs a webtop object with the launch options for one item: fixed closeable, scrollable and
 * modal flags, an optional ObjectPanel handler, and a size and placement that setters fill in
 * later.
 */
package com.lorranix.tta.client.webtop;

import java.awt.Dimension;

public class WebtopItem {

    /**
     * The userFrame argument is stored as the modal flag that isModal returns. This form has no
     * handler, so dispose does nothing.
     */
    public WebtopItem(WebtopObject2 webtopObject,
                      boolean userFrame,
                      boolean userCloseable,
                      boolean userScrollable) {
        this.webtopObject = webtopObject;
        this.modal = userFrame;
        this.closeable = userCloseable;
        this.scrollable = userScrollable;
        this.handler = null;
    }

    public WebtopItem(WebtopObject2 webtopObject,
                      boolean userFrame,
                      boolean userCloseable,
                      boolean userScrollable,
                      ObjectPanel handler) {
        this.webtopObject = webtopObject;
        this.modal = userFrame;
        this.closeable = userCloseable;
        this.scrollable = userScrollable;
        this.handler = handler;
    }

    /**
     * Only an IconButton handler is reset; other handler types and a null handler are left alone.
     */
    public void dispose() {
        if (handler != null && handler instanceof IconButton) {
            ((IconButton)handler).reset();
        }
    }

    public void setWebtopObject(WebtopObject2 webtopObject) {
        this.webtopObject = webtopObject;
    }

    public WebtopObject2 getWebtopObject() {
        return webtopObject;
    }

    public boolean isModal() {
        return modal;
    }

    public boolean isCloseable() {
        return closeable;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public Dimension getSize() {
        return size;
    }

    /**
     * Stores the given Dimension object itself, so later changes the caller makes to it show up
     * here.
     */
    public void setSize(Dimension size) {
        this.size = size;
    }

    /**
     * The placement is 0 until setPlacement is called.
     */
    public int getPlacement() {
        return placement;
    }

    public void setPlacement(int placement) {
        this.placement = placement;
    }

    private int placement;
    private WebtopObject2 webtopObject;
    private boolean closeable;
    private boolean modal;
    private boolean scrollable;
    /**
     * Starts at 0 by 0 until setSize is called.
     */
    private Dimension size = new Dimension();
    private ObjectPanel handler;
}
