package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.applet3.AppletHost;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.PlatformInfo;
import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class handles user input, screen output, and drawing operations.
 */

public class RemoteCanvas extends Canvas implements MouseListener, MouseMotionListener, KeyListener, FocusListener, WindowListener, ComponentListener, FrameSource, QuadConsumer, Runnable {
  protected static final int SIZE_LIMIT = 256;
  protected static final int SMALL_LIMIT = 64;

  /* Supporting objects from the rest of the protocol stack */
  protected Tile session;
  protected FrameRenderer surface;
  protected FrameSource sourceImage;
  protected QuadConsumer painter;

  /* Flag for controlling whether to draw */
  protected boolean suspended = true;

  /* Offscreen drawing buffers */
  protected BaseImageProducer offscreenBuffer;
  protected Image backImage;
  protected Graphics graphics;

  /*
   * Flags for controlling whether to do offscreen drawing and update screen
   */

  boolean repaintEnabled = true;
  boolean offscreenEnabled = true;

  /* Set by setMouseVisible; drawing is gated on it */
  boolean visibleFlag = true;

  private ColorPalette currentColorSpec;

  /*
   * Idleness tracking
   */

  protected boolean inputIdle = true;
  protected int idleTicks;
  private static int IDLE_RESET = 5;

  /*
   * Platform-specific flags
   */

  protected boolean debugFlush = false;
  protected boolean compatFlag = false;
  protected Toolkit toolkit;
  protected boolean modifierSync = false;
  protected boolean wheelEnabled = false;
  protected int mouseWheelId;
  protected Method getUnitsToScroll;
  protected Method getWheelRotation;
  protected Method getKeyLocation;
  protected int keyLocationUnknown;
  protected int keyLocationStandard;
  protected int keyLocationLeft;
  protected int keyLocationRight;
  protected int keyLocationNumpad;
  private int osFamily;

  /*
   * State for caching output operations and graphics context
   */

  protected boolean paintMode = true;

  protected Color savedForeground;
  protected Color savedXorColor;
  protected Color currentColor;
  protected int foregroundIndex;
  protected int solidIndex;
  protected int cachedIndex = -1;

  protected int function;
  protected int planeMask = 0x00FFFFFF;

  protected int pixelMask = 0xFFFFFF;

  /*
   * Flags for controlling flushOnChange and flushOnIdle
   */

  protected boolean flushOnChange = true;
  protected boolean flushOnIdle = true;
  protected boolean forceSync = false;

  protected int repaintCountdown = -1;

  private static final int DELAY_SHORT = 2;
  private static final int DELAY_LONG = 25;
  private static final int DELAY_BATCH = 10;
  private int flushCountdown = -1;

  private int pendingWidth, pendingHeight;

  /* Whether the canvas is enabled for drawing */
  protected boolean enabledFlag = true;

  /*
   * Current scroll offset and the translation applied to the graphics context
   */
  protected int scrollX, scrollY;
  protected int translateX, translateY;

  /*
   * Clip bounds for dirty rectangle tracking
   */
  protected Rectangle dirtyBounds = new Rectangle();

  private static final int DELAY_SPARE = 10;

  /* Input data coordinate transformation */
  protected Point[] pointBuffer;
  protected int scratchX[];
  protected int scratchY[];

  /* Image scaling */
  protected AppletHost host; // optional applet                
  protected boolean scaleSupported = false;
  protected boolean scaled = false;
  protected boolean scalingActive = false;
  protected int targetWidth, targetHeight;
  protected Rectangle scratchRects[];
  protected Image scaledImage;
  protected MediaTracker mediaTracker; // monitors image scale conversion
  protected Graphics backGraphics;
  protected ResizableImage scaledBuffer; // scaled buffer for flushOnChange draw
  protected ResizableImage sourceBuffer; // unscaled drawing buffer
  protected Thread drawThread;
  protected boolean running = true;
  protected int resizeCount;
  protected int dirtyCount;
  protected DamageRegion pendingDirty;
  protected DamageRegion workingDirty;
  protected int sourceWidth, sourceHeight;

  /* These are the helper classes that do the actual drawing. */
  FlushingSurface flushingSurface = new FlushingSurface(this);
  GraphicsSurface graphicsSurface = new GraphicsSurface(this);
  SurfaceAdapter surfaceAdapter = new SurfaceAdapter(this);
  PaintingSurface paintingSurface = new PaintingSurface(this);
  RasterOpSurface rasterOpSurface = new RasterOpSurface(this);

  ShapeSurface shapeSurface = new ShapeSurface(this);
  RasterOpShapeSurface rasterOpShapeSurface = new RasterOpShapeSurface(this);

  /**
   * Key press state: whether the last key press was delivered directly, and the key
   * press held back until keyTyped or keyReleased.
   */

  static boolean consumeKeyFlag = false;
  private KeyEvent pendingKeyEvent;

  /* the current region that needs to be redrawn */
  DamageRegion dirtyRegion = new DamageRegion();

  private static Dimension minimumSize = new Dimension(0, 0);

  /**
   * Constructor.
   * 
   * Initializes platform-specific flags
   */
  public RemoteCanvas() {
    osFamily = PlatformInfo.getOsFamilyId();
    if (osFamily == 4) {
      // modifierSync makes the mouse handlers resync modifiers from each mouse event.
      modifierSync = true;
    } else {
      modifierSync = false;
    }
    if (PlatformInfo.getOsFamilyId() == 0
        || PlatformInfo.getOsFamilyId() == 1) {
      debugFlush = true;
    }

    if (PlatformInfo.getOsFamilyId() == 2
        && (PlatformInfo.getOsId() == 2 || PlatformInfo
            .getOsId() == 6)
        && PlatformInfo.getBrowserId() == 2) {
      compatFlag = true;
    }

    toolkit = this.getToolkit();
  }

  /**
   * Finalizer. Release platform resources, release references to session objects.
   */
  public void finalize() {
    release();
  }

  /**
   * Release platform resources, release references to session objects
   */
  public void release() {
    /*
     * Release resources associated with the off screen buffer, graphics context, image
     * scaler, resize buffer.
     */
    if (backImage != null) {
      backImage.flush();
      backImage = null;
    }
    removeEventHooks();
    // releaseResources also stops the scaling thread.
    releaseResources();
    if (dirtyRegion != null)
      dirtyRegion.release();
    dirtyRegion = null;

    if (graphics != null) {
      graphics.dispose();
      graphics = null;
      // The offsets are zeroed along with the Graphics, so a later context starts untranslated.
      translateX = 0;
      translateY = 0;
    }

    /* Release drawing object references to break possible cycles */
    flushingSurface = null;
    graphicsSurface = null;
    surfaceAdapter = null;
    paintingSurface = null;
    rasterOpSurface = null;
    shapeSurface = null;
    rasterOpShapeSurface = null;

    if (offscreenBuffer != null) {
      offscreenBuffer.reset();
      offscreenBuffer = null;
    }

    sourceImage = null;
    surface = null;
    session = null;
  }

  /**
   * Set up the components needed to manage window painting.
   * 
   * @param session
   *          the session to notify.
   * @param source
   *          the frame source to draw from.
   * @param onChange
   *          value for flushOnChange
   * @param onIdle
   *          value for flushOnIdle
   * @param painter
   *          receiver of dirty rectangles; this canvas if null.
   * @param offscreen
   *          whether offscreen drawing is enabled
   * @param scaling
   *          whether image scaling is supported
   * @param syncFlag
   *          value for forceSync
   */
  protected void setup(Tile session, FrameSource source, boolean onChange, boolean onIdle,
                       QuadConsumer painter, boolean offscreen, boolean scaling, boolean syncFlag) {

    this.sourceImage = source;
    this.session = session;

    /* Set up image source and offscreen buffer */
    switch (source.getWidth()) {
    // Depths other than 8, 16 and 24 leave offscreenBuffer unset and pixelMask unchanged.
    case 8:
      pixelMask = 0xFF;
      offscreenBuffer = new TiledIndexedImageProducer(this.sourceImage);
      break;
    case 16:
      pixelMask = 0xFFFF;
      offscreenBuffer = new TiledDirectImageProducer(this.sourceImage);
      break;
    case 24:
      pixelMask = 0xFFFFFF;
      offscreenBuffer = new TiledDirectImageProducer(this.sourceImage);
      break;
    }

    /* Initialize flags and event hooks */
    flushOnChange = onChange;
    flushOnIdle = onIdle;
    forceSync = syncFlag;

    // A null painter routes dirty rects back into this canvas's own region.
    if (painter == null) {
      this.painter = this;
    } else {
      this.painter = painter;
    }

    /* Initialize dirty rect */
    dirtyBounds.x = 0;
    dirtyBounds.y = 0;
    // getDepth and getStride serve as width and height here, as they do in initScaling and
    // setDirtyRect.
    dirtyBounds.width = getDepth();
    dirtyBounds.height = getStride();
    dirtyRegion.setClip(dirtyBounds.x, dirtyBounds.y, dirtyBounds.width,
                        dirtyBounds.height);

    this.offscreenEnabled = offscreen;

    /* Initialize event hooks */
    initEventHooks();
    // This comes last because it reads sourceImage and may start the scaling thread.
    initScaling(scaling);
  }

  /**
   * Initialize event handlers
   */
  public void initEventHooks() {
    /* Install wheel mouse listener */
    if (PlatformInfo.isPluginJvm() && PlatformInfo.getOsFamilyId() != 4) {
      try {
        // Wheel classes are looked up by reflection. Any failure leaves the wheel off, and
        // processEvent then ignores wheel events.
        Class mouseWheelEventClass = Class.forName("java.awt.event.MouseWheelEvent");
        Field fId = mouseWheelEventClass.getField("MOUSE_WHEEL");
        mouseWheelId = fId.getInt(mouseWheelEventClass);
        Class awtVEvent = Class.forName("java.awt.AWTEvent");
        Field fMask = awtVEvent.getField("MOUSE_WHEEL_EVENT_MASK");
        // getLong on a static field ignores its argument.
        long mask = fMask.getLong(this.getClass());
        getUnitsToScroll = mouseWheelEventClass.getMethod("getUnitsToScroll", null);
        getWheelRotation = mouseWheelEventClass.getMethod("getWheelRotation", null);
        enableEvents(mask);
        wheelEnabled = true;
      } catch (Exception e) {
        wheelEnabled = false;
      }
    }

    /* Look up key location support */
    try {
      // Key location support is optional. On failure getKeyLocation may stay null, and key codes
      // are then not remapped.
      Class keyEventClass = Class.forName("java.awt.event.KeyEvent");

      getKeyLocation = keyEventClass.getMethod("getKeyLocation", null);
      Field fKeyLocationUnknown = keyEventClass.getField("KEY_LOCATION_UNKNOWN");
      keyLocationUnknown = fKeyLocationUnknown.getInt(keyEventClass);
      Field fKeyLocationStandard = keyEventClass.getField("KEY_LOCATION_STANDARD");
      keyLocationStandard = fKeyLocationStandard.getInt(keyEventClass);
      Field fKeyLocationLeft = keyEventClass.getField("KEY_LOCATION_LEFT");
      keyLocationLeft = fKeyLocationLeft.getInt(keyEventClass);
      Field fKeyLocationRight = keyEventClass.getField("KEY_LOCATION_RIGHT");
      keyLocationRight = fKeyLocationRight.getInt(keyEventClass);
      Field fKeyLocationNumpad = keyEventClass.getField("KEY_LOCATION_NUMPAD");
      keyLocationNumpad = fKeyLocationNumpad.getInt(keyEventClass);
    } catch (Exception e) {
    }

    AwtHelper.disableInputMethods(this);

    try {
      this.addMouseListener(this);
      this.addMouseMotionListener(this);
      this.addKeyListener(this);
      this.addFocusListener(this);
    } catch (Throwable e) {
    }
  }

  public void removeEventHooks() {
    try {
      this.removeMouseListener(this);
      this.removeMouseMotionListener(this);
      this.removeKeyListener(this);
      this.removeFocusListener(this);
    } catch (Throwable e) {
    }
  }

  /**
   * Ensure that we have a valid Graphics and its associated Image
   */
  protected synchronized Graphics ensureGraphics() {
    // && binds tighter than ||. The method returns at once, possibly with null, when both buffers
    // exist, when offscreen drawing is off, or while suspended.
    if (graphics != null && backImage != null || !(offscreenEnabled) || suspended)
      return graphics;

    /* Fetch the screen graphics context */
    if (graphics == null) {
      graphics = this.getGraphics();

      // A fresh Graphics starts untranslated, so the offsets are zeroed before resetTranslation
      // applies the scroll.
      translateX = 0;
      translateY = 0;
      resetTranslation();
      /* rescale current image */
      if (scaled) {
        // The scaled image needs a Graphics to be created, so the target is set again now.
        setScaleTarget(targetWidth, targetHeight, host);
      }

      /* Initialize drawing mode and color */
      if (graphics != null) {
        // A fresh Graphics starts in paint mode, so the saved XOR colors or the current color are
        // reapplied.
        if (!paintMode) {
          graphics.setColor(savedForeground);
          graphics.setXORMode(savedXorColor);
        } else {
          graphics.setColor(currentColor);
        }
      }
    }

    if (backImage == null) {
      backImage = createImage(offscreenBuffer);
    }

    return graphics;
  }

  public synchronized void resumeUpdates() {
    if (!suspended)
      return;
    suspended = false;
    // The repaint makes paint rebuild the buffers through ensureGraphics.
    this.repaint();
  }

  public synchronized void suspendUpdates() {
    // This is set first so ensureGraphics will not rebuild the buffers meanwhile.
    suspended = true;
    if (graphics != null) {
      graphics.dispose();
      graphics = null;
      translateX = 0;
      translateY = 0;
    }
    if (backImage != null) {
      backImage.flush();
    }
    backImage = null;
  }

  /**
   * Return whether this component is not hosted directly by a top-level window.
   */
  protected boolean isEmbedded() {
    // With no parent, or under a decorated Frame, the canvas counts as embedded.
    boolean embedded = true;
    Container c = getParent();
    if (c != null) {
      if (c instanceof Frame) {
        if (UndecoratedFrame.queryUndecorated((Frame) c)) {
          embedded = false;
        }
      } else if (c instanceof Window) {
        /* top level window */
        embedded = false;
      }
    }
    return embedded;
  }

  /**
   * Set whether or not the canvas is enabled.
   */
  public void setVisibleFlag(boolean enabled) {
    enabledFlag = enabled;
    // The current idle state is re-sent after the change.
    session.setIdle(inputIdle);
  }

  /**
   * Paint window.
   * 
   * @param graphics
   *          the Graphics to paint on.
   */
  public void update(Graphics graphics) {
    /* Suppress AWT background clears */
    paint(graphics);
  }

  /**
   * Get image update notifications.
   * 
   * @param image
   *          the image to monitor
   * @param infoflags
   *          values used for tracking image loads, width, height, frames, etc.
   * @param x
   *          The x coordinate.
   * @param y
   *          The y coordinate.
   * @param width
   *          the width of the drawing area.
   * @param height
   *          the height of the drawing area.
   */
  public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
    // Returning true keeps AWT sending further updates for the image.
    return true;
  }

  /* QuadConsumer implementation */

  public void flushAll() {
    // The whole dirtyBounds goes through painter, which may be another consumer.
    painter.accept(dirtyBounds.x, dirtyBounds.y, dirtyBounds.width, dirtyBounds.height);
    ensureGraphics();
    flushDirty();
  }

  public void acceptAndFlush(boolean deferred, int x, int y, int width, int height) {
    accept(x, y, width, height);
    ensureGraphics();
    // Deferred flushes go through the idle repaint countdown.
    if (deferred) {
      scheduleRepaint(false);
    } else {
      flushDirty();
    }
  }

  /**
   * Paint window.
   * 
   * @param graphics
   *          the Graphics to paint on.
   */
  public void paint(Graphics graphics) {
    Rectangle clipBounds = graphics.getClipBounds();
    ensureGraphics();

    if (enabledFlag) {
      if (scalingActive) {
        synchronized (this) {
          /*
           * map the clip rectangle to source coordinates
           */
          scratchRects[0].x = scrollX + clipBounds.x;
          scratchRects[0].y = scrollY + clipBounds.y;
          scratchRects[0].width = clipBounds.width;
          scratchRects[0].height = clipBounds.height;
          scaleRects(scratchRects);
          painter.accept(scratchRects[0].x, scratchRects[0].y, scratchRects[0].width, scratchRects[0].height);
        }
      } else {
        painter.accept(scrollX + clipBounds.x, scrollY + clipBounds.y, clipBounds.width, clipBounds.height);
      }

      /* Dump any dirty areas to screen */
      flushDirty();
    } else {
      // A disabled canvas shows white instead of remote content.
      graphics.setColor(Color.white);
      graphics.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
    }

  }

  public void setColorSpec(ColorPalette cmap) {
    // This forces the next createRenderer to look the color up in the new palette.
    cachedIndex = -1;
    currentColorSpec = cmap;

    offscreenBuffer.setSource(cmap);
    repaint();
  }

  /**
   * Discard current graphics instances and force a query of window state.
   */
  public synchronized void invalidateGraphics() {
    // ensureGraphics fetches a new context and zeroes the offsets, so the old translation is never
    // undone on it.
    graphics = null;
    repaint();
  }

  /**
   * Update timers.
   */
  void tick() {
    // Case 0 falls through into the decrement, so the counter reaches -1 and stops there. The idle
    // notice therefore fires once per reset. A count of IDLE_RESET (5) reaches 0 on the sixth
    // tick.
    switch (idleTicks) {
    case -1:
      break;
    case 0:
      /* If input idle, notify session of change */
      inputIdle = false;
      session.setIdle(inputIdle);

      flushIfVisible();
    default:
      /* Count down */
      idleTicks--;
    }

    /*
     * Apply periodic refresh check. Once the countdown runs out, paint the pending extent
     * and revert to dirty rect tracking.
     */
    if (flushCountdown-- == 0) {
      if (pendingWidth > 0 && pendingHeight > 0) {
        /*
         * Skip redraw if scaling is active, except in 8-bit
         */
        if (!scalingActive || currentColorSpec.getDepth() == 8) {
          accept(0, 0, pendingWidth, pendingHeight);
          flushDirty();
        }
        pendingWidth = 0;
        pendingHeight = 0;
        flushCountdown = -1;
        return;
      }
    }

    /*
     * Apply drawing countdown if either flushOnChange or flushOnIdle is enabled
     */
    if (flushOnChange || flushOnIdle) {
      // A countdown reaching 0 flushes once and parks at -1, which means no repaint is pending.
      switch (repaintCountdown) {
      case -1:
        break;
      case 0:
        flushDirty();
        repaintCountdown -= 1;
        return;
      default:
        repaintCountdown -= 1;
      }
    }
  }

  /**
   * Invoked when a component gains the keyboard focus.
   * 
   * @param evt
   *          event object
   */
  public void focusGained(java.awt.event.FocusEvent evt) {
    if (session != null) {
      session.onFocusGained();
    }
  }

  /**
   * Invoked when a component loses the keyboard focus.
   * 
   * @param evt
   *          event object
   */
  public void focusLost(java.awt.event.FocusEvent evt) {
    if (session != null) {
      session.onFocusLost();
    }
  }

  /**
   * Start tracking the up/down state of the current modifier key.
   * 
   * @param evt
   *          the event.
   */
  protected void sendKeyModifiers(KeyEvent evt) {
    KeyModifiers modifiers = KeyModifiersFactory.getInstance();
    int keyCode = translateKeyCode(evt);
    int id = evt.getID();
    int modifierBit = 0;
    int modifierState = 0;
    if (session != null)
      modifierState = session.getModifierState();

    // Left-hand bits are 0x1 Shift, 0x2 Ctrl and 0x8 Alt; the right-hand ones are 0x80, 0x100 and
    // 0x200. Any other key leaves modifierBit at 0 and sends no state.
    switch (keyCode) {
    case KeyEvent.VK_SHIFT:
      modifierBit = 0x1;
      break;
    case KeyEvent.VK_CONTROL:
      modifierBit = 0x2;
      break;
    case KeyEvent.VK_ALT:
      modifierBit = 0x8;
      break;
    case 161: // right Shift
      modifierBit = 0x80;
      break;
    case 163: // right Ctrl
      modifierBit = 0x100;
      break;
    case 165: // right Alt
      modifierBit = 0x200;
      break;
    }

    if (modifierBit != 0) {
      if (id == KeyEvent.KEY_PRESSED) {
        modifierState |= modifiers.refreshModifiers(modifierBit);
      } else if (id == KeyEvent.KEY_RELEASED) {
        modifierState &= ~modifiers.releaseModifiers(modifierBit);
      }

      session.sendModifierState(modifierState);
    }

    syncModifiers(evt);
  }

  /**
   * Resync up/down state of the current modifier set.
   * Tries to preserve modifierState whenever possible.
   * 
   * @param evt
   *          the event.
   */
  protected void syncModifiers(InputEvent evt) {
    KeyModifiers modifiers = KeyModifiersFactory.getInstance();
    int heldModifiers = 0;
    int modifierState = 0;
    if (session != null)
      modifierState = session.getModifierState();

    // A modifier is kept only when the event reports it down and the session already holds it;
    // with key location support the right-hand bit wins. Example: state 0x102 with Ctrl still down
    // and key location gives heldModifiers 0x100, so a change is sent. State 0x1 with Shift up
    // gives heldModifiers 0.
    if (evt.isControlDown() && ((modifierState & 0x2) != 0
        || (modifierState & 0x100) != 0)) {
      if (modifiers.hasKeyLocation()) {
        if ((modifierState & 0x100) != 0) {
          heldModifiers |= 0x100;
        } else {
          heldModifiers |= 0x2;
        }
      } else {
        heldModifiers |= 0x2;
      }
    }
    if (evt.isShiftDown() && ((modifierState & 0x1) != 0
        || (modifierState & 0x80) != 0)) {
      if (modifiers.hasKeyLocation()) {
        if ((modifierState & 0x80) != 0) {
          heldModifiers |= 0x80;
        } else {
          heldModifiers |= 0x1;
        }
      } else {
        heldModifiers |= 0x1;
      }
    }
    if (evt.isAltDown() && ((modifierState & 0x8) != 0
        || (modifierState & 0x200) != 0)) {
      if (modifiers.hasKeyLocation()) {
        if ((modifierState & 0x200) != 0) {
          heldModifiers |= 0x200;
        } else {
          heldModifiers |= 0x8;
        }
      } else {
        heldModifiers |= 0x8;
      }
    }

    if (evt.isMetaDown() && (modifierState & 0x4) != 0) {
      heldModifiers |= 0x4;
    }

    if (heldModifiers != modifierState) {
      session.sendModifierChange(heldModifiers);
    }
  }

  /**
   * Send a pointer move to the session.
   * 
   * @param x
   *          x coordinate.
   * @param y
   *          y coordinate.
   */
  public void sendPointerMove(int x, int y) {
    if (scaled) {
      pointBuffer[0].x = x;
      pointBuffer[0].y = y;
      scalePoints(pointBuffer);
      x = pointBuffer[0].x;
      y = pointBuffer[0].y;
    }
    session.movePointer(x, y);
  }

  /**
   * Send a left mouse button press to the session.
   * 
   * @param x
   *          x coordinate.
   * @param y
   *          y coordinate.
   */
  public void sendPointerPress(int x, int y) {
    if (scaled) {
      pointBuffer[0].x = x;
      pointBuffer[0].y = y;
      scalePoints(pointBuffer);
      x = pointBuffer[0].x;
      y = pointBuffer[0].y;
    }
    session.pressPointer(x, y);
  }

  /**
   * Send a left mouse button release to the session.
   * 
   * @param x
   *          x coordinate.
   * @param y
   *          y coordinate.
   */
  public void sendPointerRelease(int x, int y) {
    if (scaled) {
      pointBuffer[0].x = x;
      pointBuffer[0].y = y;
      scalePoints(pointBuffer);
      x = pointBuffer[0].x;
      y = pointBuffer[0].y;
    }
    session.releasePointer(x, y);
  }

  /**
   * Update the status of the right mouse button.
   * 
   * @param x
   *          x coordinate.
   * @param y
   *          y coordinate.
   */
  public void sendRightPress(int x, int y) {
    if (scaled) {
      pointBuffer[0].x = x;
      pointBuffer[0].y = y;
      scalePoints(pointBuffer);
      x = pointBuffer[0].x;
      y = pointBuffer[0].y;
    }
    session.pressRight(x, y);
  }

  public void sendRightRelease(int x, int y) {
    if (scaled) {
      pointBuffer[0].x = x;
      pointBuffer[0].y = y;
      scalePoints(pointBuffer);
      x = pointBuffer[0].x;
      y = pointBuffer[0].y;
    }
    session.releaseRight(x, y);
  }

  /**
   * Update the status of the middle mouse button.
   * 
   * @param x
   *          x coordinate.
   * @param y
   *          y coordinate.
   */
  public void sendMiddlePress(int x, int y) {
    if (scaled) {
      pointBuffer[0].x = x;
      pointBuffer[0].y = y;
      scalePoints(pointBuffer);
      x = pointBuffer[0].x;
      y = pointBuffer[0].y;
    }
    session.pressMiddle(x, y);
  }

  public void sendMiddleRelease(int x, int y) {
    if (scaleSupported) {
      pointBuffer[0].x = x;
      pointBuffer[0].y = y;
      scalePoints(pointBuffer);
      x = pointBuffer[0].x;
      y = pointBuffer[0].y;
    }
    session.releaseMiddle(x, y);
  }

  public void sendClick(int x, int y) {
    if (scaleSupported) {
      pointBuffer[0].x = x;
      pointBuffer[0].y = y;
      scalePoints(pointBuffer);
      x = pointBuffer[0].x;
      y = pointBuffer[0].y;
    }
    session.clickPointer(x, y);
  }

  /* MouseListener interface */

  /**
   * Send a mouse click to the remote.
   * 
   * @param evt
   *          the event.
   */
  public void mouseClicked(MouseEvent evt) {
    if (session == null)
      return;

    int x = evt.getX();
    int y = evt.getY();

    sendClick(x, y);
  }

  /**
   * Pass the mouse press to the remote.
   * 
   * @param evt
   *          the event.
   */
  public void mousePressed(MouseEvent evt) {
    if (session == null)
      return;

    // Focus is taken on press so that following key events reach this canvas.
    this.requestFocus();

    int modifiers = evt.getModifiers();
    if (modifierSync)
      syncModifiers(evt);

    // A left press is sent only if the session does not already hold left. When osFamily is 4 it
    // also requires no other button bit in the event.
    if (osFamily != 4 && (modifiers & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK
        && !session.isLeftHeld()) {
      sendPointerPress(evt.getX(), evt.getY());
    }
    else if (osFamily == 4 && !session.isLeftHeld()
        && (modifiers & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK
        && (modifiers & InputEvent.BUTTON2_MASK) != InputEvent.BUTTON2_MASK
        && (modifiers & InputEvent.BUTTON3_MASK) != InputEvent.BUTTON3_MASK) {
      sendPointerPress(evt.getX(), evt.getY());
    }
    else if ((modifiers & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK
        && !session.isRightHeld()) {
      sendRightPress(evt.getX(), evt.getY());
    } else if ((modifiers & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK
        && !session.isMiddleHeld()) {
      sendMiddlePress(evt.getX(), evt.getY());
    } else {
      // An event with no recognized button bit falls back to a left press.
      if (!session.isLeftHeld()) {
        sendPointerPress(evt.getX(), evt.getY());
      }
    }

    // A press marks input active and restarts the idle countdown run by tick.
    inputIdle = true;
    idleTicks = IDLE_RESET;
  }

  /**
   * Process mouse button release.
   * 
   * @param evt
   *          the event.
   */
  public void mouseReleased(MouseEvent evt) {
    if (session == null)
      return;

    int modifiers = evt.getModifiers();
    if (modifierSync)
      syncModifiers(evt);

    if (session.isMiddleHeld()
        && (modifiers & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
      sendMiddleRelease(evt.getX(), evt.getY());
    } else if (session.isRightHeld()
        && (modifiers & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK) {
      sendRightRelease(evt.getX(), evt.getY());
    }
    else if (osFamily != 4
        && session.isLeftHeld()
        && (modifiers & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
      sendPointerRelease(evt.getX(), evt.getY());
    }
    else if (osFamily == 4 && session.isLeftHeld()
        && (modifiers & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK
        && (modifiers & InputEvent.BUTTON2_MASK) != InputEvent.BUTTON2_MASK
        && (modifiers & InputEvent.BUTTON3_MASK) != InputEvent.BUTTON3_MASK) {
      sendPointerRelease(evt.getX(), evt.getY());
    } else {
      // The fallback releases each held button whose bit is absent from the event.
      if (session.isLeftHeld()
          && (modifiers & InputEvent.BUTTON1_MASK) == 0) {
        sendPointerRelease(evt.getX(), evt.getY());
      }

      if (session.isRightHeld()
          && (modifiers & InputEvent.BUTTON2_MASK) == 0) {
        sendRightRelease(evt.getX(), evt.getY());
      }

      if (session.isMiddleHeld()
          && (modifiers & InputEvent.BUTTON3_MASK) == 0) {
        sendMiddleRelease(evt.getX(), evt.getY());
      }
    }

    idleTicks = IDLE_RESET;
  }

  public void mouseEntered(MouseEvent evt) {
    if (session == null)
      return;

    handleComponentEnter(evt);
  }

  public void mouseExited(MouseEvent evt) {
    if (session == null)
      return;

    // As on enter: while embedded, events from another component only drop pointer tracking.
    if (evt.getComponent() != this && isEmbedded()) {
      session.setPointerTracked(false);
    } else {
      session.onPointerLeave();
    }
  }

  /* MouseMotionListener interface */

  public void mouseDragged(MouseEvent evt) {
    if (session == null)
      return;

    sendPointerMove(evt.getX(), evt.getY());
  }

  public void mouseMoved(MouseEvent evt) {
    if (session == null)
      return;
    sendPointerMove(evt.getX(), evt.getY());
  }

  /**
   * Map right-hand modifier keys and keypad Enter to their own key codes.
   */
  protected int translateKeyCode(KeyEvent evt) {
    int keyCode = evt.getKeyCode();
    int keyLoc = KeyEvent.KEY_LOCATION_UNKNOWN;

    // Without key location support, codes pass through unchanged. If the call fails, keyLoc stays
    // KEY_LOCATION_UNKNOWN.
    if (getKeyLocation != null) {
      try {
        Integer location = (Integer) getKeyLocation.invoke(evt, null);
        keyLoc = location.intValue();
      } catch (Exception e) {
      }

      switch (keyCode) {
      case KeyEvent.VK_SHIFT:
        if (keyLoc == keyLocationRight) {
          keyCode = 161; // right Shift
        }
        break;
      case KeyEvent.VK_ALT:
        if (keyLoc == keyLocationRight) {
          keyCode = 165; // right Alt
        }
        break;
      case KeyEvent.VK_CONTROL:
        if (keyLoc == keyLocationRight) {
          keyCode = 163; // right Ctrl
        }
        break;
      case KeyEvent.VK_ENTER: {
        if (keyLoc == keyLocationNumpad) {
          keyCode = 176; // keypad Enter
        }
        break;
      }
      }
    }

    return keyCode;
  }

  /**
   * Send a key press to the session.
   * 
   * @param evt
   *          the event.
   */
  public void handleKeyDown(KeyEvent evt) {
    if (session == null)
      return;

    inputIdle = true;
    idleTicks = -1;

    char keyChar = evt.getKeyChar();
    int keyCode = translateKeyCode(evt);
    // A keyTyped event carries VK_UNDEFINED as its key code, so the code is taken from the held
    // press.
    if (keyCode == KeyEvent.VK_UNDEFINED && pendingKeyEvent != null)
      keyCode = translateKeyCode(pendingKeyEvent);

    sendKeyModifiers(evt);

    // This is read after sendKeyModifiers, so a right-hand modifier pressed by this event is
    // already in the state.
    int modifierState = session.getModifierState();

    /*
     * Use right-hand codes while right-hand modifiers are down
     */
    switch (keyCode) {
    case KeyEvent.VK_SHIFT:
      if ((modifierState & 0x80) != 0)
        keyCode = 161;
      break;
    case KeyEvent.VK_CONTROL:
      if ((modifierState & 0x100) != 0)
        keyCode = 163;
      break;
    case KeyEvent.VK_ALT:
      if ((modifierState & 0x200) != 0)
        keyCode = 177;
      break;
    }

    switch (keyCode) {
    case KeyEvent.VK_CANCEL:
    case KeyEvent.VK_SHIFT:
    case KeyEvent.VK_CONTROL:
    case KeyEvent.VK_ALT:
    case KeyEvent.VK_MULTIPLY:
    case KeyEvent.VK_ADD:
    case KeyEvent.VK_SEPARATOR:
    case KeyEvent.VK_SUBTRACT:
    case KeyEvent.VK_DIVIDE:
    case 161: // right Shift
    case 163: // right Ctrl
    case 165: // right Alt
      session.sendKeyPress(keyCode);
      break;
    case KeyEvent.VK_ENTER:
    case KeyEvent.VK_TAB:
    case KeyEvent.VK_ESCAPE:
    case KeyEvent.VK_SPACE:
    case KeyEvent.VK_BACK_SPACE:
      /*
       * Send key code together with the character when they differ.
       */
      if (keyChar != KeyEvent.CHAR_UNDEFINED && keyChar != KeyEvent.VK_UNDEFINED) {
        if (keyChar != keyCode) {
          session.sendKeyCharPress(keyCode, keyChar);
        } else {
          session.sendKeyPress(keyCode);
        }
      } else {
        session.sendKeyPress(keyCode);
      }

      break;
    case KeyEvent.VK_NUMPAD0: // KEYPAD_0
    case KeyEvent.VK_NUMPAD1: // KEYPAD_1
    case KeyEvent.VK_NUMPAD2: // KEYPAD_2
    case KeyEvent.VK_NUMPAD3: // KEYPAD_3
    case KeyEvent.VK_NUMPAD4: // KEYPAD_4
    case KeyEvent.VK_NUMPAD5: // KEYPAD_5
    case KeyEvent.VK_NUMPAD6: // KEYPAD_6
    case KeyEvent.VK_NUMPAD7: // KEYPAD_7
    case KeyEvent.VK_NUMPAD8: // KEYPAD_8
    case KeyEvent.VK_NUMPAD9: // KEYPAD_9
    case KeyEvent.VK_DECIMAL: // KEYPAD_DOT
    case 176: // KEYPAD_ENTER
      /* Send keypad characters with char enabled */
      session.sendKeyCharPress(keyCode, keyChar);
      break;

    // When scaling is supported, Scroll Lock toggles local scaling and is not forwarded.
    // keyReleased swallows its release the same way.
    case KeyEvent.VK_SCROLL_LOCK: // Toggle local scaling on Scroll Lock
      if (scaleSupported) {
        scaled = !scaled;
        setScaled(scaled);
        host.setFullSize(scaled);
        this.repaint();
        this.requestFocus();
      } else {
        session.sendKeyPress(keyCode);
      }
      break;

    default:
      /*
       * Send the character if known, else map the key code locally.
       */
      if (keyChar != KeyEvent.CHAR_UNDEFINED && keyChar != KeyEvent.VK_UNDEFINED) {
        session.sendCharPress(keyChar);
      } else {
        // With no character, the key is mapped with Shift taken from either side. A 0 result means
        // unmapped, and the raw code is sent.
        char mappedChar = 0;
        mappedChar = KeyMapperFactory.getInstance().mapKey(keyCode,
                                                           ((modifierState & 0x1) != 0)
                                                               || ((modifierState & 0x80) != 0));
        if (mappedChar != 0) {
          session.sendCharPress(mappedChar);
        } else {
          session.sendKeyPress(keyCode);
        }
      }

      break;
    }

    // The event is consumed so AWT does not process it further.
    evt.consume();
  }

  /**
   * Pass the keyboard event on to be interpreted.
   * 
   * @param evt
   *          the event.
   */
  public void keyTyped(KeyEvent evt) {
    if (!shouldDeliver(evt, true)) {
      handleKeyDown(evt);
    }

    // The held press is dropped either way, so keyReleased will not send it again.
    pendingKeyEvent = null;
  }

  /*
   * Determine whether the key is a modifier key
   */
  public boolean isModifierKey(KeyEvent evt) {
    boolean modifierKey = false;
    switch (evt.getKeyCode()) {
    case KeyEvent.VK_CONTROL:
    case KeyEvent.VK_ALT:
    case KeyEvent.VK_SHIFT:
    case KeyEvent.VK_META:
    case KeyEvent.VK_CAPS_LOCK:
    case KeyEvent.VK_ALT_GRAPH:
      modifierKey = true;
      break;
    }
    return modifierKey;
  }

  /*
   * Determine whether a dead key was pressed
   */
  public boolean isFunctionKey(KeyEvent evt) {
    boolean funcKey = false;
    switch (evt.getKeyCode()) {
    case KeyEvent.VK_DEAD_GRAVE:
    case KeyEvent.VK_DEAD_ACUTE:
    case KeyEvent.VK_DEAD_CIRCUMFLEX:
    case KeyEvent.VK_DEAD_TILDE:
    case KeyEvent.VK_DEAD_MACRON:
    case KeyEvent.VK_DEAD_BREVE:
    case KeyEvent.VK_DEAD_ABOVEDOT:
    case KeyEvent.VK_DEAD_DIAERESIS:
    case KeyEvent.VK_DEAD_ABOVERING:
    case KeyEvent.VK_DEAD_DOUBLEACUTE:
    case KeyEvent.VK_DEAD_CARON:
    case KeyEvent.VK_DEAD_CEDILLA:
    case KeyEvent.VK_DEAD_OGONEK:
    case KeyEvent.VK_DEAD_IOTA:
    case KeyEvent.VK_DEAD_VOICED_SOUND:
    case KeyEvent.VK_DEAD_SEMIVOICED_SOUND:
      funcKey = true;
      break;
    }
    return funcKey;
  }

  /*
   * Determine whether the key is Shift-0, or Ctrl-M on the plug-in JVM.
   */
  static boolean isShiftedDigit(KeyEvent evt) {
    if (evt.isShiftDown()) {
      switch (evt.getKeyCode()) {
      case KeyEvent.VK_0:
        return true;
      }
    } else if (PlatformInfo.isPluginJvm() && evt.isControlDown() && !evt.isAltDown()) {
      switch (evt.getKeyCode()) {
      case KeyEvent.VK_M:
        return true;
      }
    }
    return false;
  }

  /*
   * Determine whether the key is a non-character key
   */
  static boolean isSpecialKey(KeyEvent evt) {
    boolean specialKey = false;
    switch (evt.getKeyCode()) {
    case KeyEvent.VK_BACK_SPACE:
    case KeyEvent.VK_TAB:
    case KeyEvent.VK_ENTER:
    case KeyEvent.VK_PAUSE:
    case KeyEvent.VK_CAPS_LOCK:
    case KeyEvent.VK_KANA:
    case KeyEvent.VK_FINAL:
    case KeyEvent.VK_KANJI:
    case KeyEvent.VK_ESCAPE:
    case KeyEvent.VK_CONVERT:
    case KeyEvent.VK_NONCONVERT:
    case KeyEvent.VK_ACCEPT:
    case KeyEvent.VK_MODECHANGE:
    case KeyEvent.VK_PAGE_UP:
    case KeyEvent.VK_PAGE_DOWN:
    case KeyEvent.VK_END:
    case KeyEvent.VK_HOME:
    case KeyEvent.VK_LEFT:
    case KeyEvent.VK_UP:
    case KeyEvent.VK_RIGHT:
    case KeyEvent.VK_DOWN:
    case KeyEvent.VK_NUMPAD0:
    case KeyEvent.VK_NUMPAD1:
    case KeyEvent.VK_NUMPAD2:
    case KeyEvent.VK_NUMPAD3:
    case KeyEvent.VK_NUMPAD4:
    case KeyEvent.VK_NUMPAD5:
    case KeyEvent.VK_NUMPAD6:
    case KeyEvent.VK_NUMPAD7:
    case KeyEvent.VK_NUMPAD8:
    case KeyEvent.VK_NUMPAD9:
    case KeyEvent.VK_F1:
    case KeyEvent.VK_F2:
    case KeyEvent.VK_F3:
    case KeyEvent.VK_F4:
    case KeyEvent.VK_F5:
    case KeyEvent.VK_F6:
    case KeyEvent.VK_F7:
    case KeyEvent.VK_F8:
    case KeyEvent.VK_F9:
    case KeyEvent.VK_F10:
    case KeyEvent.VK_F11:
    case KeyEvent.VK_F12:
    case KeyEvent.VK_DELETE:
    case KeyEvent.VK_NUM_LOCK:
    case KeyEvent.VK_SCROLL_LOCK:
    case KeyEvent.VK_PRINTSCREEN:
    case KeyEvent.VK_INSERT:
    case KeyEvent.VK_HELP:
    case KeyEvent.VK_KP_UP:
    case KeyEvent.VK_KP_DOWN:
    case KeyEvent.VK_KP_LEFT:
    case KeyEvent.VK_KP_RIGHT:
    case KeyEvent.VK_ALPHANUMERIC:
    case KeyEvent.VK_KATAKANA:
    case KeyEvent.VK_HIRAGANA:
    case KeyEvent.VK_FULL_WIDTH:
    case KeyEvent.VK_HALF_WIDTH:
    case KeyEvent.VK_ROMAN_CHARACTERS:
    case KeyEvent.VK_ALL_CANDIDATES:
    case KeyEvent.VK_PREVIOUS_CANDIDATE:
    case KeyEvent.VK_CODE_INPUT:
    case KeyEvent.VK_JAPANESE_KATAKANA:
    case KeyEvent.VK_JAPANESE_HIRAGANA:
    case KeyEvent.VK_JAPANESE_ROMAN:
    case KeyEvent.VK_KANA_LOCK:
    case KeyEvent.VK_INPUT_METHOD_ON_OFF:
    case KeyEvent.VK_COMPOSE:
    case KeyEvent.VK_ALT_GRAPH:
    case KeyEvent.VK_STOP:
    case KeyEvent.VK_AGAIN:
    case KeyEvent.VK_PROPS:
    case KeyEvent.VK_UNDO:
    case KeyEvent.VK_COPY:
    case KeyEvent.VK_PASTE:
    case KeyEvent.VK_FIND:
    case KeyEvent.VK_CUT:
      specialKey = true;
      break;
    }
    return specialKey;
  }

  /**
   * keyPressed asks with seenChar false: modifier, special and shifted-digit keys are sent at once
   * and set consumeKeyFlag, and other keys are held in pendingKeyEvent. keyTyped asks with
   * seenChar true, reads and clears the flag, and sends itself only when the press was held.
   * consumeKeyFlag is static, so every RemoteCanvas shares it.
   */
  public boolean shouldDeliver(KeyEvent evt, boolean seenChar) {
    if (seenChar) {
      /* report and clear the flag set by the last key press */
      boolean deliver = consumeKeyFlag;
      consumeKeyFlag = false;
      return deliver;
    }

    if (isModifierKey(evt)) {
      consumeKeyFlag = true;
    } else if (isSpecialKey(evt)) {
      consumeKeyFlag = true;
    } else if (isShiftedDigit(evt)) {
      consumeKeyFlag = true;
    } else {
      /* Wait for keyTyped for other keys */
      consumeKeyFlag = false;
    }

    return consumeKeyFlag;
  }

  /**
   * Cache key press event.
   * 
   * @param evt
   *          the event.
   */
  public void keyPressed(KeyEvent evt) {
    if (session == null)
      return;

    // Delivered presses are sent now; others wait for keyTyped or keyReleased.
    if (shouldDeliver(evt, false)) {
      handleKeyDown(evt);
    } else {
      /* hold the key press until keyTyped or keyReleased */
      pendingKeyEvent = evt;
    }
  }

  /**
   * Process key release.
   * 
   * @param evt
   *          the event.
   */
  public void keyReleased(KeyEvent evt) {
    if (session == null)
      return;

    idleTicks = IDLE_RESET;

    /* Deliver queued key press */
    if (pendingKeyEvent != null)
      handleKeyDown(pendingKeyEvent);
    pendingKeyEvent = null;

    char keyChar = evt.getKeyChar();
    int keyCode = translateKeyCode(evt);

    // State is read before sendKeyModifiers clears the released bit, so releasing right Shift
    // still maps to code 161. handleKeyDown reads it only after the bit is set.
    int modifierState = session.getModifierState();

    switch (keyCode) {
    case KeyEvent.VK_SHIFT:
      if ((modifierState & 0x80) != 0)
        keyCode = 161;
      break;
    case KeyEvent.VK_CONTROL:
      if ((modifierState & 0x100) != 0)
        keyCode = 163;
      break;
    case KeyEvent.VK_ALT:
      if ((modifierState & 0x200) != 0)
        keyCode = 177;
      break;
    }

    sendKeyModifiers(evt);

    switch (keyCode) {
    case KeyEvent.VK_CANCEL:
    case KeyEvent.VK_SHIFT:
    case KeyEvent.VK_CONTROL:
    case KeyEvent.VK_ALT:
    case KeyEvent.VK_MULTIPLY:
    case KeyEvent.VK_ADD:
    case KeyEvent.VK_SEPARATOR:
    case KeyEvent.VK_SUBTRACT:
    case KeyEvent.VK_DIVIDE:
    case 161: // right Shift
    case 163: // right Ctrl
    case 165: // right Alt
      session.sendKeyRelease(keyCode);
      break;

    case KeyEvent.VK_ENTER:
    case KeyEvent.VK_TAB:
    case KeyEvent.VK_ESCAPE:
    case KeyEvent.VK_SPACE:
    case KeyEvent.VK_BACK_SPACE:
      if (keyChar != KeyEvent.CHAR_UNDEFINED && keyChar != KeyEvent.VK_UNDEFINED
          && keyChar != keyCode) {
        session.sendKeyCharRelease(keyCode, keyChar);
      } else {
        session.sendKeyRelease(keyCode);
      }
      break;

    case KeyEvent.VK_NUMPAD0: // KEYPAD_0
    case KeyEvent.VK_NUMPAD1: // KEYPAD_1
    case KeyEvent.VK_NUMPAD2: // KEYPAD_2
    case KeyEvent.VK_NUMPAD3: // KEYPAD_3
    case KeyEvent.VK_NUMPAD4: // KEYPAD_4
    case KeyEvent.VK_NUMPAD5: // KEYPAD_5
    case KeyEvent.VK_NUMPAD6: // KEYPAD_6
    case KeyEvent.VK_NUMPAD7: // KEYPAD_7
    case KeyEvent.VK_NUMPAD8: // KEYPAD_8
    case KeyEvent.VK_NUMPAD9: // KEYPAD_9
    case KeyEvent.VK_DECIMAL: // KEYPAD_DOT
    case 176: // KEYPAD_ENTER
      /* Send keypad characters with char enabled */
      session.sendKeyCharRelease(keyCode, keyChar);
      break;

    case KeyEvent.VK_SCROLL_LOCK:
      if (!scaleSupported) {
        session.sendKeyRelease(keyCode);
      }
      break;

    case KeyEvent.VK_PRINTSCREEN:
      // Every remote key is released before the Print Screen release is sent.
      session.releaseAllKeys();
      session.sendKeyRelease(keyCode);
      break;

    default:
      if (keyChar != KeyEvent.CHAR_UNDEFINED && keyChar != KeyEvent.VK_UNDEFINED) {
        session.sendCharRelease(keyChar);
      } else {
        char mappedChar = 0;
        mappedChar = KeyMapperFactory.getInstance().mapKey(keyCode,
                                                           ((modifierState & 0x1) != 0)
                                                               || ((modifierState & 0x80) != 0));

        if (mappedChar != 0) {
          session.sendCharRelease(mappedChar);
        } else {
          session.sendKeyRelease(keyCode);
        }
      }

      break;
    }

    evt.consume();

  }

  /* WindowListener implementation */

  @Override
  public void windowActivated(WindowEvent evt) {
    if (PlatformInfo.getOsFamilyId() == 1) {
      handleComponentEnter(evt);
    }

    if (session != null)
      session.onWindowActivated();
  }

  @Override
  public void windowClosed(WindowEvent evt) {
    if (session != null)
      session.onWindowClosed();
  }

  @Override
  public void windowClosing(WindowEvent evt) {
    if (session != null)
      session.onWindowClosing();
  }

  @Override
  public void windowDeactivated(WindowEvent evt) {
    if (session != null)
      session.onWindowDeactivated();
  }

  @Override
  public void windowDeiconified(WindowEvent evt) {
    if (session != null)
      session.onWindowDeiconified();
  }

  @Override
  public void windowIconified(WindowEvent evt) {
    if (session != null)
      session.onWindowIconified();
  }

  @Override
  public void windowOpened(WindowEvent evt) {
    if (session != null)
      session.onWindowOpened();
  }

  /* ComponentListener implementation */

  /**
   * Signal that the component was hidden.
   * 
   * @param evt
   *          the event.
   */
  public void componentHidden(ComponentEvent evt) {
    if (session != null)
      session.onComponentHidden();
  }

  /**
   * Signal that the component was moved.
   * 
   * @param evt
   *          the event.
   */
  public void componentMoved(ComponentEvent evt) {
    if (session != null && (PlatformInfo.getOsFamilyId() == 1 || PlatformInfo.isPluginJvm())
        && isEmbedded()) {
      handleComponentEnter(evt);
      session.onFocusGained();
    }

    if (session != null)
      session.onComponentMoved(evt.getComponent().getBounds());
  }

  /**
   * Signal window resize.
   * 
   * @param evt
   *          the event.
   */
  public void componentResized(ComponentEvent evt) {
    if (session != null)
      session.onComponentResized(evt.getComponent().getBounds());
  }

  /**
   * Signal that the component was shown.
   * 
   * @param evt
   *          the event.
   */
  public void componentShown(ComponentEvent evt) {
    if (session != null)
      session.onComponentShown();
  }

  private void handleComponentEnter(ComponentEvent evt) {
    // Events from another component while embedded only toggle pointer tracking; otherwise the
    // session gets an enter.
    if (evt.getComponent() != this && isEmbedded()) {
      session.setPointerTracked(true);
    } else {
      session.onPointerEnter();
    }
  }

  /* Internal methods */

  void setRepaintEnabled(boolean enabled) {
    // Only a change has any effect. Re-enabling flushes whatever built up meanwhile.
    if (repaintEnabled != enabled) {
      repaintEnabled = enabled;
      if (repaintEnabled)
        flushDirty();
    }
  }

  void setMouseVisible(boolean visible) {
    visibleFlag = visible;
  }

  /**
   * Check whether the raster operation of the graphics state, applied with its plane mask, yields
   * a single solid color. If so, the color index is stored in solidIndex.
   * 
   * @param info
   *          drawing operation data
   * @return true if the operation is a solid fill
   */
  protected final boolean trySolidFill(TileInfo info) {
    /*
     * Each raster operation is expressed as (D & and) ^ xor, with S the source color.
     */
    int foreground = info.foreground;
    // inverted is the complement of foreground limited to the pixel depth. For example,
    // foreground 0x12 in 8-bit gives 0xED.
    int inverted = ~info.foreground & pixelMask;

    int andValue;
    int xorValue;

    // The function selects one of sixteen raster operations. Values outside 0 to 15 behave like case 0.
    switch (info.function) {
    case 0:
      andValue = 0;
      xorValue = 0;
      break;
    case 1:
      andValue = foreground;
      xorValue = 0;
      break;
    case 2:
      andValue = foreground;
      xorValue = foreground;
      break;
    case 3:
      andValue = 0;
      xorValue = foreground;
      break;
    case 4:
      andValue = inverted;
      xorValue = 0;
      break;
    case 5:
      andValue = ~0;
      xorValue = 0;
      break;
    case 6:
      andValue = ~0;
      xorValue = foreground;
      break;
    case 7:
      andValue = inverted;
      xorValue = foreground;
      break;
    case 8:
      andValue = inverted;
      xorValue = inverted;
      break;
    case 9:
      andValue = ~0;
      xorValue = inverted;
      break;
    case 10:
      andValue = ~0;
      xorValue = ~0;
      break;
    case 11:
      andValue = inverted;
      xorValue = ~0;
      break;
    case 12:
      andValue = 0;
      xorValue = inverted;
      break;
    case 13:
      andValue = foreground;
      xorValue = inverted;
      break;
    case 14:
      andValue = foreground;
      xorValue = ~0;
      break;
    case 15:
      andValue = 0;
      xorValue = ~0;
      break;
    default:
      andValue = 0;
      xorValue = 0;
      break;
    }

    // vval is zero only when planeMask has every bit set (-1) and andValue is zero; only then does the
    // result ignore the destination and leave one color. Example: 8-bit, foreground 0x12, function 12
    // gives inverted 0xED, andValue 0, xorValue 0xED, and planeMask -1 gives solidIndex 0xED.
    int vval = ~info.planeMask | andValue;
    int uval = info.planeMask & xorValue;
    if (vval == 0) {
      solidIndex = uval & pixelMask;
      return true;
    } else {
      return false;
    }

  }

  /**
   * Set the current color from a color index.
   * 
   */
  private void applyColorIndex(int colorIndex) {
    currentColor = currentColorSpec.getColor(colorIndex);
    cachedIndex = colorIndex;
  }

  /**
   * Set Graphics paint mode and current color.
   * 
   */
  private synchronized void restorePaintMode() {
    if (graphics != null) {
      if (!paintMode) {
        graphics.setPaintMode();
        paintMode = true;
      }
      graphics.setColor(currentColor);
    }
  }

  /**
   * Set Graphics xor ops.
   * 
   */
  private synchronized void setXorColors(Color fg, Color bg) {
    if (graphics != null) {
      graphics.setColor(fg);
      graphics.setXORMode(bg);
    }
    paintMode = false;
    savedForeground = fg;
    savedXorColor = bg;
  }

  /**
   * Set Graphics xor mode.
   * 
   */
  private void setXorWhiteBlack() {
    setXorColors(Color.white, Color.black);
  }

  /**
   * Set Graphics xor mode.
   * 
   */
  private void setXorCurrentBlack() {
    setXorColors(currentColor, Color.black);
  }

  public FrameRenderer createRenderer(TileInfo info) {
    /* Set up renderer for source video frame */
    surface = sourceImage.createRenderer(info);

    FrameRenderer renderer = surfaceAdapter;

    /* Synchronize local state */
    planeMask = info.planeMask;
    function = info.function;
    foregroundIndex = info.foreground;

    /* Sync current color */
    if (cachedIndex != foregroundIndex) {
      applyColorIndex(foregroundIndex);
    }

    if (enabledFlag && visibleFlag && info.fillStyle == 0) {
      /* Check for single color */
      if (trySolidFill(info)
          && info.planeMask == -1
          && currentColorSpec.isWebSafe(info.foreground)
          && !scalingActive) {
        renderer = graphicsSurface;
        if (cachedIndex != solidIndex) {
          applyColorIndex(solidIndex);
        }
        /* ensure XORs don't mess up fill color */
        restorePaintMode();
      }
      /* update on IdleEvent */
      else if (!flushOnChange) {
        // Without flushOnChange, drawing flushes as it goes, or only collects while repaint is
        // disabled.
        if (repaintEnabled) {
          renderer = flushingSurface;
        } else {
          renderer = surfaceAdapter;
        }
      }
      /* IF inputIdle, update screen immediately */
      else if (inputIdle) {
        renderer = flushingSurface;
      }
      else if (info.planeMask != -1 && info.function != 10 && info.function != 6) {
        if (scalingActive) {
          renderer = rasterOpShapeSurface;
        } else {
          renderer = rasterOpSurface;
        }
      } else {
        if (scalingActive) {
          renderer = shapeSurface;
        } else {
          renderer = paintingSurface;
        }

        /* Set XOR mode for the raster operation */
        switch (info.function) {
        case 10:
          setXorWhiteBlack();
          break;
        case 6:
          setXorCurrentBlack();
          break;
        default:
          restorePaintMode();
          break;
        }
      }
    } else if (repaintEnabled && enabledFlag) {
      renderer = flushingSurface;
    } else {
      renderer = surfaceAdapter;
    }

    return renderer;
  }

  /* FrameSource implementation */
  // Under the FrameSource names these give the bits per pixel and the row stride of the source,
  // as every other FrameSource does; before setup they are the component's own size.
  public int getWidth() {
    if (sourceImage == null)
      return super.getWidth();
    return sourceImage.getWidth();
  }

  public int getHeight() {
    if (sourceImage == null)
      return super.getHeight();
    return sourceImage.getHeight();
  }

  public int getDepth() {
    return sourceImage.getDepth();
  }

  public int getStride() {
    return sourceImage.getStride();
  }

  public byte[] getPixels() {
    return sourceImage.getPixels();
  }

  public byte[][] getByteRows() {
    return sourceImage.getByteRows();
  }

  public int[][] getIntRows() {
    return sourceImage.getIntRows();
  }

  public void clearDirty() {
    dirtyRegion.reset();
  }

  public void flushRegion(int x1, int y1, int x2, int y2) {
    /*
     * ensure width and height are positive
     */
    if (y1 < y2) {
      if (x1 < x2) {
        // Corners are inclusive and may come in either order. For example, (10, 5) to (3, 8)
        // becomes accept(3, 5, 8, 4).
        painter.accept(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
      } else {
        painter.accept(x2, y1, x1 - x2 + 1, y2 - y1 + 1);
      }
    } else {
      if (x1 < x2) {
        painter.accept(x1, y2, x2 - x1 + 1, y1 - y2 + 1);
      } else {
        painter.accept(x2, y2, x1 - x2 + 1, y1 - y2 + 1);
      }
    }
  }

  public synchronized final void accept(int x, int y, int width, int height) {
    // Drawing and the AWT thread both add to dirtyRegion, hence the lock.
    dirtyRegion.addRegion(x, y, width, height);
  }

  /**
   * Dump pending output if needed
   */
  protected void flushOutput() {
    if (debugFlush)
      System.out.flush();
  }

  /**
   * Reset the repaint countdown to wait for packet to stop arriving
   */
  protected final void touchIdleTimer() {
    // Only a running countdown is pushed back; an expired one is not restarted.
    if (flushCountdown > 0) {
      flushCountdown = DELAY_BATCH;
    }
  }

  /**
   * Grow the pending extent to be repainted
   */
  protected void markDirtyExtent(int width, int height) {
    // The extent is anchored at (0, 0) and only grows until tick paints and resets it.
    if (width > pendingWidth)
      pendingWidth = width;
    if (height > pendingHeight)
      pendingHeight = height;

    /* Don't redraw for a few ticks after last packet seen */
    flushCountdown = DELAY_BATCH;
  }

  /**
   * Set the offscreen buffer bounds and call drawImage. Synchronized so a
   * half-rendered buffer is not drawn.
   */
  private synchronized void drawBackBuffer(int x, int y, int width, int height) {
    offscreenBuffer.setBounds(x, y, width, height);
    if (graphics != null) {
      /* restore paint mode */
      if (!paintMode) {
        graphics.setPaintMode();
      }

      if (scalingActive) {
        queueDirtyScaled(x, y, width, height);
      } else {
        graphics.drawImage(backImage, x, y, null);
        // Flushing drops the produced pixels, so the next draw pulls fresh data for its new
        // bounds.
        backImage.flush();
      }

      /* Restore XOR mode */
      if (!paintMode) {
        graphics.setColor(savedForeground);
        graphics.setXORMode(savedXorColor);
      }
    }
  }

  /**
   * Paint the screen from the background buffer. Draws from each dirty rectangle in the
   * dirty rectangle queue to the main graphics buffer.
   */
  protected synchronized void flushDirty() {
    if (dirtyRegion.isDirty() && graphics != null && enabledFlag) {
      // When the region reports itself covered, one bounding rect is drawn instead of each rect.
      if (!dirtyRegion.isCovered()) {
        // paint each dirty rectangle

        for (int i = 0; i < dirtyRegion.count; i++) {
          Rectangle r = dirtyRegion.rects[i];
          drawBackBuffer(r.x, r.y, r.width, r.height);
        }
      } else {
        drawBackBuffer(dirtyRegion.minX,
                       dirtyRegion.minY,
                       dirtyRegion.maxX - dirtyRegion.minX,
                       dirtyRegion.maxY - dirtyRegion.minY);
      }
      // The region is cleared only after drawing. With no Graphics, or while disabled, it is kept
      // for a later flush.
      clearDirty();
    }

    /* Dump any pending output */
    flushOutput();
  }

  /**
   * Set the time to the next repaint with the given flag indicating whether the source is
   * an input event
   */
  protected void scheduleRepaint(boolean fInputEvent) {
    /* Check whether this is allowed in our current environment */
    if (fInputEvent && !flushOnChange || !fInputEvent && !flushOnIdle) {
      if (repaintEnabled) {
        flushDirty();
      }
      return;
    }

    // An input event starts a DELAY_LONG countdown only when none is running, and never shortens
    // or extends one. Other events pull a pending countdown down to DELAY_SHORT ticks, or to
    // DELAY_BATCH while scaling.
    if (fInputEvent) {
      if (repaintCountdown < 0) {
        repaintCountdown = DELAY_LONG;
      }
    } else {
      if (scalingActive) {
        if (repaintCountdown < 0 || repaintCountdown > DELAY_BATCH) {
          repaintCountdown = DELAY_BATCH;
        }
      } else {
        if (repaintCountdown < 0 || repaintCountdown > DELAY_SHORT) {
          repaintCountdown = DELAY_SHORT;
        }
      }
    }
  }

  protected void flushIfVisible() {
    if (repaintEnabled) {
      flushDirty();
    }
  }

  /**
   * Set scroll offsets
   * 
   * @param x
   *          x offset for scroll
   * @param y
   *          y offset for scroll
   */
  public synchronized void setScrollOffset(int x, int y) {
    scrollX = x;
    scrollY = y;
    resetTranslation();
  }

  private synchronized void resetTranslation() {
    if (graphics != null) {
      // The previous translation is undone before the new one is applied, so offsets never
      // accumulate. Example: scroll (30, 40) leaves the context translated by (-30, -40), so
      // source pixel (30, 40) lands at screen (0, 0).
      graphics.translate(-translateX, -translateY);
      translateX = -scrollX;
      translateY = -scrollY;
      graphics.translate(translateX, translateY);
    }
  }

  public void setDirtyRect(int newX, int newY, int newWidth, int newHeight) {
    int maxWidth = getDepth();
    int maxHeight = getStride();

    // The rect is clamped to the source size. For example, with 800 wide, x 790 and width 50 give
    // width 10.
    if (newX >= maxWidth)
      newX = maxWidth - 1;
    if (newY >= maxHeight)
      newY = maxHeight - 1;
    if (newX + newWidth >= maxWidth)
      newWidth = maxWidth - newX;
    if (newY + newHeight >= maxHeight)
      newHeight = maxHeight - newY;
    if (newX + newWidth < 0)
      newWidth = 0;
    if (newY + newHeight < 0)
      newHeight = 0;
    if (newX < 0)
      newX = 0;
    if (newY < 0)
      newY = 0;
    if (newWidth > maxWidth)
      newWidth = maxWidth;
    if (newHeight > maxHeight)
      newHeight = maxHeight;

    dirtyBounds.x = newX;
    dirtyBounds.y = newY;
    dirtyBounds.width = newWidth;
    dirtyBounds.height = newHeight;
    dirtyRegion.setClip(dirtyBounds.x, dirtyBounds.y, dirtyBounds.width, dirtyBounds.height);
  }

  /**
   * Measure how long it takes to paint from the back buffer and to fill with a frame
   * renderer. All results are zero when the timings are unreliable.
   */
  public void runBenchmark(int[] results) {
    long start;
    int count;

    /* set up for benchmark */
    int copyTime;
    int copyRate = 0;
    int fillTime = 0;
    int fillRate = 0;
    // Repaint is forced on for the measurement and restored at the end.
    boolean oldRepaintState = repaintEnabled;
    boolean success = true;
    setRepaintEnabled(true);
    System.gc();
    Thread.yield();

    int benchmarkX = (scrollX < 0) ? 0 : scrollX;
    int benchmarkY = (scrollY < 0) ? 0 : scrollY;

    int benchmarkWidth = dirtyBounds.width;
    int benchmarkHeight = dirtyBounds.height;

    // The test rect starts at the scroll offset, shrinks by how far that passes the dirty origin,
    // and is capped at 100x100.
    if (benchmarkX > dirtyBounds.x)
      benchmarkWidth -= benchmarkX - dirtyBounds.x;
    if (benchmarkY > dirtyBounds.y)
      benchmarkHeight -= benchmarkY - dirtyBounds.y;

    if (benchmarkWidth > 100)
      benchmarkWidth = 100;
    if (benchmarkHeight > 100)
      benchmarkHeight = 100;

    /* Measure back buffer copy speed */
    synchronized (this) {
      start = System.currentTimeMillis();
      count = 0;
      while (System.currentTimeMillis() - start < 250) {
        drawBackBuffer(benchmarkX, benchmarkY, 1, 1);
        count++;
      }
      if (count == 0)
        // Don't divide by zero
        count = 1;
      // The cast binds before the division, giving microseconds per call. For example, 250 ms over
      // 2500 calls gives 100.
      copyTime = (int) (1000L * (System.currentTimeMillis() - start)) / count; // microseconds per call
    }

    System.gc();
    Thread.yield();

    synchronized (this) {
      start = System.currentTimeMillis();
      count = 0;
      while (System.currentTimeMillis() - start < 500) {
        drawBackBuffer(benchmarkX, benchmarkY, benchmarkWidth, benchmarkHeight);
        count++;
      }
      if (count == 0)
        // Don't divide by zero
        count = 1;
    }
    int copyAreaTime = (int) (1000L * (System.currentTimeMillis() - start)) / count;

    if (copyAreaTime > copyTime) {
      // This is pixels per second, from the extra cost of the area over a 1x1 draw. Example:
      // 100x100 at 2000 µs against 100 µs gives 10000*1000/1900*1000 = 5,263,000.
      copyRate = benchmarkWidth * benchmarkHeight * 1000
                 / (copyAreaTime - copyTime) * 1000;
    } else {
      /* time is unreliable */
      success = false;
    }

    /* Measure FrameRenderer costs */
    TileInfo info = null;
    if (success) {
      info = new TileInfo();
      if (info == null) {
        success = false;
      }
    }

    if (success) {
      info.function = 6;
      FrameRenderer rf = sourceImage.createRenderer(info);
      synchronized (this) {
        start = System.currentTimeMillis();
        count = 0;

        while (System.currentTimeMillis() - start < 250) {
          rf.fillRect(0, 0, 1, 1);
          count++;
        }

        if (count == 0) {
          count = 1;
        } else if ((count & 1) != 0) {
          rf.fillRect(0, 0, 1, 1);
        }

        fillTime = (int) (1000L * (System.currentTimeMillis() - start)) / count; // microseconds per call
      }

      synchronized (this) {
        start = System.currentTimeMillis();
        count = 0;
        while (System.currentTimeMillis() - start < 500) {
          rf.fillRect(0,
                      0,
                      benchmarkWidth,
                      benchmarkHeight);
          count++;
        }
        if (count == 0) {
          count = 1;
        } else if ((count & 1) != 0) {
          rf.fillRect(0,
                      0,
                      benchmarkWidth,
                      benchmarkHeight);
        }
      }
      int fillAreaTime = (int) (1000L * (System.currentTimeMillis() - start)) / count;
      if (fillAreaTime > fillTime) {
        fillRate = benchmarkWidth * benchmarkHeight * 1000
                   / (fillAreaTime - fillTime) * 1000;
      } else {
        success = false;
      }
      info = null;
      rf = null;
    }

    /* publish data */
    if (!success) {
      // Any unreliable timing zeroes all four results.
      results[0] = 0;
      results[1] = 0;
      results[2] = 0;
      results[3] = 0;
    } else {
      /* output data */
      results[0] = copyTime;
      results[1] = copyRate;
      results[2] = fillTime;
      results[3] = fillRate;
    }

    setRepaintEnabled(oldRepaintState);
  }

  public Dimension getMinimumSize() {
    // The same shared 0x0 instance is returned on every call.
    return minimumSize;
  }

  /*
   * Scaling support
   */

  /**
   * Initialize the scaling support.
   * 
   * @param enabled
   *          if present initialize the image scaler.
   */
  protected void initScaling(boolean enabled) {
    sourceWidth = sourceImage.getDepth();
    sourceHeight = sourceImage.getStride();
    scaleSupported = enabled;
    scaled = enabled;
    scalingActive = enabled;

    if (scaleSupported) {
      /* Collect event data into this work buffer */
      pointBuffer = new Point[1];
      pointBuffer[0] = new Point();

      /* Used to wait until scaling job completes */
      mediaTracker = new MediaTracker(this);

      /* Used to synchronously and asynchronously scale dirty rectangles into the target */
      scratchRects = new Rectangle[1];
      scratchRects[0] = new Rectangle();

      /* Used to keep track of dirtiness */
      scratchX = new int[2];
      scratchY = new int[2];
      pendingDirty = new DamageRegion();
      workingDirty = new DamageRegion();

      /* Spin up scaling and offscreen rendering thread */
      drawThread = new Thread(this, "XScale");
      drawThread.start();
    }
  }

  protected void releaseResources() {
    if (scaledImage != null)
      scaledImage.flush();
    scaledImage = null;
    mediaTracker = null;
    if (backGraphics != null)
      backGraphics.dispose();
    backGraphics = null;

    if (scratchRects != null)
      scratchRects[0] = null;
    scratchRects = null;
    scratchX = null;
    scratchY = null;

    /* Halt scaling thread */
    running = false;
    if (drawThread != null) {
      synchronized (drawThread) {
        drawThread.notifyAll();
      }
    }
  }

  /**
   * Mark the session idle after a scaling change.
   */
  protected void notifySession() {
    if (session != null)
      session.setIdle(true);
  }

  public void setScaleTarget(int w, int h, AppletHost applet) {
    host = applet;
    System.gc();
    targetWidth = w;
    targetHeight = h;

    if (pendingDirty != null) {
      pendingDirty.setClip(0, 0, w, h);
      pendingDirty.reset();
    }

    /*
     * Release any existing scale image
     */
    if (scaledImage != null)
      scaledImage.flush();
    scaledImage = null;
    if (backGraphics != null)
      backGraphics.dispose();
    backGraphics = null;

    /*
     * Scaling is inactive if disabled or if the result is a one to one scale.
     */
    if (!scaled || targetWidth == sourceWidth && targetHeight == sourceHeight) {
      scalingActive = false;
      notifySession();
      return;
    }

    /*
     * Set up offscreen buffer for scaled rendering.
     */
    if (graphics != null) {
      scaledImage = createImage(w, h);
      if (scaledImage == null) {
        scalingActive = false;
        notifySession();
        return;
      }
      backGraphics = scaledImage.getGraphics();
    }

    scalingActive = true;
    notifySession();

    /*
     * Raise flag and wake the scaling thread.
     */
    resizeCount++;
    if (drawThread != null) {
      synchronized (drawThread) {
        drawThread.notifyAll();
      }
    }
  }

  public void setScaled(boolean enabled) {
    scaled = enabled;
    invalidateGraphics();
  }

  /*
   * Scale incoming mouse positions to tile sources.
   */
  public void scalePoints(Point[] p) {
    if (scalingActive) {
      // Multiplying before dividing truncates only once. For example, 400 on an 800-wide target
      // with a 1024-wide source maps to 512.
      p[0].x = (p[0].x * sourceWidth) / (targetWidth);
      p[0].y = (p[0].y * sourceHeight) / (targetHeight);
    }
  }

  /*
   * Scale target dirty rects/flush rects to the size of tile sources.
   */
  public void scaleRects(Rectangle[] r) {
    if (scalingActive) {
      int x1, x2, y1, y2;
      x1 = r[0].x;
      y1 = r[0].y;
      x2 = x1 + r[0].width;
      y2 = y1 + r[0].height;

      r[0].x = (r[0].x * sourceWidth) / (targetWidth);
      r[0].y = (r[0].y * sourceHeight) / (targetHeight);

      // The origin rounds down and the far edge rounds up, so the source rect always covers the
      // target rect. Example: target 800 wide, source 1024, x 10, width 5. x becomes 12, the far
      // edge is (15*1024+799)/800 = 20, and width is 8.
      int ax = (x2 * sourceWidth + targetWidth - 1) / (targetWidth);
      int ay = (y2 * sourceHeight + targetHeight - 1) / (targetHeight);
      r[0].width = ax - r[0].x;
      r[0].height = ay - r[0].y;
    }
  }

  /*
   * Scale mouse position tile according to scaled size
   */
  public void unscalePoints(Point[] p) {
    if (scalingActive) {
      // This is the inverse of scalePoints, rounding down. With the sizes above, 512 maps back to
      // 400.
      p[0].x = (p[0].x * targetWidth) / sourceWidth;
      p[0].y = (p[0].y * targetHeight) / sourceHeight;
    }
  }

  public void scaleInts(int[] xPoints, int[] yPoints, int nPoints) {
    if (scalingActive) {
      for (int i = 0; i < nPoints; i++) {
        // Source points go to target space, rounding down, with no widening as in unscaleRects.
        xPoints[i] = (xPoints[i] * targetWidth) / sourceWidth;
        yPoints[i] = (yPoints[i] * targetHeight) / sourceHeight;
      }
    }
  }

  /*
   * Scale tile rects to the target size, with result guaranteed to be conservative
   * (subsume dirty rect in target bounds)
   */
  public void unscaleRects(Rectangle[] r) {
    if (scalingActive) {
      int x1, x2, y1, y2;
      x1 = r[0].x;
      y1 = r[0].y;
      x2 = x1 + r[0].width;
      y2 = y1 + r[0].height;

      r[0].x = (r[0].x * targetWidth) / sourceWidth;
      r[0].y = (r[0].y * targetHeight) / sourceHeight;

      /* Clip to next largest scaled pixel */
      int ax = (x2 * targetWidth + sourceWidth - 1) / sourceWidth;
      int ay = (y2 * targetHeight + sourceHeight - 1) / sourceHeight;
      r[0].width = ax - r[0].x;
      r[0].height = ay - r[0].y;
    }
  }

  protected synchronized void drawScaledRegion(int left, int top, int right, int bottom) {
    // Coordinates come in target space and are scaled to source space to set the producer bounds.
    scratchRects[0].x = left;
    scratchRects[0].y = top;
    scratchRects[0].width = right - left;
    scratchRects[0].height = bottom - top;
    scaleRects(scratchRects);
    offscreenBuffer.setBounds(scratchRects[0].x,
                              scratchRects[0].y,
                              scratchRects[0].width,
                              scratchRects[0].height);
    backGraphics.drawImage(backImage,
                           left,
                           top,
                           right,
                           bottom,
                           0,
                           0,
                           scratchRects[0].width,
                           scratchRects[0].height,
                           null);
    // Waiting on ID 1 blocks until backImage has been fully produced for these bounds; only then
    // is it flushed for the next ones.
    mediaTracker.addImage(backImage, 1);
    try {
      mediaTracker.waitForID(1);
    } catch (InterruptedException e) {
    }
    mediaTracker.removeImage(backImage, 1);
    backImage.flush();
  }

  /**
   * Paint region on scaled image, and push copy to screen if appropriate
   */
  protected void paintDirtyRegion(int x, int y, int width, int height) {
    if (scaledBuffer.scaleRegionFrom(sourceBuffer, x, y, width, height)) {
      synchronized (this) {
        // A pending resize means the buffers are about to be replaced, so this pass draws nothing.
        if (graphics == null || resizeCount != 0 || backGraphics == null)
          return;
        /*
         * Flush scaled rectangle to scaledImage.
         */
        if (!paintMode)
          graphics.setPaintMode();

        if (flushOnChange && dirtyCount != 0) {
          scaledBuffer.draw(backGraphics);
          if (!pendingDirty.isCovered()) {
            for (int idx = 0; idx < pendingDirty.count; idx++) {
              Rectangle r = pendingDirty.rects[idx];
              drawScaledRegion(r.x, r.y, r.x + r.width, r.y + r.height);
            }
          } else {
            drawScaledRegion(pendingDirty.minX,
                             pendingDirty.minY,
                             pendingDirty.maxX,
                             pendingDirty.maxY);
          }

          /*
           * Paint front buffer from scaledImage
           */
          int left = scaledBuffer.destRect.x;
          int top = scaledBuffer.destRect.y;
          int right = scaledBuffer.destRect.x + scaledBuffer.destRect.width;
          int bottom = scaledBuffer.destRect.y + scaledBuffer.destRect.height;
          graphics.drawImage(scaledImage,
                             left,
                             top,
                             right,
                             bottom,
                             left,
                             top,
                             right,
                             bottom,
                             null);

          scaledImage.flush();
          backImage.flush();

        } else {
          /*
           * Draw scaledBuffer directly to front buffer.
           */
          scaledBuffer.draw(graphics);
        }

        /*
         * Restore XOR mode
         */
        if (!paintMode) {
          graphics.setColor(savedForeground);
          graphics.setXORMode(savedXorColor);
        }
      }
    }
  }

  /**
   * Scale dirty region asynchronously or draw synchronously. Accepts drawing or flush
   * rectangles
   */
  private synchronized void queueDirtyScaled(int x, int y, int width, int height) {
    scratchRects[0].x = x;
    scratchRects[0].y = y;
    scratchRects[0].width = width;
    scratchRects[0].height = height;
    // Input arrives in source coordinates; unscaleRects widens it to the target rect that covers
    // it.
    unscaleRects(scratchRects);
    x = scratchRects[0].x;
    y = scratchRects[0].y;
    width = scratchRects[0].width;
    height = scratchRects[0].height;

    int right = x + width;
    int bottom = y + height;
    pendingDirty.addRegion(x, y, width, height);
    dirtyCount++;

    // Only the first pending rect wakes the thread. Later ones are picked up in the same pass,
    // since the thread copies all of pendingDirty.
    if (drawThread != null && dirtyCount == 1) {
      synchronized (drawThread) {
        drawThread.notifyAll();
      }
    }

    // With flushOnChange the rect is also painted synchronously through scaledImage.
    if (flushOnChange) {
      drawScaledRegion(x, y, right, bottom);
      graphics.drawImage(scaledImage, x, y, right, bottom, x, y, right, bottom, null);
      backImage.flush();
      scaledImage.flush();
    }
  }

  public void run() {
    int newWidth, newHeight;

    int sourceAspect = sourceWidth;
    int targetAspect = sourceHeight;

    while (running) {
      boolean needUpdate = false;
      // A resize takes precedence over dirty rects. The whole target is rebuilt, so pending rects
      // are discarded under the lock.
      if (resizeCount != 0) {
        /* copy resized size data */
        synchronized (this) {
          newWidth = targetWidth;
          newHeight = targetHeight;

          resizeCount = 0;
          dirtyCount = 0;
          pendingDirty.reset();
        }

        /* prepare scaled renderer */
        if (sourceBuffer != null)
          ResizableImage.dispose(sourceBuffer);
        sourceBuffer = null;
        sourceBuffer = ResizableImage.create(sourceWidth,
                                             sourceHeight,
                                             sourceImage,
                                             currentColorSpec);

        if (scaledBuffer != null)
          ResizableImage.dispose(scaledBuffer);
        scaledBuffer = null;
        scaledBuffer = ResizableImage.copyWithSize(sourceBuffer,
                                                   newWidth,
                                                   newHeight,
                                                   true);
        scaledBuffer.createImage(this);

        /* blow up source to the given size */
        workingDirty.setClip(0, 0, newWidth, targetHeight);
        workingDirty.reset();
        workingDirty.addRegion(0, 0, newWidth, targetHeight);

        needUpdate = true;
      } else if (dirtyCount != 0) {
        /* copy dirty rects */
        synchronized (this) {
          workingDirty.copyFrom(pendingDirty);
          dirtyCount = 0;
          pendingDirty.reset();
          needUpdate = true;
        }
      }

      /* repaint and re-show affected region */
      if (needUpdate) {
        if (!workingDirty.isCovered()) {
          for (int i = 0; i < workingDirty.count; i++) {
            Rectangle r = workingDirty.rects[i];
            paintDirtyRegion(r.x, r.y, r.width, r.height);
          }
        } else {
          paintDirtyRegion(workingDirty.minX,
                           workingDirty.minY,
                           workingDirty.maxX - workingDirty.minX,
                           workingDirty.maxY - workingDirty.minY);
        }
      }

      // The thread sleeps only when nothing is pending. setScaleTarget, queueDirtyScaled and
      // releaseResources notify on drawThread to wake it.
      synchronized (drawThread) {
        if (running && resizeCount == 0 && dirtyCount == 0) {
          try {
            drawThread.wait();
          } catch (InterruptedException ie) {
          }
        }
      }
    }

    /* release resources */
    if (sourceBuffer != null)
      ResizableImage.dispose(sourceBuffer);
    sourceBuffer = null;
    if (scaledBuffer != null)
      ResizableImage.dispose(scaledBuffer);
    scaledBuffer = null;
    if (pendingDirty != null)
      pendingDirty.release();
    pendingDirty = null;
    if (workingDirty != null)
      workingDirty.release();
    workingDirty = null;
  }

  protected void handleWheel(MouseEvent evt) {
    try {
      Integer units = (Integer) getUnitsToScroll.invoke(evt, null);
      Integer rotation = (Integer) getWheelRotation.invoke(evt, null);
      // For example, one notch with rotation 1 and 3 units is sent as -120 and -3.
      session.sendWheel(evt.getX(), evt.getY(), -120 * rotation.intValue(), -1 * units.intValue());
    } catch (Exception e) {
      System.err.println("mouseWheelEvent " + e);
    }
  }

  protected void processEvent(AWTEvent evt) {
    if (wheelEnabled && evt.getID() == mouseWheelId) {
      handleWheel((MouseEvent) evt);
    }
    // super still runs, so regular listeners also see the wheel event.
    super.processEvent(evt);
  }

  static int getDefaultDelay() {
    return DELAY_SPARE;
  }
}
