package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.applet3.AppletHost;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * One window of a display session: the root window (id 0), shown in the applet, or a top-level
 * window of the remote application, shown in its own undecorated frame. Its RemoteCanvas paints
 * the session's pixel store; the input the canvas receives is sent from here to the server.
 * <p>
 * Input orders (all little-endian):
 * <ul>
 * <li>1 key press, 2 key release: u16 key code (0 for a character alone), u16 character
 * (0 for a key alone).</li>
 * <li>3 button press, 4 button release: u8 window, u8 button (1 left, 2 middle, 3 right),
 * s16 x, s16 y.</li>
 * <li>5 pointer motion: u8 window, s16 x, s16 y.</li>
 * <li>7 modifier state: u16 bits (0x1 shift, 0x2 ctrl, 0x4 meta, 0x8 alt; 0x80, 0x100, 0x200
 * the right-hand shift, ctrl and alt).</li>
 * <li>34 window event: u8 window, u8 event, u8 value. Events: 1 focus (1 gained, 0 lost),
 * 2 iconified (1) or restored (0), 3 close request, 4 pointer entered (1) or left (0),
 * 5 shown (1) or hidden (0).</li>
 * <li>6 window bounds: u8 window, u16 left, top, right, bottom.</li>
 * <li>40 wheel: u8 window, s16 delta, s16 units, s16 x, s16 y.</li>
 * </ul>
 */
class Tile implements Runnable {
  static final int KEY_PRESS = 1;
  static final int KEY_RELEASE = 2;
  static final int BUTTON_PRESS = 3;
  static final int BUTTON_RELEASE = 4;
  static final int POINTER_MOTION = 5;
  static final int MODIFIER_STATE = 7;

  static final int EVENT_FOCUS = 1;
  static final int EVENT_ICONIFY = 2;
  static final int EVENT_CLOSE = 3;
  static final int EVENT_POINTER = 4;
  static final int EVENT_SHOWN = 5;

  /* The canvas reports AWT button 2 as "right" and AWT button 3 as "middle"; they go out by
     their button numbers. */
  private static final int LEFT = 1;
  private static final int BUTTON_2 = 2;
  private static final int BUTTON_3 = 3;

  /* set by the session's window properties */
  boolean bangAndFlash;
  boolean delayFocusLost;

  private XdeApplet applet;
  private UpdateBatch windows;
  private ProtocolConnection connection;
  private int id;

  private RemoteCanvas canvas;
  private UndecoratedFrame frame;
  private FrameSource source;
  private int tickMillis = 50;
  private volatile Thread ticker;
  private volatile boolean ticking;

  private int modifierState;
  private boolean leftHeld, middleHeld, rightHeld;
  private int[] heldKeys = new int[16];
  private int heldCount;
  private boolean idle = true;
  private boolean pointerTracked = true;
  private boolean active;
  private boolean ready;
  private boolean locked;
  private boolean clipEnabled;
  private boolean hasWheel = true;
  private volatile boolean disposed;

  Tile(XdeApplet applet, UpdateBatch windows, ProtocolConnection connection, int id) {
    this.applet = applet;
    this.windows = windows;
    this.connection = connection;
    this.id = id;
  }

  /**
   * The root window while the remote display is suspended: nothing is shown, and whatever is
   * drawn goes to painter.
   */
  void setup(FrameSource source, int width, int height, int updateRate, boolean fullScreen,
             boolean scrollable, boolean delayFocusLost, QuadConsumer painter,
             boolean visible, boolean hasKeymap) {
    setup(source, width, height, updateRate, fullScreen, scrollable, delayFocusLost, painter,
          visible, false, hasKeymap);
  }

  /**
   * The root window, shown in the applet; scaling makes it follow the size of the applet host.
   */
  void setup(FrameSource source, int width, int height, int updateRate, boolean fullScreen,
             boolean scrollable, boolean delayFocusLost, QuadConsumer painter,
             boolean visible, boolean scaling, boolean hasKeymap) {
    this.source = source;
    this.delayFocusLost = delayFocusLost;
    if (updateRate > 0) {
      tickMillis = updateRate / 2 > 10 ? updateRate / 2 : 10;
    }
    canvas = new RemoteCanvas();
    canvas.setup(this, source, true, true, painter, visible, scaling, false);
    if (width > 0 && height > 0) {
      canvas.setSize(width, height);
    }
    canvas.setVisible(visible);
    canvas.addComponentListener(canvas);
  }

  /**
   * A top-level window of the application at (x, y) in the root; it shows that part of the
   * session's store in an undecorated frame.
   */
  void setup(FrameSource source, int x, int y, int width, int height, int updateRate,
             boolean fullScreen, boolean scrollable, boolean delayFocusLost, int style,
             int depth, Tile parent, Frame owner, boolean compression, boolean hasWheel,
             boolean debug, boolean hasClipboard, boolean hasKeymap) {
    setup(source, width, height, updateRate, fullScreen, scrollable, delayFocusLost, null,
          true, false, hasKeymap);
    this.hasWheel = hasWheel;
    this.bangAndFlash = debug;
    canvas.setScrollOffset(x, y);
    frame = new UndecoratedFrame();
    frame.applyUndecorated(true);
    frame.setLayout(new BorderLayout());
    frame.add(canvas, BorderLayout.CENTER);
    frame.addWindowListener(canvas);
    frame.setBounds(x, y, width, height);
  }

  /** The window as a drawing target: orders drawn on it reach the screen. */
  FrameSource getSurface() {
    return canvas;
  }

  RemoteCanvas getPanel() {
    return canvas;
  }

  void setPalette(ColorPalette palette) {
    if (palette != null && canvas != null) {
      canvas.setColorSpec(palette);
    }
  }

  /** Starts painting and the window's timer. */
  synchronized void resume() {
    canvas.resumeUpdates();
    if (ticker == null) {
      ticking = true;
      ticker = new Thread(this, "XTile" + id);
      ticker.setDaemon(true);
      ticker.start();
    }
  }

  /** Stops painting; the store keeps being drawn. */
  void suspend() {
    canvas.suspendUpdates();
  }

  /** Stops painting and the window's timer. */
  synchronized void pause() {
    ticking = false;
    ticker = null;
    if (canvas != null) {
      canvas.suspendUpdates();
    }
  }

  void activate() {
    if (frame != null) {
      frame.setVisible(true);
    }
    canvas.requestFocus();
  }

  /** Brings the whole window to the screen. */
  void refresh() {
    canvas.flushAll();
  }

  void dispose() {
    disposed = true;
    pause();
    if (frame != null) {
      frame.setVisible(false);
      frame.dispose();
      frame = null;
    }
    if (canvas != null) {
      canvas.release();
    }
  }

  /** Area (x, y, width, height) of the store to show again, now or at the next repaint. */
  void markDirty(boolean now, int x, int y, int width, int height) {
    if (canvas != null) {
      canvas.acceptAndFlush(!now, x, y, width, height);
    }
  }

  /** Puts the window's place on the screen and its size into box. */
  void setClip(int[] box) {
    Rectangle r = canvas.getBounds();
    try {
      Point p = canvas.getLocationOnScreen();
      r.x = p.x;
      r.y = p.y;
    } catch (Exception e) {
      // not showing: its place in the parent is used
    }
    box[0] = r.x;
    box[1] = r.y;
    box[2] = r.width;
    box[3] = r.height;
  }

  void resize(int width, int height, AppletHost host) {
    if (width <= 0 || height <= 0) {
      return;
    }
    canvas.setSize(width, height);
    if (canvas.scaleSupported) {
      canvas.setScaleTarget(width, height, host);
    }
  }

  void setCursorShape(int style) {
    try {
      canvas.setCursor(Cursor.getPredefinedCursor(style));
    } catch (IllegalArgumentException e) {
    }
  }

  void setVisibleFlag(boolean visible) {
    canvas.setMouseVisible(visible);
  }

  void setRepaintEnabled(boolean enabled) {
    canvas.setRepaintEnabled(enabled);
  }

  /** A locked window takes no input while another window of the application is modal. */
  void setLocked(boolean locked) {
    this.locked = locked;
    if (frame != null) {
      frame.setEnabled(!locked);
    }
  }

  void setClipEnabled(boolean enabled) {
    clipEnabled = enabled;
  }

  boolean isActive() {
    return active;
  }

  synchronized boolean isReady() {
    return ready;
  }

  void setImage(Image image) {
    if (frame != null) {
      frame.setIconImage(image);
    }
  }

  void setName(String name) {
    canvas.setName(name);
    if (frame != null) {
      frame.setName(name);
    }
  }

  void setText(String text) {
    if (frame != null) {
      frame.setTitle(text);
    }
  }

  /** Place and size of the window's frame. */
  void setRect(int x, int y, int width, int height) {
    if (frame != null) {
      frame.setBounds(x, y, width, height);
    } else {
      canvas.setSize(width, height);
    }
  }

  /** The part of the root the window shows. */
  void setExtent(int x, int y, int width, int height) {
    canvas.setScrollOffset(x, y);
    canvas.setSize(width, height);
    if (frame != null) {
      frame.setBounds(x, y, width, height);
      frame.validate();
    }
    canvas.invalidateGraphics();
  }

  /** 0 hides the window, 1 shows it, 2 iconifies it. */
  void setState(int state) {
    if (frame != null) {
      switch (state) {
        case 0:
          frame.setVisible(false);
          break;
        case 1:
          frame.applyIconState(false);
          frame.setVisible(true);
          break;
        case 2:
          frame.applyIconState(true);
          break;
      }
    }
    synchronized (this) {
      ready = true;
      notifyAll();
    }
  }

  /** Type 1 sets the window's opacity, 0 to 255. */
  void setProperty(byte type, int value) {
    if (frame != null && type == 1) {
      try {
        frame.setOpacity(value / 255f);
      } catch (Exception e) {
      }
    }
  }

  /* the window's timer: drives the canvas's repaint and idle countdowns */

  public void run() {
    while (ticking && ticker == Thread.currentThread()) {
      try {
        Thread.sleep(tickMillis);
      } catch (InterruptedException e) {
      }
      RemoteCanvas c = canvas;
      if (ticking && ticker == Thread.currentThread() && c != null && c.session == this) {
        c.tick();
      }
    }
  }

  /* input from the canvas; nothing is sent once the window or the connection is gone */

  private boolean open() {
    return !disposed && connection.out != null;
  }

  void movePointer(int x, int y) {
    if (pointerTracked && open()) {
      connection.sendByteAndInts((byte) id, (byte) POINTER_MOTION, x, y);
    }
  }

  private void button(int op, int button, int x, int y) {
    if (open())
      connection.sendByteTriple((byte) id, (byte) op, (byte) button, x, y);
  }

  void pressPointer(int x, int y) {
    leftHeld = true;
    button(BUTTON_PRESS, LEFT, x, y);
  }

  void releasePointer(int x, int y) {
    leftHeld = false;
    button(BUTTON_RELEASE, LEFT, x, y);
  }

  void pressRight(int x, int y) {
    rightHeld = true;
    button(BUTTON_PRESS, BUTTON_2, x, y);
  }

  void releaseRight(int x, int y) {
    rightHeld = false;
    button(BUTTON_RELEASE, BUTTON_2, x, y);
  }

  void pressMiddle(int x, int y) {
    middleHeld = true;
    button(BUTTON_PRESS, BUTTON_3, x, y);
  }

  void releaseMiddle(int x, int y) {
    middleHeld = false;
    button(BUTTON_RELEASE, BUTTON_3, x, y);
  }

  /** A completed click (its press and release have gone out): raises a top-level window. */
  void clickPointer(int x, int y) {
    if (frame != null) {
      frame.toFront();
    }
  }

  boolean isLeftHeld() {
    return leftHeld;
  }

  boolean isRightHeld() {
    return rightHeld;
  }

  boolean isMiddleHeld() {
    return middleHeld;
  }

  private void key(int op, int keyCode, int keyChar) {
    if (!locked && open()) {
      connection.sendByteTwoInts((byte) op, keyCode, keyChar);
    }
  }

  private synchronized void keyDown(int keyCode) {
    for (int k = 0; k < heldCount; k++) {
      if (heldKeys[k] == keyCode) {
        return;
      }
    }
    if (heldCount == heldKeys.length) {
      int[] more = new int[heldCount * 2];
      System.arraycopy(heldKeys, 0, more, 0, heldCount);
      heldKeys = more;
    }
    heldKeys[heldCount++] = keyCode;
  }

  private synchronized void keyUp(int keyCode) {
    for (int k = 0; k < heldCount; k++) {
      if (heldKeys[k] == keyCode) {
        heldKeys[k] = heldKeys[--heldCount];
        return;
      }
    }
  }

  void sendKeyPress(int keyCode) {
    keyDown(keyCode);
    key(KEY_PRESS, keyCode, 0);
  }

  void sendKeyRelease(int keyCode) {
    keyUp(keyCode);
    key(KEY_RELEASE, keyCode, 0);
  }

  void sendKeyCharPress(int keyCode, char keyChar) {
    keyDown(keyCode);
    key(KEY_PRESS, keyCode, keyChar);
  }

  void sendKeyCharRelease(int keyCode, char keyChar) {
    keyUp(keyCode);
    key(KEY_RELEASE, keyCode, keyChar);
  }

  void sendCharPress(char keyChar) {
    key(KEY_PRESS, 0, keyChar);
  }

  void sendCharRelease(char keyChar) {
    key(KEY_RELEASE, 0, keyChar);
  }

  /** Releases every key the server was told is down. */
  void releaseAllKeys() {
    int[] keys;
    synchronized (this) {
      keys = new int[heldCount];
      System.arraycopy(heldKeys, 0, keys, 0, heldCount);
      heldCount = 0;
    }
    for (int k = 0; k < keys.length; k++) {
      key(KEY_RELEASE, keys[k], 0);
    }
  }

  int getModifierState() {
    return modifierState;
  }

  void sendModifierState(int state) {
    modifierState = state;
    if (open())
      connection.sendByteInt((byte) MODIFIER_STATE, state);
  }

  void sendModifierChange(int state) {
    sendModifierState(state);
  }

  void sendWheel(int x, int y, int delta, int units) {
    if (hasWheel && open()) {
      connection.sendFourInts((byte) id, x, y, delta, units);
    }
  }

  void setIdle(boolean idle) {
    this.idle = idle;
  }

  void setPointerTracked(boolean tracked) {
    pointerTracked = tracked;
  }

  private void event(int event, int value) {
    if (open())
      connection.sendThreeBytes((byte) id, (byte) event, (byte) value);
  }

  void onPointerEnter() {
    pointerTracked = true;
    event(EVENT_POINTER, 1);
  }

  void onPointerLeave() {
    event(EVENT_POINTER, 0);
  }

  void onFocusGained() {
    if (!active) {
      active = true;
      applet.setInputLocked(true);
      event(EVENT_FOCUS, 1);
    }
  }

  void onFocusLost() {
    if (active) {
      active = false;
      releaseAllKeys();
      if (modifierState != 0) {
        sendModifierState(0);
      }
      applet.markStateDirty(true);
      applet.setInputLocked(false);
      event(EVENT_FOCUS, 0);
    }
  }

  void onWindowActivated() {
    windows.activeWindow = id;
    onFocusGained();
  }

  void onWindowDeactivated() {
    if (!delayFocusLost) {
      onFocusLost();
    }
  }

  void onWindowClosing() {
    event(EVENT_CLOSE, 0);
  }

  void onWindowClosed() {
  }

  void onWindowIconified() {
    event(EVENT_ICONIFY, 1);
  }

  void onWindowDeiconified() {
    event(EVENT_ICONIFY, 0);
  }

  void onWindowOpened() {
    synchronized (this) {
      ready = true;
      notifyAll();
    }
  }

  void onComponentHidden() {
    event(EVENT_SHOWN, 0);
  }

  void onComponentShown() {
    event(EVENT_SHOWN, 1);
  }

  void onComponentMoved(Rectangle bounds) {
    if (frame != null && open()) {
      connection.sendRectangle((byte) id, frame.getBounds());
    }
  }

  void onComponentResized(Rectangle bounds) {
    if (!open()) {
      return;
    }
    if (frame != null) {
      connection.sendRectangle((byte) id, frame.getBounds());
    } else {
      connection.sendRectangle((byte) id, bounds);
    }
  }
}
