package com.lorranix.tta.client.webtop;

import com.lorranix.tta.client.bootstrap.Transport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * A webtop object drawn as a button on the icon grid: a bevelled box with the object's icon and
 * its label beside, below or above it. A click launches the object.
 */
public class IconButton extends ObjectPanel implements MouseListener {

    private WebtopPanel panel;
    private LabelPainter labelPainter;
    private boolean showLabel = true;
    private boolean showIcon = true;
    private int labelAttachment = 1;
    private int iconSize = 32;
    private Color topShadow;
    private Color bottomShadow;
    private int borderWidth = 1;
    private int iconToLabelGap = 8;
    private Image icon;
    private Image openIcon;
    private boolean pressed = false;
    private boolean launching = false;

    public IconButton() {
        super();
        addMouseListener(this);
    }

    public void configure(WebtopPanel panel, LabelPainter labelPainter, boolean showLabel,
                          boolean showIcon, int labelAttachment, int iconSize,
                          Color topShadow, Color bottomShadow, Color background,
                          String targetFrame, int borderWidth, int iconToLabelGap,
                          Transport transport, WebtopObject2 webtopObject) {
        initialize(panel, targetFrame, transport, webtopObject);
        this.panel = panel;
        this.labelPainter = labelPainter;
        this.showLabel = showLabel;
        this.showIcon = showIcon;
        this.labelAttachment = labelAttachment;
        this.iconSize = iconSize;
        this.topShadow = topShadow;
        this.bottomShadow = bottomShadow;
        this.borderWidth = borderWidth;
        this.iconToLabelGap = iconToLabelGap;
        if (background != null) {
            setBackground(background);
        }
    }

    public void setDebugEnabled(boolean debug) {
        setDebug(debug);
    }

    public String getIconName() {
        return webtopObject.getIcon();
    }

    /**
     * The open icon is shown for a group while it is being opened.
     */
    public void setIcons(Image icon, Image openIcon) {
        this.icon = icon;
        this.openIcon = openIcon;
    }

    /**
     * Called when the launch queue is done with this object: the button is drawn raised again.
     */
    public void reset() {
        launching = false;
        pressed = false;
        repaint();
    }

    public Dimension getPreferredSize() {
        int w = 2 * borderWidth + 4;
        int h = 2 * borderWidth + 4;
        Dimension text = new Dimension(0, 0);
        Graphics lg = (showLabel && labelPainter != null) ? getGraphics() : null;
        if (lg != null) {
            try {
                text = labelPainter.layoutText(webtopObject.getCommonName(), lg,
                        new Rectangle(0, 0, 200, 200), false);
            } finally {
                lg.dispose();
            }
        }
        int icon = showIcon ? iconSize : 0;
        int gap = (showIcon && showLabel) ? iconToLabelGap : 0;
        if (labelAttachment == 0 || labelAttachment == 2) {
            w += Math.max(icon, text.width);
            h += icon + gap + text.height;
        } else {
            w += icon + gap + text.width;
            h += Math.max(icon, text.height);
        }
        return new Dimension(w, h);
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        Dimension size = getSize();
        int w = size.width;
        int h = size.height;
        g.setColor(getBackground());
        g.fillRect(0, 0, w, h);

        int inset = borderWidth + 2;
        Rectangle inner = new Rectangle(inset, inset, w - 2 * inset, h - 2 * inset);
        int offset = pressed ? 1 : 0;

        int iconW = showIcon ? iconSize : 0;
        int gap = (showIcon && showLabel) ? iconToLabelGap : 0;
        Rectangle iconBox;
        Rectangle labelBox;
        switch (labelAttachment) {
        case 0: // label below the icon
            iconBox = new Rectangle(inner.x + (inner.width - iconW) / 2, inner.y, iconW, iconW);
            labelBox = new Rectangle(inner.x, inner.y + iconW + gap, inner.width,
                                     inner.height - iconW - gap);
            break;
        case 2: // label above the icon
            iconBox = new Rectangle(inner.x + (inner.width - iconW) / 2,
                                    inner.y + inner.height - iconW, iconW, iconW);
            labelBox = new Rectangle(inner.x, inner.y, inner.width, inner.height - iconW - gap);
            break;
        case 3: // label left of the icon
            iconBox = new Rectangle(inner.x + inner.width - iconW,
                                    inner.y + (inner.height - iconW) / 2, iconW, iconW);
            labelBox = new Rectangle(inner.x, inner.y, inner.width - iconW - gap, inner.height);
            break;
        default: // label right of the icon
            iconBox = new Rectangle(inner.x, inner.y + (inner.height - iconW) / 2, iconW, iconW);
            labelBox = new Rectangle(inner.x + iconW + gap, inner.y, inner.width - iconW - gap,
                                     inner.height);
            break;
        }

        if (showIcon) {
            Image shown = (launching && isGroup() && openIcon != null) ? openIcon : icon;
            if (shown != null) {
                g.drawImage(shown, iconBox.x + offset, iconBox.y + offset,
                            iconBox.width, iconBox.height, this);
            }
        }
        if (showLabel && labelPainter != null) {
            labelBox.translate(offset, offset);
            labelPainter.layoutText(webtopObject.getCommonName(), g, labelBox, true);
        }
        drawBevel(g, w, h, !pressed);
    }

    /**
     * Raised: top and left in the top shadow colour; pressed: the other way round.
     */
    private void drawBevel(Graphics g, int w, int h, boolean raised) {
        Color first = raised ? topShadow : bottomShadow;
        Color second = raised ? bottomShadow : topShadow;
        for (int i = 0; i < borderWidth; i++) {
            if (first != null) {
                g.setColor(first);
                g.drawLine(i, i, w - (i + 1), i);
                g.drawLine(i, i, i, h - (i + 1));
            }
            if (second != null) {
                g.setColor(second);
                g.drawLine(w - (i + 1), i, w - (i + 1), h - (i + 1));
                g.drawLine(i, h - (i + 1), w - (i + 1), h - (i + 1));
            }
        }
    }

    public void mouseClicked(MouseEvent evt) {
        launching = true;
        repaint();
        launch(false, false, false, null);
    }

    public void mouseEntered(MouseEvent evt) {
        if (host != null) {
            host.showStatus(webtopObject.getDisplayName());
        }
    }

    public void mouseExited(MouseEvent evt) {
        if (panel != null) {
            panel.showStatusText();
        }
    }

    public void mousePressed(MouseEvent evt) {
        pressed = true;
        repaint();
    }

    public void mouseReleased(MouseEvent evt) {
        pressed = false;
        repaint();
    }
}
