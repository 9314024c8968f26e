/*
 * Wraps one component in a panel that is also its own layout manager. The content is stretched to
 * fill the panel minus the margins, and the preferred size is the content's preferred size plus
 * the margins. paint draws a one-pixel raised bevel or a two-pixel sunken bevel around the edge.
 * Default margins depend on the border style, so the style must be set before they are chosen.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.SystemColor;

public class BorderedPanel extends Panel implements LayoutManager {

    /**
     * Border style codes. Any other value draws no border and gets zero default margins.
     */
    public static final int BORDER_NONE = 0;
    public static final int BORDER_RAISED = 1;
    public static final int BORDER_SUNKEN = 2;

    private Component content;
    private Insets margins;
    private int borderStyle;

    public BorderedPanel(Component content) {
        this(content, BORDER_NONE, null);
    }

    public BorderedPanel(Component content, int borderStyle) {
        this(content, borderStyle, null);
    }

    /**
     * The style is stored before setMargins runs because a null margins argument is replaced by a
     * default chosen from the style; BORDER_SUNKEN, for example, gives 5 pixels on every side.
     */
    public BorderedPanel(Component content, int borderStyle, Insets margins) {
        setContent(content);
        setLayout(this);
        this.borderStyle = borderStyle;
        setMargins(margins);
    }

    /**
     * Removes the earlier content before adding the new one, so the layout code below only ever
     * positions the component held in this field.
     */
    public void setContent(Component content) {
        if(this.content != null) {
            remove(this.content);
        }
        this.content = content;
        add(this.content);
    }

    public void setMargins(Insets margins) {
        if(margins == null) {
            switch(borderStyle) {
              case BORDER_NONE:
              case BORDER_RAISED:
                margins = new Insets(1, 1, 1, 1);
                break;
              case BORDER_SUNKEN:
                margins = new Insets(5, 5, 5, 5);
                break;
              default:
                margins = new Insets(0, 0, 0, 0);
            }
        }
        this.margins = margins;
    }

    public void paint(Graphics g) {
        if(content != null) {
            content.paint(g);
        }

        // Draw the border
        Dimension size = getSize();
        // Sizes are reduced by one so the lines fall on the last pixel row and column inside the
        // panel.
        int width = size.width - 1,
            height = size.height - 1,
            width2, height2;
        SystemColor shadow = SystemColor.controlShadow,
            highlight = SystemColor.controlLtHighlight;

        switch(borderStyle) {
          case BORDER_NONE:
            return;
          case BORDER_RAISED:
            // Draw raised bevel
            g.setColor(highlight);
            g.drawLine(0, 0, width, 0);
            g.drawLine(0, 0, 0, height);
            g.setColor(shadow);
            g.drawLine(0, height, width, height);
            g.drawLine(width, 0, width, height);

            return;
          case BORDER_SUNKEN:
            // The sunken style first draws an inner bevel one pixel in. It then leaves the switch
            // to draw the outer bevel, with shadow on top and left and highlight on bottom and
            // right, for a two-pixel border.
            width2 = width - 1;
            height2 = height - 1;

            // Draw inner raised bevel
            g.setColor(highlight);
            g.drawLine(1, 1, width2, 1);
            g.drawLine(1, 1, 1, height2);
            g.setColor(shadow);
            g.drawLine(1, height2, width2, height2);
            g.drawLine(width2, 1, width2, height2);
            break;
          default:
            return;
        }

        // Draw outer sunken bevel
        g.setColor(shadow);
        g.drawLine(0, 0, width, 0);
        g.drawLine(0, 0, 0, height);
        g.setColor(highlight);
        g.drawLine(0, height, width, height);
        g.drawLine(width, 0, width, height);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Implementation of Panel:
    //

    public Dimension getPreferredSize() {
        if(content == null) {
            return new Dimension(margins.left + margins.right, margins.top + margins.bottom);
        }

        // With content preferring 100x20 and sunken margins of 5, this returns 110x30.
        Dimension size = content.getPreferredSize();
        return new Dimension(size.width + margins.left + margins.right, size.height + margins.top + margins.bottom);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Implementation of LayoutManager:
    //

    public void layoutContainer(Container parent) {
        // Places the content inside the margins; a 110x30 panel with margins of 5 puts it at (5,5)
        // sized 100x20.
        if(content != null) {
            Dimension size = getSize();
            content.setBounds(margins.left, margins.top, size.width - (margins.left + margins.right), size.height - (margins.top + margins.bottom));
        }
    }

    /**
     * Nothing to record here, since the only component laid out is the content field.
     */
    public void addLayoutComponent(String name, Component comp) { };

    public void removeLayoutComponent(Component comp) { };

    public Dimension preferredLayoutSize(Container parent) {
        return getPreferredSize();
    }

    /**
     * The minimum is the same as the preferred size, content plus margins.
     */
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }
}
