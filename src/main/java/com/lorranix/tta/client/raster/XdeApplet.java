/*
 * Runs a remote display session as an applet: connectSocket opens a ProtocolConnection and sends a
 * handshake, then runMessageLoop reads one-byte command codes and hands each to a private handler
 * that decodes its fields from the connection's current buffer. Drawing handlers share
 * graphicsState and a renderer that is rebuilt from drawTarget only when stateDirty is set, so
 * every command that changes the target, pixel values, function, tile, stipple, plane mask or font
 * sets that flag. Windows are Tile objects held under one-byte ids in the tiles table of an
 * UpdateBatch, with slot 0 as the root, while offscreen drawables and glyph tables live in their
 * own id-indexed arrays. Command 48 runs initDisplay and then finishConnect, which create the
 * palette, primary surface, root tile and drawTarget that later drawing commands rely on. Other
 * commands carry host properties, file transfer chunks and licence data, and releaseDisplay
 * disposes of all this state when the stream ends.
 */
package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.bootstrap.UrlBuilder;
import com.lorranix.tta.client.dialogs.LaunchCallbacks;
import com.lorranix.tta.client.dialogs.LaunchException;
import com.lorranix.tta.client.dialogs.SessionApplet;
import com.lorranix.tta.client.dialogs.UserCancelException;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.ExecLauncher;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.X11Display;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The applet is its own Runnable. It is also the Releasable whose release() ends the session with
 * a lost-connection message. As the QuadConsumer, its accept() marks rectangles dirty on every
 * non-root window, and initDisplay hands it to the root tile in suspended mode.
 */
public class XdeApplet
    extends
        SessionApplet
    implements
        Runnable,
        Releasable,
        QuadConsumer
{
  /**
   * Window table: tiles is indexed by the one-byte window id (loops here cover 0..255) and count
   * tracks non-root windows; code that adds or removes tiles synchronizes on this object before
   * touching tiles and count.
   */
  protected UpdateBatch windows;
  /**
   * Stays null if ClipboardBridge construction throws in the constructor, and is cleared again by
   * releaseDisplay.
   */
  protected ClipboardBridge fileTransfer;
  /**
   * Created and started by start() only when none exists, shut down by stop() and
   * releaseDisplay(), and woken by setInputLocked when input becomes locked.
   */
  protected DispatchThread refreshThread;

  /**
   * Slot of the root window in windows.tiles; loops over non-root windows start at 1 to skip it.
   */
  private static final int ROOT_WINDOW = 0;

  /**
   * The four names in PROPERTY_KEYS are registered with the host once command 48 completes, and
   * handlePropertyChange acts on their values directly instead of only caching them.
   */
  private static final String LAUNCH_PROPERTY_KEY = "TTA_LAUNCHPROP";

  private static final String LOAD_URL_KEY = "scottaloadurl";
  private static final String DELAY_FOCUS_LOST_KEY = "tta-delayfocuslost";

  private static final String BANG_AND_FLASH_KEY = "tta-cwm-bangandflash";

  private static final String[] PROPERTY_KEYS = {
    LAUNCH_PROPERTY_KEY,
    LOAD_URL_KEY,
    DELAY_FOCUS_LOST_KEY,
    BANG_AND_FLASH_KEY
  };

  /**
   * Keys under which applyParameters stores values in the session options table: AUX_APPS_KEY maps
   * to a Vector of strings, the boolean settings to Boolean objects, a few numeric ones to
   * Integer, and the rest to the raw parameter string.
   */
  public static final String AUX_APPS_KEY = "scottaauxiliaryapps";

  public static final String VIEW_HOST_REPLY_KEY = "scottaviewhostreply";
  public static final String SESSION_EXIT_KEY = "scottasessionexit";
  public static final String ROOT_TYPE_KEY = "scottaroottype";

  public static final String ROOT_COLOR_KEY = "scottarootcolor";
  public static final String COMPRESSION_KEY = "scottacompression";
  public static final String CONTINUOUS_MODE_KEY = "scottacontinuousmode";
  public static final String GRAPHICS_ACCEL_KEY = "scottagraphicsacceleration";
  public static final String DELAYED_UPDATE_KEY = "scottadelayedupdate";
  public static final String MIDDLE_MOUSE_TIMEOUT_KEY = "scottamiddlemousetimeout";
  public static final String KEYMAP_LOCK_KEY = "scottakeymaplock";

  public static final String APP_PLACEMENT_KEY = "scottaapplicationplacement";
  public static final String INTERLACED_IMAGES_KEY = "scottainterlacedimages";
  public static final String EURO_KEYMAPPING_KEY = "scottaeurokeymapping";
  public static final String MONITOR_RESOLUTION_KEY = "scottamonitorresolution";
  public static final String WINDOW_CLOSE_ACTION_KEY = "scottawindowcloseaction";
  public static final String SHARE_RESOURCES_KEY = "scottashareresources";
  public static final String WINDOWS_APP_SERVER_KEY = "scottawindowsapplicationserver";
  public static final String TRY_LOCAL_WINDOWS_APP_KEY = "scottatrylocalwindowsapplication";
  public static final String WIN_CURSOR_KEY = "scottawincursor";
  public static final String NT_DOMAIN_KEY = "scottantdomain";
  public static final String PROTOCOL_ARGS_KEY = "scottaprotocolarguments";
  public static final String PASSWORD_TYPE_KEY = "scottapasswordtype";

  protected static final int DEFAULT_DELETE_COUNT = 50;

  /**
   * Counts down once per destroyed drawable and is reset to DEFAULT_DELETE_COUNT when it reaches
   * zero.
   */
  int pendingDeletes = DEFAULT_DELETE_COUNT;
  /**
   * Width and Height are option keys filled from the applet size; most of the other names are
   * parameter names that applyParameters tries before falling back to the matching key constant.
   */
  public static final String WIDTH_PROP = "Width";
  public static final String HEIGHT_PROP = "Height";
  public static final String ROOT_TYPE_PROP = "RootType";
  public static final String ROOT_COLOR_PROP = "RootColor";
  public static final String MIDDLE_MOUSE_TIMEOUT_PROP = "MiddleMouseTimeout";
  public static final String COMPRESSION_PROP = "Compression";
  public static final String CONTINUOUS_MODE_PROP = "ContinuousMode";
  public static final String CONTINUOUS_PROP = "Continuous";
  public static final String GRAPHICS_ACCEL_PROP = "GraphicsAcceleration";
  public static final String DELAYED_UPDATE_PROP = "DelayedUpdate";
  public static final String AUX_APP_PROP = "AuxiliaryApp";
  public static final String WINDOW_MANAGER_PROP = "WindowManager";
  public static final String AUX_APPS_PROP = "AuxiliaryApps";
  public static final String SESSION_EXIT_PROP = "SessionExit";
  public static final String SESSION_ENDS_WHEN_PROP = "SessionEndsWhen";
  public static final String VIEW_HOST_REPLY_PROP = "ViewHostReply";
  public static final String WELL_KNOWN_SOCKETS_PROP = "WellKnownSockets";
  public static final String KEYMAP_LOCK_PROP = "KeymapLock";
  public static final String KEYMAP_LOCKED_PROP = "KeymapLocked";
  public static final String ENVIRONMENT_PROP = "Environment";
  public static final String DISPLAY_VAR = "DISPLAY";
  public static final String ALT_DISPLAY_VAR = "ALTDISPLAY";
  public static final String NATIVE_DISPLAY_ENGINE_PROP = "NativeDisplayEngine";

  private static final int DEFAULT_QUALITY = 100;
  private static final int ZERO_LEVEL = 0;

  /**
   * Starting capacity of the polygon coordinate buffers; loadCoordinates enlarges them when a
   * polygon has more points and never shrinks them.
   */
  private static final int COORD_BUFFER_SIZE = 10;

  private int[] xCoords = new int[COORD_BUFFER_SIZE];
  private int[] yCoords = new int[COORD_BUFFER_SIZE];

  /**
   * Built in the constructor. It reports how many cursors it supports and whether it can move the
   * pointer, and both go into the handshake. It later defines, applies and moves cursors on window
   * panels.
   */
  protected ReflectiveCursor cursorFactory;
  /**
   * Offscreen drawables indexed by the id decoded in createDrawable; slots are filled and emptied
   * by commands and read as copy sources, tiles and stipples.
   */
  protected FrameSource[] surfaces;
  protected ColorPalette palette;
  protected ProtocolConnection connection;
  /**
   * Surface that drawing commands render into; initDisplay sets it to the root surface and
   * setDrawTarget changes it.
   */
  FrameSource drawTarget;
  /**
   * Renderer for drawTarget built from graphicsState; each drawing handler rebuilds it first when
   * stateDirty is set, so it always reflects the latest target and settings.
   */
  FrameRenderer renderer;
  protected RemoteCanvas panel;
  /**
   * Current pen state (foreground, background, function, fill style, tile, stipple, origin, plane
   * mask, font), edited one field at a time by the setter commands.
   */
  TileInfo graphicsState;
  /**
   * True whenever renderer may be out of date; it starts true because no renderer exists yet.
   */
  boolean stateDirty;
  /**
   * Sixteen glyph tables of 256 glyphs each, indexed by table number and code; a table stays null
   * until createGlyphTable creates it.
   */
  protected AnchoredBitmap[][] glyphTables;
  /**
   * True while the root panel is attached. finishConnect runs its body only while this is false,
   * and removeCanvas only while it is true, so each acts once per change.
   */
  boolean viewActive;
  /**
   * Host property values keyed by StringPair(window name, property name), filled by
   * handlePropertyChange and read by getProperty.
   */
  private Hashtable properties;
  /**
   * Full-size surface created by initDisplay for the root window and passed to each new Tile; it
   * stays null when bit 0x8 of the display flags is set or the pixel size is not 8, 16 or 24.
   */
  FrameSource primarySurface;

  /**
   * Shared by all instances; loaded by the first createWindow in direct mode and then reused for
   * later windows.
   */
  public static Image logoImage = null;
  /**
   * File transfer state is static, so chunks collect in one buffer shared across instances;
   * receiveFileChunk allocates it on a first chunk and fills it from transferOffset onward.
   */
  private static byte[] transferBuffer;

  private static int transferOffset;

  private static String transferName;
  /**
   * Static lock flag changed only through setInputLocked and shared by all instances.
   */
  private static boolean inputLocked;
  /**
   * Set by applyParameters. Its locale values go into the session options, and its licence helpers
   * serve commands 68 and 69.
   */
  protected ClientInfo clientInfo;
  protected String rfcLocale;
  protected String keyboardLayout;
  protected String imeName;
  protected int msLocale;

  /**
   * Capability flags decoded from the flags word of the display setup message in initDisplay and
   * passed on to each Tile.
   */
  private boolean scrollable = true;
  private boolean fullScreenFlag = true;
  private boolean hasCompression = false;
  private boolean remoteSuspended = false;
  private boolean hasMouseWheel = false;
  private boolean debugMode = false;
  private boolean hasKeymap = false;
  /**
   * Update rate taken from the second short of the display setup message and passed to every Tile.
   */
  private int updateRate = 100;
  private boolean tryLocalX = false;
  private boolean utf8Strings = false;
  private boolean cursorIntercept = false;
  private boolean hasSound = false;
  /**
   * Last size given to setSize, used to resize the root window when cursorIntercept is on.
   */
  private int lastWidth;
  private int lastHeight;
  private boolean delayFocusLost = false;
  private boolean hasClipboard = false;
  /**
   * Applet parameter names read in prepareDialog.
   */
  private static final String DEBUG_MASK_KEY = "debugmask";
  private static final String TRY_LOCAL_X_KEY = "trylocalx";
  private static final String DELAYED_FOCUS_LOST_KEY = "delayedfocuslost";
  /**
   * Set once initDisplay succeeds; until then start() and stop() send no refresh or abort to the
   * host.
   */
  private boolean started = false;

  /**
   * Sets up an empty window table, a 1024-slot drawable array and sixteen glyph table slots.
   * frameHolder becomes the callbacks object when one is given, and the applet itself otherwise.
   */
  public XdeApplet(LaunchCallbacks launchCallbacks) {
    windows = new UpdateBatch();
    surfaces = new FrameSource[1024];

    graphicsState = new TileInfo();
    stateDirty = true;
    glyphTables = new AnchoredBitmap[16][];
    viewActive = false;

    if (launchCallbacks == null) {
      frameHolder = this;
    } else {
      frameHolder = launchCallbacks;
    }

    properties = new Hashtable();

    // Cursor support is probed only on browser id 1, on an OS family other than 4 and outside the
    // plugin JVM. There, either Class.forName check throws when its class is missing, which lands
    // in the catch with a plain ReflectiveCursor. A loaded factory that reports zero cursors is
    // replaced the same way.
    if ((PlatformInfo.getBrowserId() == 1) &&
         (PlatformInfo.getOsFamilyId() != 4) &&
         !PlatformInfo.isPluginJvm()) {
      try {
        Class.forName("com.ms.awt.CursorX");
        Class.forName("com.ms.win32.User32");
        cursorFactory = (ReflectiveCursor) Class.forName("com.lorranix.tta.client.oF.f").newInstance();
        if (cursorFactory.getCursorCount() == 0) {
          cursorFactory = new ReflectiveCursor();
        }
      } catch ( Throwable t ) {
        cursorFactory = new ReflectiveCursor();
      }
    } else {
      cursorFactory = new ReflectiveCursor();
    }

    // A failure here is swallowed and leaves fileTransfer null.
    try {
      fileTransfer = new ClipboardBridge();
    } catch (Throwable throwable) {
    }
  }

  /**
   * Used when the applet is created without callbacks, so frameHolder is the applet itself.
   */
  public XdeApplet() {
    this(null);
  }

  /**
   * Releases display resources if the object is collected while still holding them; releaseDisplay
   * skips anything that is already null.
   */
  public void finalize() {
    releaseDisplay();
  }

  /**
   * Reads count points of two 16-bit values each, x then y, four bytes per point through
   * ByteOps.readUShortLE; e.g. count 3 at pos 3 reads bytes 3..14. Entries past count keep earlier
   * values.
   */
  private void loadCoordinates(byte[] buffer, int pos, int count) {
    if (count > xCoords.length) {
      xCoords = new int[count];
      yCoords = new int[count];
    }
    for (int k = 0; k < count; ++k, pos += 4) {
      xCoords[k] = ByteOps.readUShortLE(buffer, pos);
      yCoords[k] = ByteOps.readUShortLE(buffer, pos + 2);
    }
  }

  /**
   * Decodes an error class from the short at 0 and a code from the short at 2. Class 3 is ignored.
   * Class 4 picks one of eight detail messages for codes 1..8, reports it through showError and
   * returns silently on any other code. Every other class builds a header plus detail, sends
   * sendClear to the host and shows the result; e.g. class 1 code 3 gives the init header followed
   * by the invalid-login text with state 32768.
   */
  protected void showSessionError() {
    int errClass = connection.getShortAt(0);
    int errCode = connection.getShortAt(2);

    if (errClass == 3) {
      return;
    }

    if (errClass == 4) {
      Messages.getMessage("E0_SessInit");
      String detail;
      switch (errCode) {
        case 1:
          detail = Messages.getMessage("E0_RDPDisplay");
          break;
        case 2:
          detail = Messages.getMessage("E0_RDPWMPresent");
          break;
        case 3:
          detail = Messages.getMessage("E0_RDPDesktopSize");
          break;
        case 4:
          detail = Messages.getMessage("E0_RDPLicenseExpired");
          break;
        case 5:
          detail = Messages.getMessage("E0_RDPNoLicense");
          break;
        case 6:
          detail = Messages.getMessage("E0_RDPInvalidLicense");
          break;
        case 7:
          detail = Messages.getMessage("E0_RDPUnknownLicense");
          break;
        case 8:
          detail = Messages.getMessage("E0_RDPConnection");
          break;
        default:
          return;
      }
      showError(32768, detail);
      return;
    }

    String msg = (errClass == 1) ?
                     Messages.getMessage("E0_SessInit") : Messages.getMessage("E0_SessTerm");
    int flags = 32768;
    String detail;

    // Code 8 replaces the header with the suspension text, uses state 8192 and strips all non-root
    // windows before falling into the empty detail. Case 9, placed after default, still matches
    // only code 9. Codes 0, 7 and anything above 9 get no detail.
    switch (errCode) {
      case 1:
        detail = Messages.getMessage("E0_BadVer");
        break;
      case 2:
        detail = Messages.getMessage("E0_InvHost");
        break;
      case 3:
      case 4:
        detail = Messages.getMessage("E0_InvLogin");
        break;
      case 5:
      case 6:
        detail = Messages.getMessage("E0_InvCom");
        break;
      case 8:
        msg = Messages.getMessage("E0_SessSusp");
        flags = 8192;
        suspendWindows();
        // falls through
      default:
        detail = "";
        break;
      case 9:
        detail = Messages.getMessage("E0_SessTime");
        break;
    }
    connection.sendClear();
    showStatusMessage(msg + detail, flags);
  }

  /**
   * Uses the inherited displayWidth and displayHeight rather than the current component size.
   */
  public Dimension getPreferredSize() {
    return new Dimension(displayWidth, displayHeight);
  }

  protected String getProtocolName() {
    return "XDE";
  }

  /**
   * Reports every mode as unsupported.
   */
  protected boolean applyMode(int mode) {
    return false;
  }

  /**
   * Releasable callback: ends the session with the connection-lost message and state 32768.
   */
  public void release() {
    disconnectWithMessage(Messages.getMessage("E0_ConnectionLost"),
                          32768);
  }

  /**
   * Stops the reader first, then shows the message and detaches the root panel. It repaints only
   * if the applet is still active, then terminates and forgets any display host and finally shows
   * the termination document. Synchronized, so it holds the same monitor as removeCanvas, start
   * and stop.
   */
  public synchronized void disconnectWithMessage(String msg, int flags) {
    if (connection != null)
      connection.stopReader();
    showStatusMessage(msg, flags);
    removeCanvas();
    if (isActive())
      repaint();

    if (displayHost != null) {
      displayHost.terminate();
      displayHost = null;
    }

    showTerminationDoc();
  }

  /**
   * Copies applet parameters into the session options table. Most settings are looked up under a
   * readable name, then under their key constant, and stored only when found, so an absent
   * parameter leaves any earlier option value in place. Booleans go through parseBooleanParam with
   * false as default and numbers through parseIntParam. Client locale, platform and time zone
   * values are appended at the end.
   */
  protected void applyParameters() {
    super.applyParameters();
    Hashtable options = sessionData.getSessionProperties();

    String param;
    boolean booleanParam;

    param = getParameter2(MIDDLE_MOUSE_TIMEOUT_PROP);
    if (param == null) {
      param = getParameter2(MIDDLE_MOUSE_TIMEOUT_KEY);
    }
    // The parse only validates, with -1 as the default. A non-negative result is stored by
    // converting the original string again, so "250" becomes Integer 250, while any negative
    // result stores nothing.
    int intParam = AwtHelper.parseIntParam(MIDDLE_MOUSE_TIMEOUT_PROP, param, -1);
    if (intParam >= 0) {
      options.put(MIDDLE_MOUSE_TIMEOUT_KEY, new Integer(param));
    }

    param = getParameter2(ROOT_TYPE_PROP);
    if (param == null) {
      param = getParameter2(ROOT_TYPE_KEY);
    }

    if (param != null) {
      options.put(ROOT_TYPE_KEY, param);
    }

    param = getParameter2(ROOT_COLOR_PROP);
    if (param == null) {
      param = getParameter2(ROOT_COLOR_KEY);
    }

    if (param != null) {
      options.put(ROOT_COLOR_KEY, param);
    }

    param = getParameter2(COMPRESSION_PROP);
    if (param == null) {
      param = getParameter2(COMPRESSION_KEY);
    }

    if (param != null) {
      options.put(COMPRESSION_KEY, param);
    }

    // The continuous setting is looked up as Continuous first, not as ContinuousMode.
    param = getParameter2(CONTINUOUS_PROP);
    if (param == null) {
      param = getParameter2(CONTINUOUS_MODE_KEY);
    }

    if (param != null) {
      options.put(CONTINUOUS_MODE_KEY, param);
    }

    param = getParameter2(GRAPHICS_ACCEL_PROP);
    if (param == null) {
      param = getParameter2(GRAPHICS_ACCEL_KEY);
    }

    if (param != null) {
      booleanParam = AwtHelper.parseBooleanParam(GRAPHICS_ACCEL_PROP, param, false);
      options.put(GRAPHICS_ACCEL_KEY, new Boolean(booleanParam));
    }

    param = getParameter2(DELAYED_UPDATE_PROP);
    if (param == null) {
      param = getParameter2(DELAYED_UPDATE_KEY);
    }

    if (param != null) {
      booleanParam = AwtHelper.parseBooleanParam(DELAYED_UPDATE_PROP, param, false);
      options.put(DELAYED_UPDATE_KEY, new Boolean(booleanParam));
    }

    // The session-exit option is looked up as SessionEndsWhen first, not as SessionExit.
    param = getParameter2(SESSION_ENDS_WHEN_PROP);
    if (param == null) {
      param = getParameter2(SESSION_EXIT_KEY);
    }

    if (param != null) {
      options.put(SESSION_EXIT_KEY, param);
    }

    param = getParameter2(VIEW_HOST_REPLY_PROP);
    if (param == null) {
      param = getParameter2(VIEW_HOST_REPLY_KEY);
    }

    if (param != null) {
      booleanParam = AwtHelper.parseBooleanParam(VIEW_HOST_REPLY_PROP, param, false);
      options.put(VIEW_HOST_REPLY_KEY, new Boolean(booleanParam));
    }

    // WellKnownSockets has no fallback key and is stored under its own parameter name.
    param = getParameter2(WELL_KNOWN_SOCKETS_PROP);
    if (param != null) {
      options.put(WELL_KNOWN_SOCKETS_PROP, param);
    }

    param = getParameter2(KEYMAP_LOCKED_PROP);
    if (param == null) {
      param = getParameter2(KEYMAP_LOCK_KEY);
    }

    if (param != null) {
      booleanParam = AwtHelper.parseBooleanParam(KEYMAP_LOCK_PROP, param, false);
      options.put(KEYMAP_LOCK_KEY, new Boolean(booleanParam));
    }

    // Collects numbered auxiliary applications starting at 1. For each index, WindowManagerN wins
    // over AuxiliaryAppN, which wins over the key form, and the scan stops at the first index with
    // none of them. So WindowManager1 and AuxiliaryApp2 without any entry for 3 give a two-element
    // Vector, and the option is set only when at least one entry exists.
    Vector auxApps = new Vector();
    boolean done = false;
    for (int ix = 1; !done; ++ix) {
      param = getParameter2(WINDOW_MANAGER_PROP + ix);
      if (param == null) {
        param = getParameter2(AUX_APP_PROP + ix);
        if (param == null) {
          param = getParameter2(AUX_APPS_KEY + ix);
        }
      }
      if (param != null) {
        auxApps.addElement(param);
      } else {
        done = true;
      }
    }
    if (auxApps.size() > 0) {
      options.put(AUX_APPS_KEY, auxApps);
    }

    // Width and Height come from the current applet size, not from parameters.
    options.put(WIDTH_PROP, new Integer(getSize().width));
    options.put(HEIGHT_PROP, new Integer(getSize().height));

    param = getParameter2(INTERLACED_IMAGES_KEY);
    if (param != null) {
      options.put(INTERLACED_IMAGES_KEY, param);
    }

    param = getParameter2(EURO_KEYMAPPING_KEY);
    if (param != null) {
      options.put(EURO_KEYMAPPING_KEY, param);
    }

    // Unlike the middle-mouse timeout, the parsed Integer is stored directly; negative results are
    // dropped.
    param = getParameter2(MONITOR_RESOLUTION_KEY);
    if (param != null) {
      intParam = AwtHelper.parseIntParam(MONITOR_RESOLUTION_KEY, param, -1);
      if (intParam >= 0) {
        options.put(MONITOR_RESOLUTION_KEY, new Integer(intParam));
      }
    }

    param = getParameter2(WINDOW_CLOSE_ACTION_KEY);
    if (param != null) {
      options.put(WINDOW_CLOSE_ACTION_KEY, param);
    }

    param = getParameter2(SHARE_RESOURCES_KEY);
    if (param != null) {
      booleanParam = AwtHelper.parseBooleanParam(SHARE_RESOURCES_KEY, param, false);
      options.put(SHARE_RESOURCES_KEY, new Boolean(booleanParam));
    }

    param = getParameter2(WINDOWS_APP_SERVER_KEY);
    if (param != null) {
      options.put(WINDOWS_APP_SERVER_KEY, param);
    }

    param = getParameter2(TRY_LOCAL_WINDOWS_APP_KEY);
    if (param != null) {
      booleanParam = AwtHelper.parseBooleanParam(TRY_LOCAL_WINDOWS_APP_KEY, param, false);
      options.put(TRY_LOCAL_WINDOWS_APP_KEY, new Boolean(booleanParam));
    }

    param = getParameter2(WIN_CURSOR_KEY);
    if (param != null) {
      booleanParam = AwtHelper.parseBooleanParam(WIN_CURSOR_KEY, param, false);
      options.put(WIN_CURSOR_KEY, new Boolean(booleanParam));
    }

    param = getParameter2(NT_DOMAIN_KEY);
    if (param != null) {
      options.put(NT_DOMAIN_KEY, param);
    }

    param = getParameter2(PROTOCOL_ARGS_KEY);
    if (param != null) {
      options.put(PROTOCOL_ARGS_KEY, param);
    }

    param = getParameter2(PASSWORD_TYPE_KEY);
    if (param != null) {
      options.put(PASSWORD_TYPE_KEY, param);
    }

    // tryLocalX comes from prepareDialog. With an X11 display, placement becomes local and
    // DISPLAY=<name> is added to the environment option, which may already hold a String or a
    // Vector. A single String is turned into a Vector so both entries survive. Without X11 the
    // placement is an AWT window instead.
    if (tryLocalX) {
      if (X11Display.isX11Available()) {
        String displayName = DISPLAY_VAR + '=' + X11Display.getDisplayName();
        options.put(APP_PLACEMENT_KEY, "localx");
        if (!options.containsKey("scottaenvironment"))
          options.put("scottaenvironment", displayName);
        else {
          Object prop = options.get("scottaenvironment");
          Vector descsList = null;
          if (prop instanceof Vector)
            descsList = (Vector) prop;
          else {
            descsList = new Vector();
            descsList.addElement((String) prop);
          }
          descsList.addElement(displayName);
          options.put("scottaenvironment", descsList);
        }
      } else {
        options.put(APP_PLACEMENT_KEY, "AWTWindow");
      }
    }
    clientInfo = new ClientInfo(getCodeBase());
    byte localeFlags = clientInfo.computeLocaleFlags();
    imeName = clientInfo.getIme();
    rfcLocale = clientInfo.getLocale();
    keyboardLayout = clientInfo.getLayout();
    msLocale = clientInfo.getLangId();
    String computername = clientInfo.getComputerName();
    if (computername != null)
      options.put("client.computername", computername);
    // The numeric language id is sent when bit 1 of the locale flags is set and the id is nonzero;
    // otherwise the RFC locale is sent if known. Never both.
    if (((localeFlags & 2) != 0) &&
        (msLocale != 0))
      options.put("client.inputlocale.ms", new Integer(msLocale));
    else if (rfcLocale != null)
      options.put("client.inputlocale.rfc", rfcLocale);
    if (imeName != null)
      options.put("client.inputlocale.ime", imeName);
    if (keyboardLayout != null)
      options.put("client.inputlocale.keyboardlayout", keyboardLayout);

    int platformid =
        clientInfo.getFlags();
    int majorplatformversion =
        PlatformInfo.getOsMajorVersion();
    int minorplatformversion =
        PlatformInfo.getOsMinorVersion();

    options.put("client.platform.id", new Integer(platformid));
    options.put("client.platform.version.major", new Integer(majorplatformversion));
    options.put("client.platform.version.minor", new Integer(minorplatformversion));

    Date now = new Date();
    TimeZone timezone = TimeZone.getDefault();
    // Offset in minutes with the sign inverted and the current daylight shift folded in: a raw
    // offset of +1 hour gives -60, or -120 while daylight time is in effect. The DST flags below
    // are always false, and this offset alone carries the shift.
    int offset = -(timezone.getRawOffset()/(60*1000));
    if (timezone.inDaylightTime(now))
      offset -= 60;

    options.put("client.timezone.flags.have_dst", new Boolean(false));
    options.put("client.timezone.flags.have_transition", new Boolean(false));
    options.put("client.timezone.flags.dst", new Boolean(false));
    options.put("client.timezone.std.offset", new Integer(offset));
    options.put("client.timezone.std.name", timezone.getID());
  }

  /**
   * Reads the local-X and delayed focus-lost switches; each keeps its field default of false when
   * its parameter is absent.
   */
  protected void prepareDialog() {
    super.prepareDialog();
    String flagStr = getParameter2(DEBUG_MASK_KEY);
    flagStr = getParameter2(TRY_LOCAL_X_KEY);
    if (flagStr != null) {
       tryLocalX = AwtHelper.parseBooleanParam(TRY_LOCAL_X_KEY, flagStr, false);
    }
    flagStr = getParameter2(DELAYED_FOCUS_LOST_KEY);
    if (flagStr != null) {
       delayFocusLost = AwtHelper.parseBooleanParam(DELAYED_FOCUS_LOST_KEY, flagStr, false);
    }
  }

  /**
   * Every status update sets the session state and is logged through appendStatusDetail; the
   * browser status line changes only while the applet is active.
   */
  private final void showStatusMessage(String message, int flags) {
    setSessionState(flags);
    if (isActive())
      showStatus(message);
    appendStatusDetail(message);
  }

  /**
   * Runs once per attach, guarded by viewActive. useCanvas is initDisplay's result, so the root
   * panel is added only when a root tile was created. With the remote side suspended, the root
   * tile is resumed but neither activated nor refreshed, and any display host window stays hidden.
   */
  protected void finishConnect(boolean useCanvas) {
    if (!viewActive) {
      if (debugTimings) {
        logger.addMarkedStage("X-app connected");
        appendStatusDetail(">>>>TIME DIAGNOSTICS (in ms)");
        appendStatusDetail(logger.buildReport().toString());
        appendStatusDetail("<<<<TIME DIAGNOSTICS");
      }
      if ((displayHost != null) && !remoteSuspended) {
        displayHost.setWindowVisible(true);
      }
      if (useCanvas) {
        add(panel);
        windows.tiles[ROOT_WINDOW].resume();
        if (!remoteSuspended) {
          windows.tiles[ROOT_WINDOW].activate();
          windows.tiles[ROOT_WINDOW].refresh();
          panel.invalidate();
          validate();
        }
      }
      viewActive = true;
      super.prepareDialog();
    }
  }

  /**
   * Shares the applet's monitor with disconnectWithMessage. It detaches the root panel and
   * suspends the root tile if one exists, and does nothing when no view is attached.
   */
  private final synchronized void removeCanvas() {
    if (viewActive) {
      if (panel != null) {
        remove(panel);
        if (windows.tiles[ROOT_WINDOW] != null)
          windows.tiles[ROOT_WINDOW].suspend();
      }
      viewActive = false;
    }
  }

  /**
   * Drops display resources in a fixed order: rendering references, tiles, drawables, glyphs,
   * palette, primary surface, graphics state references, refresh thread, connection and helpers.
   * Tiles, drawables and glyphs each sit in their own try, so an exception in one group does not
   * skip the rest. Each released reference is set to null and checked before use, so a second
   * call, e.g. from finalize after the end-of-stream path, finds nothing left to do.
   */
  private void releaseDisplay() {
    try {
      renderer = null;
      panel = null;
      drawTarget = null;

      try {
        if (windows != null) {
          Tile[] array = windows.tiles;
          if (array != null) {
            for (int k = 0; k < array.length; k++) {
              if (array[k] != null) {
                array[k].dispose();
                array[k] = null;
              }
            }
          }
          windows.clear();
          windows = null;
        }
      } catch (Exception e) {
      }

      try {
        if (surfaces != null) {
          for (int k = 0; k < surfaces.length; k++) {
            if (surfaces[k] != null) {
              surfaces[k].release();
              surfaces[k] = null;
            }
          }
          surfaces = null;
        }
      } catch (Exception e) {
      }

      try {
        if (glyphTables != null) {
          for (int k = 0; k < glyphTables.length; k++) {
            if (glyphTables[k] != null) {
              // Every created table has exactly 256 entries, matching createGlyphTable.
              for (int j = 0; j < 256; j++) {
                if (glyphTables[k][j] != null) {
                  glyphTables[k][j].release();
                  glyphTables[k][j] = null;
                }
              }
              glyphTables[k] = null;
            }
          }
          glyphTables = null;
        }
      } catch (Exception e) {
      }

      if (palette != null) {
        palette.release();
        palette = null;
      }
      if (primarySurface != null) {
        primarySurface.release();
        primarySurface = null;
      }
      if (graphicsState != null) {
        graphicsState.clearReferences();
        graphicsState = null;
      }
      if (refreshThread != null) {
        refreshThread.shutdown();
        refreshThread = null;
      }
      if (connection != null) {
        connection.close();
        connection = null;
      }
      cursorFactory = null;
      fileTransfer = null;
    } catch (Exception exception) {
      System.err.println("cleanUp " + exception);
      exception.printStackTrace();
    }
  }

  /**
   * The first pass pauses every tile, root included. The second removes each non-root tile from
   * the table under the windows lock and disposes it outside the lock, so the root stays
   * registered and count drops by one per removed window. Any exception ends the work silently.
   */
  private void suspendWindows() {
    try {
      for (int k = 0; k < 256; ++k) {
        Tile win = null;
        synchronized (windows) {
          win = windows.tiles[k];
          if (win != null)
            win.pause();
        }
      }
      for (int k = 1; k < 256; ++k) {
        Tile win = null;
        synchronized (windows) {
          win = windows.tiles[k];
          if (win != null) {
            windows.count--;
            windows.tiles[k] = null;
          } else
            continue;
        }
        win.dispose();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Asks the host to clear and then disconnects before the inherited destroy runs.
   */
  public void destroy() {
    if (connection != null) {
      connection.sendClear();
      connection.disconnect();
    }
    super.destroy();
  }

  /**
   * Paints straight away, skipping the background clear that AWT's default update performs.
   */
  public void update(Graphics graphics) {
    paint(graphics);
  }

  /**
   * ImageObserver callback: returning true keeps image updates coming, which happens only in
   * session state 32; any other state returns false, telling the producer no further updates are
   * wanted.
   */
  public boolean imageUpdate(Image img, int infoFlags, int x, int y,
                             int width, int height) {
    if (getSessionState() == 32) {
      return true;
    }
    return false;
  }

  /**
   * Requests a full refresh only after initDisplay has run. It resumes every tile, activates the
   * root unless the remote side is suspended, and starts a refresh thread when none is running.
   * Synchronized with stop, so the two never overlap.
   */
  public synchronized void start() {
    super.start();
    if (connection != null && started)
      connection.sendRefresh();
    for (int k = 0; k < 256; ++k) {
      if (windows != null && windows.tiles[k] != null) {
        windows.tiles[k].resume();
      }
    }
    if (!remoteSuspended && windows != null && windows.tiles[ROOT_WINDOW] != null)
      windows.tiles[ROOT_WINDOW].activate();
    if (refreshThread == null) {
      refreshThread = new DispatchThread(this);
      refreshThread.start();
    }
  }

  /**
   * Sends an abort once the session has started, suspends the root only when no other windows are
   * registered, and shuts the refresh thread down before the inherited stop.
   */
  public synchronized void stop() {
    if (connection != null && started)
      connection.sendAbort();
    if (windows != null && windows.count == 0
        && windows.tiles[ROOT_WINDOW] != null)
      windows.tiles[ROOT_WINDOW].suspend();
    if (refreshThread != null) {
      refreshThread.shutdown();
      refreshThread = null;
    }
    super.stop();
  }

  /**
   * On the local-X path no protocol runs here: the canvas is removed and any display host is
   * terminated unless the state is 32768. Otherwise work happens only in state 8, where the
   * connection is built, the handshake sent, and runMessageLoop blocks this thread until the
   * stream ends. Any other state returns at once. I/O and security failures go through
   * disconnectWithMessage and are rethrown as LaunchException.
   */
  protected void connectSocket(Socket socket) throws LaunchException {
    if (tryLocalX && X11Display.isX11Available()) {
      removeCanvas();
      if (displayHost != null && getSessionState() != 32768) {
        displayHost.terminate();
        displayHost = null;
        return;
      }
    } else if (getSessionState() == 8) {

      if (destroyed) {
        throw new UserCancelException();
      }

      showStatusMessage("STATE_PROTOCOL_INIT", getSessionState());

      try {

        showStatusMessage(Messages.getMessage("I0_ProtConn"),
                          getSessionState());
        connection = new ProtocolConnection(socket, this);
        showStatusMessage(Messages.getMessage("S0_ProtConn"),
                          getSessionState());
        int bpp = Toolkit.getDefaultToolkit().getColorModel().getPixelSize();
        showStatusMessage(Messages.getMessage("I0_SessInit"),
                       getSessionState());

        // The handshake carries the screen's pixel depth, whether custom cursors exist and can be
        // moved, whether frames support extended state, and the client info.
        connection.sendHandshake(bpp, cursorFactory.getCursorCount() != 0,
                                 cursorFactory.supportsCursorMove(),
                                 UndecoratedFrame.supportsExtendedState(),
                                 clientInfo);
        showStatusMessage(Messages.getMessage("I0_SessStart"), getSessionState());
        runMessageLoop();
      } catch (IOException ie) {
        // messageArgs is a shared inherited array filled just before the message is formatted.
        messageArgs[0] = ie.getMessage();
        String msg = Messages.formatMessage("E1_ConnFail", messageArgs);
        disconnectWithMessage(msg, 32768);
        throw new LaunchException(msg);
      } catch (SecurityException se) {
        messageArgs[0] = getHostName();
        messageArgs[1] = se.getMessage();
        String msg = Messages.formatMessage("E2_ErrSec", messageArgs);
        disconnectWithMessage(msg, 32768);
        throw new LaunchException(msg);
      }
    }
  }

  /**
   * Locking is idempotent and wakes the refresh thread only on the false-to-true change; unlocking
   * just clears the shared static flag.
   */
  void setInputLocked(boolean flag) {

    if (flag) {
      if (inputLocked) {
        return;
      }
      inputLocked = true;
      if (refreshThread != null) {
        refreshThread.wake();
      }
    } else if (inputLocked) {
      inputLocked = false;
    }
  }

  /**
   * A request listing the single STRING format is sent only on OS family 2; elsewhere nothing
   * happens.
   */
  public void requestClipboard() {
    if (PlatformInfo.getOsFamilyId() == 2) {
      String[] formats = {"STRING"};
      connection.sendStrings(formats);
    }
  }

  /**
   * Ignores its argument, forces the next drawing command to rebuild the renderer and always
   * reports true.
   */
  boolean markStateDirty(boolean losingFocus) {
    stateDirty = true;
    return true;
  }

  /**
   * Handles the display setup message: a flags word at 0 and the update rate at 2. Width and
   * height sit at 4 and 6 when at least 8 bytes arrived, and the pixel size at 8 when at least 9,
   * defaulting to the applet size and 8. With bit 0x8 clear the primary surface and root tile are
   * created, and that choice is also the return value finishConnect receives.
   */
  protected boolean initDisplay() {
    int w = getSize().width;
    int h = getSize().height;
    int pixelSize = 8;
    boolean isDefault = true;
    // These flags are reset before decoding, but hasCompression, hasMouseWheel and utf8Strings are
    // only ever set to true below, so they keep a true value from an earlier call.
    fullScreenFlag = false;
    scrollable = false;
    remoteSuspended = false;
    debugMode = false;
    hasKeymap = false;
    hasSound = false;
    hasClipboard = false;

    int flags = connection.getShortAt(0);
    updateRate = connection.getShortAt(2);

    if ((flags & 0x1) == 0x1) {
      fullScreenFlag = true;
    }
    if ((flags & 0x100) == 0x100) {
      scrollable = true;
    }
    if ((flags & 0x2) == 0x2) {
      remoteSuspended = true;
    }
    if ((flags & 0x4) == 0x4) {
      hasCompression = true;
    }
    if ((flags & 0x10) == 0x10) {
      hasMouseWheel = true;
    }
    if ((flags & 0x20) == 0x20) {
      // Bit 0x20 is not stored in a field; it switches the connection to immediate
      // acknowledgement.
      connection.setImmediateAck(true);
    }
    if ((flags & 0x40) == 0x40) {
      debugMode = true;
    }
    if ((flags & 0x80) == 0x80) {
      utf8Strings = true;
    }
    if ((flags & 0x2000) == 0x2000) {
      hasKeymap = true;
    }
    if ((flags & 0x1000) == 0x1000) {
      hasSound = true;
    }
    if ((flags & 0x800) == 0x800) {
      hasClipboard = true;
    }
    // Bit 0x200 selects the Win32 key lookup globally through KeyModifiersFactory.
    boolean useW32Lookup = (flags & 0x200) == 0x200;
    KeyModifiersFactory.setUseWin32(useW32Lookup);
    if (connection.getLength() >= 8) {
      w = connection.getShortAt(4);
      h = connection.getShortAt(6);
    }
    if (connection.getLength() >= 9) {
      pixelSize = connection.getUnsignedByteAt(8);
    }

    // cursorIntercept follows the display host only when one exists and the remote side is not
    // suspended; otherwise it keeps its previous value.
    if (displayHost != null && !remoteSuspended) {
      cursorIntercept = displayHost.isFullSize();
    }

    palette = new ColorPalette(pixelSize);
    isDefault = (flags & 0x8) == 0;
    try {
      if (isDefault) {
        // Each depth tries a preferred bitmap first and switches to a second implementation when
        // allocation fails; e.g. 16 bits tries RasterBitmap.setSize and falls back to TiledBitmap.
        // Other depths leave primarySurface unset.
        switch (pixelSize) {
          case 8:
            PlanarBitmap bm8 = new PlanarBitmap();
            if (bm8.allocate(w, h)) {
              primarySurface = bm8;
            } else {
              primarySurface = new PixelBuffer(w, h);
            }
            break;
          case 16:
            RasterBitmap bm16 = new RasterBitmap();
            if (bm16.setSize(w, h)) {
              primarySurface = bm16;
            } else {
              primarySurface = new TiledBitmap(w, h);
            }
            break;
          case 24:
            PixelBitmap bm24 = new PixelBitmap();
            if (bm24.allocate(w, h)) {
              primarySurface = bm24;
            } else {
              primarySurface = new TiledBitmap2(w, h);
            }
            break;
          default:
            break;
        }

        Tile win0 = new Tile(this, windows, connection, 0);
        // In suspended mode the root tile gets zero size and this applet as its region consumer,
        // and it is not activated. Otherwise it gets the full w by h area plus cursorIntercept.
        if (remoteSuspended) {
          win0.setup(primarySurface, 0, 0, updateRate,
                     fullScreenFlag, scrollable, delayFocusLost, this, false, hasKeymap);
        } else {
          win0.setup(primarySurface, w, h, updateRate,
                     fullScreenFlag, scrollable, delayFocusLost, null, true, cursorIntercept, hasKeymap);
        }
        windows.tiles[ROOT_WINDOW] = win0;
        // The root surface becomes the first draw target, and stateDirty makes the first drawing
        // command build a renderer for it.
        drawTarget = windows.tiles[ROOT_WINDOW].getSurface();
        stateDirty = true;
        win0.setPalette(palette);
        panel = win0.getPanel();
        // Sizes the root to the last applet size seen by setSize, which can differ from the host's
        // w and h.
        if (cursorIntercept) {
          win0.resize(lastWidth, lastHeight, displayHost);
        }
        win0.resume();
        if (!remoteSuspended) {
          win0.activate();
        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
      messageArgs[0] = t.toString();
      messageArgs[1] = new Integer(w);
      messageArgs[2] = new Integer(h);
      Messages.logMessage("E3_XInit", messageArgs);
      showStatusMessage(t.toString(), 0);
      showStatusMessage(Messages.getMessage("E0_SessInit"), 0);
      release();
      return false;
    }
    // Sends six fixed values and asks for a full refresh; started then lets start() and stop()
    // talk to the host.
    connection.sendSixInts(8192, 256, 1024, 16, 256, 128);
    connection.sendRefresh();
    started = true;
    return isDefault;
  }

  /**
   * Reads an entry count at 0, then that many 4-byte entries from offset 2, each a palette index
   * followed by three colour component bytes; e.g. a count of 2 covers bytes 2..9. After the
   * colour model is rebuilt, every existing tile receives the palette and the renderer is marked
   * stale.
   */
  private final void readPalette() {
    int limit = connection.getShortAt(0);
    byte[] buffer = connection.getBuffer();
    int finish = 2 + limit * 4;
    int index = 2;
    while (index < finish) {
      int idx = ByteOps.toUnsigned(buffer[index++]);
      palette.setColor(idx, buffer[index++], buffer[index++], buffer[index++]);
    }
    palette.initColorModel();

    for (int k = 0; k < 256; ++k) {
      if (windows.tiles[k] != null) {
        windows.tiles[k].setPalette(palette);
      }
    }
    stateDirty = true;
  }

  private final void beep() {
    Toolkit.getDefaultToolkit().beep();
  }

  /**
   * Always sends an all-zero box. It is applied to the root tile, or, with the remote side
   * suspended, to the active window if one is registered, and the same box goes to the host.
   */
  private final void setClipRect() {
    int[] box = new int[4];
    box[0] = box[1] = box[2] = box[3] = 0;

    Tile win = windows.tiles[ROOT_WINDOW];
    if (remoteSuspended) {
      synchronized (windows) {
        if (windows.activeWindow >= 0 && windows.tiles[windows.activeWindow] != null) {
           win = windows.tiles[windows.activeWindow];
        }
      }
    }
    win.setClip(box);
    connection.sendSizes(box);
    stateDirty = true;
  }

  /**
   * Starts from the display host's applet when one exists, otherwise from this applet, and walks
   * up the parents until a Frame is found; returns null when none is.
   */
  protected Frame findParentFrame() {
    Component cmp = this;
    Frame parent = null;
    if (displayHost != null) {
      cmp = displayHost.getApplet();
    }
    while (cmp != null) {
      if (cmp instanceof Frame) {
        parent = (Frame) cmp;
        break;
      }
      cmp = cmp.getParent();
    }
    return parent;
  }

  /**
   * The byte is an AWT cursor type set on the root panel and forwarded to every non-root tile.
   * Cursor.getPredefinedCursor throws for an unknown type, and the message loop catches and prints
   * that.
   */
  private final void setCursorShape() {
    int cursorstyle = connection.getUnsignedByteAt(0);
    if (panel != null) {
      panel.setCursor(Cursor.getPredefinedCursor(cursorstyle));
    }
    for (int k = 1; k < 256; ++k) {
      if (windows.tiles[k] != null) {
        windows.tiles[k].setCursorShape(cursorstyle);
      }
    }
  }

  /**
   * Defines custom cursor id from a 12-byte header: size in bytes 1 and 2, depth in 3, offset in 4
   * and 5, foreground RGB in 6..8, background RGB in 9..11, and image bits from offset 12. Nothing
   * is defined before the root panel exists.
   */
  private final void setWindowAttributes() {
    int id = connection.getUnsignedByteAt(0);
    Dimension dim = new Dimension(connection.getUnsignedByteAt(1),
                                  connection.getUnsignedByteAt(2));
    int depth = connection.getUnsignedByteAt(3);
    Point offset = new Point(connection.getUnsignedByteAt(4),
                             connection.getUnsignedByteAt(5));
    Color foreColor = new Color(connection.getUnsignedByteAt(6),
                                connection.getUnsignedByteAt(7),
                                connection.getUnsignedByteAt(8));
    Color backColor = new Color(connection.getUnsignedByteAt(9),
                                connection.getUnsignedByteAt(10),
                                connection.getUnsignedByteAt(11));
    if (panel != null) {
      cursorFactory.defineCursor(panel, id, connection.getBuffer(),
                                 12,
                                 dim, depth, offset, foreColor, backColor);
    }
  }

  /**
   * Applies cursor number index to the root panel and to each non-root window's panel.
   */
  private final void setWindowStyle() {
    int index = connection.getUnsignedByteAt(0);
    if (panel != null) {
      cursorFactory.applyCursor(panel, index);
    }
    for (int k = 1; k < 256; ++k) {
      if (windows.tiles[k] != null) {
        cursorFactory.applyCursor(windows.tiles[k].getPanel(), index);
      }
    }
  }

  /**
   * The position is two signed shorts after a mask byte, and in suspended mode the cursor is moved
   * without a component. When bit 0 of the mask is set, the same position is sent back to the
   * host.
   */
  private final void setWindowOrigin() {
    int xpos = connection.getSignedShortAt(1);
    int ypos = connection.getSignedShortAt(3);
    if (remoteSuspended) {
      cursorFactory.moveCursor(null, xpos, ypos);
    } else {
      cursorFactory.moveCursor(panel, xpos, ypos);
    }
    int mask = connection.getUnsignedByteAt(0);
    if ((mask & 1) == 1) {
      connection.sendByteAndInts((byte) 0, (byte) 5, xpos, ypos);
    }
  }

  /**
   * Header: id at 0, signed x and y at 1 and 3, width and height at 5 and 7, then style, depth and
   * parent id in bytes 9..11, where parent 0 means no parent. If Tile.setup throws, the window is
   * never registered. Registration under the windows lock replaces any tile with the same id and
   * increments count.
   */
  private final void createWindow() {
    int id = connection.getUnsignedByteAt(0);
    int xpos = connection.getSignedShortAt(1);
    int ypos = connection.getSignedShortAt(3);
    int width = connection.getShortAt(5);
    int height = connection.getShortAt(7);
    int style = connection.getUnsignedByteAt(9);
    int depth = connection.getUnsignedByteAt(10);
    int parent = connection.getUnsignedByteAt(11);
    Tile parentWin = null;
    if (parent > 0) {
      parentWin = windows.tiles[parent];
    }
    Tile win = new Tile(this, windows, connection, id);
    try {
      win.setup(primarySurface, xpos, ypos, width, height, updateRate,
                fullScreenFlag, scrollable, delayFocusLost,
                style, depth, parentWin, findParentFrame(),
                hasCompression, hasMouseWheel, debugMode, hasClipboard, hasKeymap);
    } catch (Throwable t) {
      t.printStackTrace();
      return;
    }
    win.setPalette(palette);
    synchronized (windows) {
      windows.tiles[id] = win;
      windows.count++;
    }

    // Load the logo image once, in direct mode only.

    try {
       // Any failed load leaves logoImage null, so the next window tries again, and a window
       // created without an image simply keeps none.
       if (logoImage == null && SessionApplet.isDirectMode()) {
          try {
             logoImage = getImage(new URL(UrlBuilder.docRootUrl(getCodeBase()),
                                          "resources/icons/sco/tta/locale=en-us/logo16_icon.gif"));
             MediaTracker tracker = new MediaTracker(this);
             tracker.addImage(logoImage, 0);
             tracker.waitForAll();
          } catch (MalformedURLException mue) {
          } catch (Exception e) {
             logoImage = null;
          }
       }
       if (logoImage == null) {
          return;
       }

       win.setImage(logoImage);

    } catch (Exception e) {
       return;
    }

  }

  /**
   * Acts only when the given tile exists and reports itself active. Then every other non-root tile
   * is unlocked when active is true and locked when it is false.
   */
  protected void setWindowActive(int index, boolean active) {
    if (windows.tiles[index] != null && windows.tiles[index].isActive()) {
      for (int k = 1; k < 256; ++k) {
        if (k != index && windows.tiles[k] != null) {
          if (active) {
            windows.tiles[k].setLocked(false);
          } else {
            windows.tiles[k].setLocked(true);
          }
        }
      }
    }
  }

  /**
   * Refreshes window id; the id must name an existing tile.
   */
  private final void flushWindow() {
    int id = connection.getUnsignedByteAt(0);
    windows.tiles[id].refresh();
  }

  /**
   * Other windows are locked first, while the tile is still registered, since setWindowActive
   * looks it up. The tile is then unregistered under the lock and disposed outside it. An unknown
   * id changes nothing.
   */
  private final void destroyWindow() {
    int id = connection.getUnsignedByteAt(0);
    setWindowActive(id, false);
    Tile win = null;
    synchronized (windows) {
      win = windows.tiles[id];
      windows.tiles[id] = null;
      if (win != null) {
        windows.count--;
      }
    }
    if (win != null) {
      win.dispose();
    }
  }

  /**
   * Bit 1 (value 2) sets flushing and bit 3 (value 8) sets closed, each taking its value from bit
   * 0; e.g. flags 0x0B sets both true and 0x0A sets both false. A change to closed is pushed as
   * the clip setting to every non-root window except id.
   */
  private final void setWindowFlags() {
    int id = connection.getUnsignedByteAt(0);
    int flags = connection.getUnsignedByteAt(1);
    synchronized (windows) {
      if ((flags & 2) == 2) {
        windows.flushing = (flags & 1) == 1;
      }
      if ((flags & 8) == 8) {
        windows.closed = (flags & 1) == 1;
        for (int k = 1; k < 256; ++k) {
          if (k != id && windows.tiles[k] != null) {
            windows.tiles[k].setClipEnabled(windows.closed);
          }
        }
      }
    }
  }

  /**
   * Header: id at 0, flags at 1, width and height at 2 and 4, depth at 6, raster op at 7, and data
   * length at 8, with data from 10. The depth picks both the bitmap and a masked image producer
   * tied to the palette. The image is fully loaded through a MediaTracker before it goes to the
   * tile, and a failure there drops the command.
   */
  private final void renderBitmapWindow() {
    int id = connection.getUnsignedByteAt(0);
    int flags = connection.getUnsignedByteAt(1);
    int pixelDepth = connection.getUnsignedByteAt(6);
    int w = connection.getShortAt(2);
    int h = connection.getShortAt(4);
    int rop = connection.getUnsignedByteAt(7);
    int dataLen = connection.getShortAt(8);

    Image img;
    FrameSource bm = null;
    MaskedImageProducer producer = null;

    switch (pixelDepth) {
      case 1:
          Bitmap mono = new Bitmap(w,h);
          producer = new MaskedMonoImageProducer(mono);
          bm = mono;
          break;
      case 8:
          bm = new PlanarBitmap(w,h);
          MaskedIndexedImageProducer ip = new MaskedIndexedImageProducer(bm);
          ip.setSource(palette);
          producer = ip;
          break;
      case 16:
          bm = new RasterBitmap(w,h);
          MaskedDirectImageProducer dp = new MaskedDirectImageProducer(bm);
          dp.setSource(palette);
          producer = dp;
          break;
      case 24:
          bm = new PixelBitmap(w,h);
          MaskedDirectImageProducer dp2 = new MaskedDirectImageProducer(bm);
          dp2.setSource(palette);
          producer = dp2;
          break;
      default:
          break;
    }
    // Rasterize the bitmap.
    bm.createRenderer(graphicsState).drawBitmap(connection.getBuffer(), 10, rop, 0, 0, w, h, dataLen);

    // With flag bit 1 a mask follows the image data; e.g. with a data length of 100, the mask
    // width is at 110, height at 112, raster op at 114, length at 115, and bits start at 117.
    if ((flags & 2) == 2) {
      int index = 10 + dataLen;
      int maskW = connection.getShortAt(index);
      index += 2;
      int maskH = connection.getShortAt(index);
      index += 2;
      int maskRop = connection.getUnsignedByteAt(index);
      index++;
      int maskLen = connection.getShortAt(index);
      index += 2;
      Bitmap mask = new Bitmap(maskW, maskH);
      // Rasterize the mask.
      mask.createRenderer(graphicsState).drawBitmap(connection.getBuffer(), index, maskRop,
                                                    0, 0, maskW, maskH, maskLen);
      producer.setMask(mask);
    }

    try {
      producer.setBounds(0, 0, w, h);
      img = createImage(producer);
      MediaTracker tracker = new MediaTracker(this);
      tracker.addImage(img, 0);
      tracker.waitForAll();
    } catch (Exception e) {
      return;
    }
    windows.tiles[id].setImage(img);
  }

  /**
   * Like renderBitmapWindow without a mask: the header is 7 bytes (id, width, height, depth,
   * raster op), and the image data runs to the end of the message, converted through the tiled
   * producers.
   */
  private final void renderPixmapWindow() {
    int id = connection.getUnsignedByteAt(0);
    int pixelDepth = connection.getUnsignedByteAt(5);
    int w = connection.getShortAt(1);
    int h = connection.getShortAt(3);
    int rop = connection.getUnsignedByteAt(6);
    FrameSource bm = null;
    Image img;
    BaseImageProducer producer = null;

    switch (pixelDepth) {
      case 1:
          Bitmap mono = new Bitmap(w,h);
          producer = new MonoImageProducer(mono);
          bm = mono;
          break;
      case 8:
          bm = new PlanarBitmap(w,h);
          BaseImageProducer ip = new TiledIndexedImageProducer(bm);
          ip.setSource(palette);
          producer = ip;
          break;
      case 16:
          bm = new RasterBitmap(w,h);
          BaseImageProducer dp = new TiledDirectImageProducer(bm);
          dp.setSource(palette);
          producer = dp;
          break;
      case 24:
          bm = new PixelBitmap(w,h);
          BaseImageProducer dp2 = new TiledDirectImageProducer(bm);
          dp2.setSource(palette);
          producer = dp2;
          break;
      default:
          break;
    }
    // Rasterize the bitmap.
    bm.createRenderer(graphicsState).drawBitmap(connection.getBuffer(), 7, rop, 0, 0, w, h,
                                                connection.getLength() - 7);

    try {
      producer.setBounds(0, 0, w, h);
      img = createImage(producer);
      MediaTracker tracker = new MediaTracker(this);
      tracker.addImage(img, 0);
      tracker.waitForAll();
    } catch (Exception e) {
      return;
    }
    windows.tiles[id].setImage(img);
  }

  /**
   * Text length is a short at 1 with the bytes from 3. They are decoded as UTF-8 only when the
   * host set the UTF-8 flag; otherwise, and on any decoding error, the platform default charset is
   * used. A zero length sets empty text.
   */
  private final void setWindowText() {
    int newId = connection.getUnsignedByteAt(0);

    String text = "";
    int len = connection.getShortAt(1);
    if (len > 0) {
      byte[] buffer = connection.getBuffer();
      if (!utf8Strings) {
        text = new String(buffer, 3, len);
      } else {
        try {
          text = new String(buffer, 3, len, "UTF8");
        } catch (Exception e) {
          text = new String(buffer, 3, len);
        }
      }
    }
    windows.tiles[newId].setText(text);
  }

  /**
   * Same layout and decoding as setWindowText, applied as the tile's name.
   */
  private final void setWindowName() {
    int newId = connection.getUnsignedByteAt(0);
    String name = "";
    int len = connection.getShortAt(1);
    if (len > 0) {
      byte[] buffer = connection.getBuffer();
      if (!utf8Strings) {
        name = new String(buffer, 3, len);
      } else {
        try {
          name = new String(buffer, 3, len, "UTF8");
        } catch (Exception e) {
          name = new String(buffer, 3, len);
        }
      }
    }
    windows.tiles[newId].setName(name);
  }

  /**
   * All four values are read unsigned, so unlike setWindowExtent the position cannot be negative.
   */
  private final void setWindowRect() {
    int x = connection.getShortAt(1);
    int y = connection.getShortAt(3);
    int w = connection.getShortAt(5);
    int h = connection.getShortAt(7);
    int id = connection.getUnsignedByteAt(0);
    windows.tiles[id].setRect(x, y, w, h);
  }

  /**
   * State 0 locks the other windows and returns without waiting. State 1 unlocks them and state 2
   * leaves them alone; both then wait up to 5 seconds on the tile's monitor until it reports
   * ready. Other states return before touching the tile, and lock here only means wait.
   */
  private final void setWindowState() {
    boolean lock = true;
    int id = connection.getUnsignedByteAt(0);
    int state = connection.getUnsignedByteAt(1);
    switch (state) {
      case 0:
        setWindowActive(id, false);
        lock = false;
        break;
      case 1:
        setWindowActive(id, true);
        lock = true;
        break;
      case 2:
        break;
      default:
        return;
    }
    windows.tiles[id].setState(state);
    if (lock) {
      synchronized (windows.tiles[id]) {
        try {
          if (!windows.tiles[id].isReady())
            windows.tiles[id].wait(5000L);
        } catch (InterruptedException ex) {
        }
      }
    }
  }

  /**
   * x and y are signed. A message of at least 12 bytes also carries a pending count at 10, stored
   * on the window table before the extent is applied.
   */
  private final void setWindowExtent() {
    int x = connection.getSignedShortAt(1);
    int y = connection.getSignedShortAt(3);
    int w = connection.getShortAt(5);
    int h = connection.getShortAt(7);
    int id = connection.getUnsignedByteAt(0);

    if (connection.getLength() >= 12) {
      windows.pendingCount = connection.getShortAt(10);
    }
    windows.tiles[id].setExtent(x, y, w, h);
  }

  /**
   * Passes the type byte and a 0..255 value to the tile's property setter.
   */
  private final void setWindowOpacity() {

    int id = connection.getUnsignedByteAt(0);
    int type = connection.getUnsignedByteAt(1);
    int opacity = connection.getUnsignedByteAt(2);

    windows.tiles[id].setProperty((byte)type, opacity);
  }

  /**
   * Width and height sit at 1 and 3 and depth at 5, and the drawable id is built from bytes 0 and
   * 6 with ByteOps.packUShortLE. Allocation mirrors initDisplay, preferring the first bitmap type
   * for each depth, and an unknown depth leaves the slot unchanged.
   */
  private final void createDrawable() {
    int width = connection.getShortAt(1);
    int height = connection.getShortAt(3);
    int pixelDepth = connection.getUnsignedByteAt(5);
    int id = ByteOps.packUShortLE(connection.getUnsignedByteAt(0),
                                  connection.getUnsignedByteAt(6));
    switch (pixelDepth) {
      case 1:
          surfaces[id] = new Bitmap(width, height);
          return;
      case 8:
          PlanarBitmap bm8 = new PlanarBitmap();
          if (bm8.allocate(width, height)) {
            surfaces[id] = bm8;
            return;
          }
          surfaces[id] = new PixelBuffer(width, height);
          return;
      case 16:
          RasterBitmap rb = new RasterBitmap();
          if (rb.setSize(width, height)) {
            surfaces[id] = rb;
            return;
          }
          surfaces[id] = new TiledBitmap(width, height);
          return;
      case 24:
          PixelBitmap pb = new PixelBitmap();
          if (pb.allocate(width, height)) {
            surfaces[id] = pb;
            return;
          }
          surfaces[id] = new TiledBitmap2(width, height);
          return;
      default:
          return;
    }
  }

  /**
   * The tile or stipple is cleared from graphicsState when it is the surface being released, and
   * stateDirty forces a new renderer, so later drawing never reads the released surface.
   * pendingDeletes counts down and goes back to 50 at zero.
   */
  private final void destroyDrawable() {
    int target = -1;
    // A one-byte command carries the drawable id as a byte, otherwise as a short.
    if (connection.getLength() == 1) {
      target = connection.getUnsignedByteAt(0);
    } else {
      target = connection.getShortAt(0);
    }
    FrameSource trash = surfaces[target];
    if (graphicsState.stipple == trash) {
      stateDirty = true;
      graphicsState.stipple = null;
    }
    if (graphicsState.tile == trash) {
      stateDirty = true;
      graphicsState.tile = null;
    }
    trash.release();
    surfaces[target] = null;
    pendingDeletes--;
    if (pendingDeletes == 0) {
      pendingDeletes = DEFAULT_DELETE_COUNT;
    }
  }

  private final void setDrawTarget() {
    int type = connection.getUnsignedByteAt(0);
    int target = -1;
    // A two-byte command carries the drawable id as a byte, otherwise as a short.
    if (connection.getLength() == 2) {
      target = connection.getUnsignedByteAt(1);
    } else {
      target = connection.getShortAt(1);
    }

    // Type 0 targets window target's surface, type 1 offscreen drawable target, and any other type
    // the root window; the renderer is rebuilt on the next drawing command.
    if (type == 0) {
      drawTarget = windows.tiles[target].getSurface();
    } else if (type == 1) {
      drawTarget = surfaces[target];
    } else {
      drawTarget = windows.tiles[ROOT_WINDOW].getSurface();
    }
    stateDirty = true;
  }

  /**
   * Rectangle fields at 0..7 and encoding at byte 9, with bitmap data from 10 to the end of the
   * message; byte 8 is not read.
   */
  private final void drawImage() {
    int x = connection.getShortAt(0);
    int y = connection.getShortAt(2);
    int w = connection.getShortAt(4);
    int h = connection.getShortAt(6);
    int encoding = connection.getUnsignedByteAt(9);

    if (stateDirty) {
      renderer = drawTarget.createRenderer(graphicsState);
      stateDirty = false;
    }
    renderer.drawBitmap(connection.getBuffer(), 10, encoding, x, y, w, h,
                        connection.getLength() - 10);
  }

  /**
   * The 16-byte header adds row count, first row and row step at 8, 10 and 12 and encoding at 15;
   * data starts at 16.
   */
  private final void drawInterlacedImage() {
    int x = connection.getShortAt(0);
    int y = connection.getShortAt(2);
    int width = connection.getShortAt(4);
    int height = connection.getShortAt(6);
    int rows = connection.getShortAt(8);
    int firstRow = connection.getShortAt(10);
    int rowStep = connection.getShortAt(12);
    int encoding = connection.getUnsignedByteAt(15);

    if (stateDirty) {
      renderer = drawTarget.createRenderer(graphicsState);
      stateDirty = false;
    }
    renderer.drawBitmapRect(connection.getBuffer(), 16, encoding, x, y, width, height, rows, firstRow, rowStep);
  }

  /**
   * A count at 0 is followed by rectangles of four unsigned little-endian 16-bit values, assembled
   * inline; e.g. a count of 2 uses bytes 2..17. getRegionIndex receives operation code 9 and peeks
   * at the first rectangle's x and y before the loop advances through the data.
   */
  private final void fillRectangles() {
    int count = connection.getShortAt(0);
    byte[] cache = connection.getBuffer();

    if (stateDirty) {
      renderer = drawTarget.createRenderer(graphicsState);
      stateDirty = false;
    }
    int index = 2;
    renderer.getRegionIndex(9, count, (cache[index] & 0xff) + ((cache[index + 1] & 0xff) << 8),
                       (cache[index + 2] & 0xff) + ((cache[index + 3] & 0xff) << 8));
    for (int k = 0; k < count; ++k) {
      renderer.fillRect((cache[index++] & 0xff) + ((cache[index++] & 0xff) << 8),
                        (cache[index++] & 0xff) + ((cache[index++] & 0xff) << 8),
                        (cache[index++] & 0xff) + ((cache[index++] & 0xff) << 8),
                        (cache[index++] & 0xff) + ((cache[index++] & 0xff) << 8));
    }
    renderer.flush();
  }

  /**
   * Same layout as fillRectangles, with operation code 10 and outlined rectangles.
   */
  private final void drawRectangles() {
    int count = connection.getShortAt(0);
    byte[] cache = connection.getBuffer();

    if (stateDirty) {
      renderer = drawTarget.createRenderer(graphicsState);
      stateDirty = false;
    }
    int index = 2;
    renderer.getRegionIndex(10, count, (cache[index] & 0xff) + ((cache[index + 1] & 0xff) << 8),
                       (cache[index + 2] & 0xff) + ((cache[index + 3] & 0xff) << 8));
    for (int k = 0; k < count; ++k) {
      renderer.drawRectangle((cache[index++] & 0xff) + ((cache[index++] & 0xff) << 8),
                       (cache[index++] & 0xff) + ((cache[index++] & 0xff) << 8),
                       (cache[index++] & 0xff) + ((cache[index++] & 0xff) << 8),
                       (cache[index++] & 0xff) + ((cache[index++] & 0xff) << 8));
    }
    renderer.flush();
  }

  /**
   * Coordinates are signed because the high byte is not masked, so bytes 0x10 and 0xFF give 16 +
   * (-1 << 8) = -240. The first point is read before the loop, and each further point draws a
   * segment from the previous one, so count points give count - 1 segments and a count of 1 draws
   * nothing.
   */
  private final void drawPolyline() {
    int count = connection.getShortAt(0);
    byte[] cache = connection.getBuffer();
    int startX, startY, endX, endY;
    int index = 2;

    if (stateDirty) {
      renderer = drawTarget.createRenderer(graphicsState);
      stateDirty = false;
    }
    startX = (cache[index] & 0xff) + (cache[index + 1] << 8);
    startY = (cache[index + 2] & 0xff) + (cache[index + 3] << 8);
    index += 4;
    renderer.getRegionIndex(7, count, startX, startY);
    for (int k = 1; k < count; ++k) {
      endX = (cache[index++] & 0xff) + (cache[index++] << 8);
      endY = (cache[index++] & 0xff) + (cache[index++] << 8);
      renderer.drawSegment(startX, startY, endX, endY);
      startX = endX;
      startY = endY;
    }
    renderer.flush();
  }

  /**
   * Each segment is 8 bytes of signed x1, y1, x2, y2; the first segment's start goes to
   * getRegionIndex with code 8 before the loop reads it again.
   */
  private final void drawSegments() {
    int count = connection.getShortAt(0);
    byte[] cache = connection.getBuffer();
    int startX, startY, endX, endY;
    int index = 2;

    if (stateDirty) {
      renderer = drawTarget.createRenderer(graphicsState);
      stateDirty = false;
    }
    renderer.getRegionIndex(8, count, (cache[index] & 0xff) + (cache[index + 1] << 8),
                       (cache[index + 2] & 0xff) + (cache[index + 3] << 8));
    for (int k = 0; k < count; ++k) {
      startX = (cache[index++] & 0xff) + (cache[index++] << 8);
      startY = (cache[index++] & 0xff) + (cache[index++] << 8);
      endX = (cache[index++] & 0xff) + (cache[index++] << 8);
      endY = (cache[index++] & 0xff) + (cache[index++] << 8);
      renderer.drawSegment(startX, startY, endX, endY);
    }
    renderer.flush();
  }

  /**
   * Mode at 0, point count at 1 and points from 3 are decoded into the shared coordinate arrays;
   * the first point feeds getRegionIndex with code 11 and a count of 1.
   */
  private final void fillPolygon() {
    int count = connection.getShortAt(1);
    int mode = connection.getUnsignedByteAt(0);
    byte[] cache = connection.getBuffer();

    if (stateDirty) {
      renderer = drawTarget.createRenderer(graphicsState);
      stateDirty = false;
    }
    loadCoordinates(cache, 3, count);
    renderer.getRegionIndex(11, 1, xCoords[0], yCoords[0]);
    renderer.fillPolygon(xCoords, yCoords, count, mode);
    renderer.flush();
  }

  /**
   * Source position at 0..3, size at 4..7, source type at 8, destination at 10..13. Type 0 always
   * copies from the root surface whatever the id, type 1 from offscreen drawable target, and any
   * other type passes a null source to the renderer.
   */
  private final void copyArea() {
     int srcX = connection.getShortAt(0);
     int srcY = connection.getShortAt(2);
     int width = connection.getShortAt(4);
     int height = connection.getShortAt(6);
     int destX = connection.getShortAt(10);
     int destY = connection.getShortAt(12);
     int type = connection.getUnsignedByteAt(8);
     int target = -1;
     // A 14-byte command carries the drawable id as a byte, otherwise as a short.
     if (connection.getLength() == 14) {
        target = connection.getUnsignedByteAt(9);
     } else {
        target = ByteOps.packUShortLE(connection.getUnsignedByteAt(9),
                                      connection.getUnsignedByteAt(14));
     }
     FrameSource source;

     if (stateDirty) {
        renderer = drawTarget.createRenderer(graphicsState);
        stateDirty = false;
     }

     if (type == 0) {
        source = windows.tiles[ROOT_WINDOW].getSurface();
     } else if (type == 1) {
        source = surfaces[target];
     } else {
        source = null;
     }
     renderer.copyArea(srcX, srcY, width, height, source, destX, destY);
  }

  /**
   * Same as copyArea plus the bit plane number at 14, which pushes the long form's second id byte
   * to 18.
   */
  private final void copyPlane() {
     int srcX = connection.getShortAt(0);
     int srcY = connection.getShortAt(2);
     int width = connection.getShortAt(4);
     int height = connection.getShortAt(6);
     int destX = connection.getShortAt(10);
     int destY = connection.getShortAt(12);
     int type = connection.getUnsignedByteAt(8);
     int bitplane = connection.getUnsignedByteAt(14);
     int target = -1;
     // An 18-byte command carries the drawable id as a byte, otherwise as a short.
     if (connection.getLength() == 18) {
        target = connection.getUnsignedByteAt(9);
     } else {
        target = ByteOps.packUShortLE(connection.getUnsignedByteAt(9),
                                      connection.getUnsignedByteAt(18));
     }
     FrameSource source;

     if (stateDirty) {
        renderer = drawTarget.createRenderer(graphicsState);
        stateDirty = false;
     }

     if (type == 0) {
        source = windows.tiles[ROOT_WINDOW].getSurface();
     } else if (type == 1) {
        source = surfaces[target];
     } else {
        source = null;
     }

     renderer.copyPlane(srcX, srcY, width, height, source, destX, destY, bitplane);
  }


  /**
   * The pixel width follows the message length: 2 bytes are read as an unsigned short, 3 bytes as
   * a 24-bit value, and any other length as one byte.
   */
  private final void setForegroundPixel() {
    switch (connection.getLength()) {
      case 2:
        graphicsState.foreground = connection.getShortAt(0);
        break;
      case 3:
        graphicsState.foreground = connection.getInt24At(0);
        break;
      default:
        graphicsState.foreground = connection.getUnsignedByteAt(0);
        break;
    }
    stateDirty = true;
  }

  /**
   * Same length rule as setForegroundPixel.
   */
  private final void setBackgroundPixel() {
    switch (connection.getLength()) {
      case 2:
        graphicsState.background = connection.getShortAt(0);
        break;
      case 3:
        graphicsState.background = connection.getInt24At(0);
        break;
      default:
        graphicsState.background = connection.getUnsignedByteAt(0);
        break;
    }
    stateDirty = true;
  }

  /**
   * Raster function byte picked up by the next renderer through stateDirty.
   */
  private final void setFunction() {
    graphicsState.function = connection.getUnsignedByteAt(0);
    stateDirty = true;
  }

  /**
   * Fill style byte picked up by the next renderer through stateDirty.
   */
  private final void setFillStyle() {
    graphicsState.fillStyle = connection.getUnsignedByteAt(0);
    stateDirty = true;
  }

  /**
   * The slot may be empty, which leaves no tile; destroyDrawable clears this reference if the
   * surface is later released.
   */
  private final void setTileSurface() {
    int target = -1;
    // A one-byte command carries the drawable id as a byte, otherwise as a short.
    if (connection.getLength() == 1) {
      target = connection.getUnsignedByteAt(0);
    } else {
      target = connection.getShortAt(0);
    }
    graphicsState.tile = surfaces[target];
    stateDirty = true;
  }

  private final void setStippleSurface() {
    int target = -1;
    // A one-byte command carries the drawable id as a byte, otherwise as a short.
    if (connection.getLength() == 1) {
      target = connection.getUnsignedByteAt(0);
    } else {
      target = connection.getShortAt(0);
    }
    graphicsState.stipple = surfaces[target];
    stateDirty = true;
  }

  /**
   * Origin values are signed, so a tile can start left of or above the target.
   */
  private final void setTileOrigin() {
    graphicsState.tileOriginX = connection.getSignedShortAt(0);
    graphicsState.tileOriginY = connection.getSignedShortAt(2);
    stateDirty = true;
  }

  /**
   * The short at 2 forms the high half and the short at 0 the low half; e.g. 0x0001 and 0x00FF
   * give 0x000100FF.
   */
  private final void setPlaneMask() {
    graphicsState.planeMask = connection.getShortAt(2) << 16;
    graphicsState.planeMask |= connection.getShortAt(0);
    stateDirty = true;
  }

  /**
   * Selects a whole table as the current font; the entry is null until createGlyphTable has run
   * for that index.
   */
  private final void setGlyphTable() {
    graphicsState.font = glyphTables[connection.getUnsignedByteAt(0)];
    stateDirty = true;
  }

  /**
   * Any table already at that index is replaced by an empty 256-entry one.
   */
  private final void createGlyphTable() {
    glyphTables[connection.getUnsignedByteAt(0)] = new AnchoredBitmap[256];
  }

  /**
   * Drops the table's glyph references; unlike destroyGlyph, it does not call release on them.
   */
  private final void destroyGlyphTable() {
    int table = connection.getUnsignedByteAt(0);
    if (glyphTables[table] != null) {
      for (int k = 0; k < 256; ++k) {
        if (glyphTables[table][k] != null) {
          glyphTables[table][k] = null;
        }
      }
      glyphTables[table] = null;
    }
  }

  /**
   * Creates a 1-bit glyph with signed offsets and advance; the table must already exist, and the
   * glyph's bits are filled later by drawGlyph.
   */
  private final void createGlyph() {
    int table = connection.getUnsignedByteAt(0);
    int code = connection.getUnsignedByteAt(1);
    int width = connection.getShortAt(2);
    int height = connection.getShortAt(4);
    int cx = connection.getSignedShortAt(6);
    int cy = connection.getSignedShortAt(8);
    int adv = connection.getSignedShortAt(10);

    glyphTables[table][code] = new AnchoredBitmap(width, height, 1, cx, cy, adv);
  }

  /**
   * Releases and clears one glyph; both the table and the glyph must exist.
   */
  private final void destroyGlyph() {
    int table = connection.getUnsignedByteAt(0);
    int code = connection.getUnsignedByteAt(1);
    glyphTables[table][code].release();
    glyphTables[table][code] = null;
  }

  /**
   * Fills a glyph's bitmap rather than the draw target. The glyph comes from the currently
   * selected font, so setGlyphTable must come first, and no renderer is needed.
   */
  private final void drawGlyph() {
    int code = connection.getUnsignedByteAt(0);
    Bitmap glyph = graphicsState.font[code];
    int x = connection.getShortAt(1);
    int y = connection.getShortAt(3);
    int w = connection.getShortAt(5);
    int h = connection.getShortAt(7);
    int encoding = connection.getUnsignedByteAt(9);
    glyph.drawBitmap(connection.getBuffer(), 10,
                         encoding, x, y, w, h, connection.getLength() - 10);
  }

  /**
   * Offsets are signed, and count bytes follow from offset 6; the renderer draws them with the
   * font in graphicsState.
   */
  private final void drawText() {
    int dx = connection.getSignedShortAt(0);
    int dy = connection.getSignedShortAt(2);
    int count = connection.getShortAt(4);

    if (stateDirty) {
      renderer = drawTarget.createRenderer(graphicsState);
      stateDirty = false;
    }
    renderer.drawText(dx, dy, connection.getBuffer(),
                         6, count);
  }

  /**
   * Same layout as drawText, passed to the renderer's image-text call.
   */
  private final void drawImageText() {
    int dx = connection.getSignedShortAt(0);
    int dy = connection.getSignedShortAt(2);
    int count = connection.getShortAt(4);

    if (stateDirty) {
      renderer = drawTarget.createRenderer(graphicsState);
      stateDirty = false;
    }
    renderer.drawImageText(dx, dy, connection.getBuffer(),
                               6, count);
  }

  /**
   * Rectangles use the fillRectangles layout. index restarts at 2 for each window, so every
   * existing tile, root included, marks the same rectangles dirty with true.
   */
  private final void refreshRegions() {
    int count = connection.getShortAt(0);
    byte[] cache = connection.getBuffer();

    for (int window = 0; window < 256; ++window) {
      Tile win = windows.tiles[window];
      if (win != null) {
        int index = 2;
        for (int k = 0; k < count; ++k) {
          win.markDirty(true, (cache[index++] & 0xff) + ((cache[index++] & 0xff) << 8),
                        (cache[index++] & 0xff) + ((cache[index++] & 0xff) << 8),
                        (cache[index++] & 0xff) + ((cache[index++] & 0xff) << 8),
                        (cache[index++] & 0xff) + ((cache[index++] & 0xff) << 8));
        }
      }
    }
  }

  /**
   * Bit 0 sets visibility and bit 1 repainting on every tile; e.g. flags 6 flushes pending output
   * first, then leaves all tiles hidden with repainting on.
   */
  private final void setWindowMode() throws IOException {
    int flags = connection.getUnsignedByteAt(0);
    boolean visible = (flags & 1) == 1;
    boolean repaint = (flags & 2) == 2;
    if ((flags & 4) == 4) {
      // Pending acknowledgements and updates have to be flushed first.
      connection.flushPending();
    }
    for (int i = 0; i < 256; i++) {
      if (windows.tiles[i] != null) {
        windows.tiles[i].setVisibleFlag(visible);
        windows.tiles[i].setRepaintEnabled(repaint);
      }
    }
    stateDirty = true;
  }

  /**
   * Length at 0 and text from 2, decoded with the platform default charset and appended to the
   * status detail.
   */
  protected void showHostReply() {
    byte[] buffer = connection.getBuffer();
    appendStatusDetail(new String(buffer, 2, connection.getShortAt(0)));
  }

  /**
   * Discards as many input bytes as the short at 0 gives.
   */
  protected void skipBytes() {
    int length = connection.getShortAt(0);
    connection.drainInput(length);
  }

  /**
   * Little-endian unsigned 16-bit read. Negative Java bytes are lifted by 256 first, so bytes
   * 0x34, 0x12 give 0x1234 and 0xFF, 0xFF give 65535.
   */
  private final int readUnsignedShort(byte[] buffer, int pos) {
    int low = buffer[pos];
    int high = buffer[pos + 1];
    if (low < 0) {
      low += 256;
    }
    if (high < 0) {
      high += 256;
    }
    return low + (high << 8);
  }

  /**
   * Only a case-insensitive "true" enables the flag; null, passed when the property is removed,
   * and any other text disable it. It reuses debugMode, so it also overrides the bit 0x40 value
   * from initDisplay for windows created later.
   */
  private void setBangAndFlash(String value) {
    debugMode = false;
    if (value != null && value.equalsIgnoreCase("true")) {
      debugMode = true;
    }
    if (windows != null) {
      Tile[] array = windows.tiles;
      if (array != null) {
        for (int k = 0; k < array.length; k++) {
          if (array[k] != null) {
            array[k].bangAndFlash = debugMode;
          }
        }
      }
    }
  }

  /**
   * Same rule as setBangAndFlash; the result also becomes the setting for windows created later.
   */
  private void setDelayFocusLost(String value) {
    delayFocusLost = false;
    if (value != null && value.equalsIgnoreCase("true")) {
      delayFocusLost = true;
    }
    if (windows != null) {
      Tile[] array = windows.tiles;
      if (array != null) {
        for (int k = 0; k < array.length; k++) {
          if (array[k] != null) {
            array[k].delayFocusLost = delayFocusLost;
          }
        }
      }
    }
  }

  /**
   * Layout: an action byte at 2, then window name, property name and value, each a little-endian
   * length followed by that many bytes. Action 0 removes a property, action 1 sets one, and other
   * actions do nothing. The two global switches are honoured only with an empty window name. The
   * URL and launch keys match under any window name and are never stored on set.
   */
  private final synchronized void handlePropertyChange() {
    connection.getShortAt(0);
    byte[] buffer = connection.getBuffer();
    int sp = 2;
    byte action = buffer[sp];
    sp++;

    int len = readUnsignedShort(buffer, sp);
    sp += 2;
    String windowName = new String("");
    if (len > 0) {
      windowName = new String(buffer, sp, len);
    }
    sp += len;

    len = readUnsignedShort(buffer, sp);
    sp += 2;
    String propName = new String("");
    if (len > 0) {
      propName = new String(buffer, sp, len);
    }
    sp += len;

    len = readUnsignedShort(buffer, sp);
    sp += 2;
    String value = new String("");
    if (len > 0) {
      value = new String(buffer, sp, len);
    }

    StringPair key = new StringPair(windowName, propName);
    if (action == 0) {
      boolean handled = false;
      if (windowName.equals("")) {
        if (propName.equals(BANG_AND_FLASH_KEY)) {
          handled = true;
          setBangAndFlash(null);
        } else if (propName.equals(DELAY_FOCUS_LOST_KEY)) {
          handled = true;
          setDelayFocusLost(null);
        }
      }
      if (!handled) {
        properties.remove(key);
      }
    } else if (action == 1) {
      boolean handled = false;
      if (key.getSecond().equals(LOAD_URL_KEY)) {
        String prefix = "docroot";
        String path = null;
        // A value starting with docroot is rewritten relative to the document root: the path
        // starts four characters after the last colon and drops the final character, so text
        // ending in :abcpath/x; gives path/x. If that URL cannot be built, the original value is
        // kept.
        if (value.startsWith(prefix)) {
          try {
            path = value.substring(value.lastIndexOf(":") + 4, value.length() - 1);
            value = new URL(UrlBuilder.docRootUrl(getCodeBase()), path).toString();
          } catch (MalformedURLException mue) {
            System.out.println("Bad URL " + path);
          }
        }
        // The page opens in a new browser window; a value that is still not a valid URL is
        // ignored.
        try {
          URL url = new URL(value);
          getAppletContext().showDocument(url, "_blank");
        } catch (MalformedURLException mue) {
        }
        handled = true;
      } else if (key.getSecond().equals(LAUNCH_PROPERTY_KEY)) {
        handled = true;
        launchWebtop(value);
      } else if (windowName.equals("")) {
        if (propName.equals(BANG_AND_FLASH_KEY)) {
          handled = true;
          setBangAndFlash(value);
        } else if (propName.equals(DELAY_FOCUS_LOST_KEY)) {
          handled = true;
          setDelayFocusLost(value);
        }
      }
      if (!handled) {
        properties.put(key, value);
      }
    }
  }

  /**
   * Splits the value on NUL characters and needs at least four fields: URL, object name, user name
   * and password, in that order, with extra fields ignored. StringTokenizer merges consecutive
   * separators, so an empty field shifts later ones forward. Each field must pass
   * isQuotableArgument, otherwise nothing is launched, since all four are placed inside double
   * quotes on one command line.
   */
  private void launchWebtop(String launchData) {
    StringTokenizer tokenizer = new StringTokenizer(launchData, "\0");
    if (tokenizer.countTokens() < 4) {
      return;
    }
    int field = 0;
    String url = "";
    String objectName = "";
    String userName = "";
    String password = "";
    while (tokenizer.hasMoreTokens()) {
      switch (++field) {
        case 1:
          url = tokenizer.nextToken();
          break;
        case 2:
          objectName = tokenizer.nextToken();
          break;
        case 3:
          userName = tokenizer.nextToken();
          break;
        case 4:
          password = tokenizer.nextToken();
          break;
        default:
          tokenizer.nextToken();
          break;
      }
    }
    if (!isQuotableArgument(url) || !isQuotableArgument(objectName)
        || !isQuotableArgument(userName) || !isQuotableArgument(password)) {
      return;
    }
    ExecLauncher.launch("ttwebtop -username \"" + userName + "\" -epassword \"" + password
                        + "\" -login -url \"" + url + "\" -objectname \"" + objectName
                        + "\" -minimized");
  }

  /**
   * Rejects a double quote, any control character below 0x20, DEL, and a trailing backslash, which
   * would escape the closing quote added by launchWebtop; an empty string passes.
   */
  private static boolean isQuotableArgument(String value) {
    if (value.endsWith("\\")) {
      return false;
    }
    for (int k = 0; k < value.length(); k++) {
      char c = value.charAt(k);
      if (c == '"' || c < 0x20 || c == 0x7f) {
        return false;
      }
    }
    return true;
  }

  private final void endFileTransfer() {
    fileTransfer.reset();
  }

  /**
   * Flag bit 0 marks a first chunk carrying a 32-bit total length, low short first, and a
   * length-prefixed name; it allocates the static buffer and restarts the offset. Every chunk then
   * appends a short length and that many bytes. Flag bit 1 hands the name and buffer to the
   * ClipboardBridge. E.g. length bytes 00 10 01 00 give 0x1000 | 1 << 16 = 69632.
   */
  private final void receiveFileChunk() {
    int flags = connection.getUnsignedByteAt(0);
    int sp = 1;
    byte[] buffer = connection.getBuffer();

    if ((flags & 1) > 0) {
      int length = readUnsignedShort(buffer, sp + 2) << 16 |
                   readUnsignedShort(buffer, sp);
      sp += 4;
      int flen = readUnsignedShort(buffer, sp);
      sp += 2;

      transferOffset = 0;
      transferBuffer = new byte[length];
      transferName = new String(buffer, sp, flen);
      sp += flen;
    }
    int len = readUnsignedShort(buffer, sp);
    sp += 2;

    // A chunk larger than the remaining space makes arraycopy throw, and the message loop drops
    // that command.
    System.arraycopy(buffer, sp, transferBuffer, transferOffset, len);
    transferOffset += len;

    if ((flags & 2) > 0) {
      fileTransfer.setData(transferName, transferBuffer);
    }
  }

  /**
   * Reads nRecords entries, each a 32-bit id, low short first, followed by a length-prefixed
   * format name. The ClipboardBridge picks its preferred format, and only then are that id and
   * name sent back.
   */
  private void selectFile() {
    int nRecords = connection.getShortAt(0);
    int sp = 2;
    byte[] buffer = connection.getBuffer();
    String[] options = new String[nRecords];
    int[] ids = new int[nRecords];

    for (int k = 0; k < nRecords; ++k) {
      int seqnum = readUnsignedShort(buffer, sp + 2) << 16 |
                   readUnsignedShort(buffer, sp);
      sp += 4;
      int flen = readUnsignedShort(buffer, sp);
      sp += 2;

      options[k] = new String(buffer, sp, flen);
      ids[k] = seqnum;
      sp += flen;
    }

    int index = fileTransfer.indexOfFormat(options);
    if (index > -1) {
      connection.sendLongString(ids[index], options[index]);
    }
  }

  /**
   * The requested format is a length-prefixed name at 0; the bridge's data for it is sent back
   * along with the name.
   */
  private void getFileData() {
    byte[] buffer = connection.getBuffer();
    int flen = readUnsignedShort(buffer, 0);
    String format = new String(buffer, 2, flen);

    byte[] data = fileTransfer.getData(format);

    connection.sendLargeData(format, data);
  }

  /**
   * Fields are a sequence number and a flags byte, then host name, client id and issuer as
   * length-prefixed spans, plus a server hint when flag bit 0 is set. Only offsets and lengths are
   * passed on, so fetchLicense reads the spans from the connection buffer. The reply pairs the
   * sequence number with the client's unique id and the result.
   */
  private void sendClientInfo() {
    byte[] buffer = connection.getBuffer();
    int sp = 0;

    int seqnum = readUnsignedShort(buffer, sp);
    sp += 2;
    int flags = buffer[sp++] & 0xff;

    int hostnamelen = readUnsignedShort(buffer, sp);
    sp += 2;
    int hostnamepos = sp;
    sp += hostnamelen;
    int clientuuidlen = readUnsignedShort(buffer, sp);
    sp += 2;
    int clientuuidpos = sp;
    sp += clientuuidlen;
    int issuerlen = readUnsignedShort(buffer, sp);
    sp += 2;
    int issuerpos = sp;
    sp += issuerlen;
    int serverhintlen = 0;
    int serverhintpos = 0;
    if ((flags & 1) != 0) {
       serverhintlen = readUnsignedShort(buffer, sp);
       sp += 2;
       serverhintpos = sp;
       sp += serverhintlen;
    }

    byte[] response = clientInfo.fetchLicense(buffer,
            hostnamelen, hostnamepos,
            clientuuidlen, clientuuidpos,
            issuerlen, issuerpos,
            serverhintlen, serverhintpos);

    connection.sendBlobs(seqnum, clientInfo.getUniqueId(), response);
  }

  /**
   * Locates five length-prefixed spans (host name, client id, issuer, licence and signature) in
   * the buffer and hands them to storeLicense; nothing is sent back.
   */
  private void setClientInfo() {
    byte[] buffer = connection.getBuffer();
    int sp = 0;

    int hostnamelen = readUnsignedShort(buffer, sp);
    sp += 2;
    int hostnamepos = sp;
    sp += hostnamelen;

    int clientuuidlen = readUnsignedShort(buffer, sp);
    sp += 2;
    int clientuuidpos = sp;
    sp += clientuuidlen;

    int issuerlen = readUnsignedShort(buffer, sp);
    sp += 2;
    int issuerpos = sp;
    sp += issuerlen;

    int licenselen = readUnsignedShort(buffer, sp);
    sp += 2;
    int licensepos = sp;
    sp += licenselen;

    int signaturelen = readUnsignedShort(buffer, sp);
    sp += 2;
    int signaturepos = sp;
    sp += signaturelen;

    clientInfo.storeLicense(buffer,
                            hostnamelen, hostnamepos,
                            clientuuidlen, clientuuidpos,
                            issuerlen, issuerpos,
                            licenselen, licensepos,
                            signaturelen, signaturepos);
  }

  /**
   * Blocks on readCommand until the stream ends. Until command 48 the wait message grows by one
   * dot per command and is shown unless the previous command was a host reply. Errors other than
   * OutOfMemoryError and ThreadDeath are printed, and the loop moves on to the next command;
   * unknown codes are ignored.
   */
  protected void runMessageLoop() {
    String msg = Messages.getMessage("I0_WaitApp");
    byte lastCommand = 0;

    showStatusMessage(msg, getSessionState());
    boolean showStatus = true;

    boolean waiting = true;
    while (waiting) {
      try {

        byte command = connection.readCommand();
        if (showStatus) {
          msg = msg + ".";
          if (lastCommand != 49 && isActive()) {
            showStatus(msg);
          }
        }

        switch (command) {
          // -1 marks the end of the stream: the session is reported lost and all display state
          // released.
          case -1:
            waiting = false;
            release();
            releaseDisplay();
            return;
          case 2:
            drawImage();
            break;
          case 3:
            readPalette();
            break;
          case 4:
            beep();
            break;
          case 5:
            showSessionError();
            break;
          case 7:
            drawPolyline();
            break;
          case 8:
            drawSegments();
            break;
          case 9:
            fillRectangles();
            break;
          case 10:
            drawRectangles();
            break;
          case 11:
            fillPolygon();
            break;
          case 12:
            copyArea();
            break;
          case 14:
            setCursorShape();
            break;
          case 15:
            createWindow();
            break;
          case 16:
            destroyWindow();
            break;
          case 17:
            setWindowState();
            break;
          case 18:
            setWindowExtent();
            break;
          case 19:
            setDrawTarget();
            break;
          case 20:
            setForegroundPixel();
            break;
          case 21:
            setBackgroundPixel();
            break;
          case 22:
            setFunction();
            break;
          case 23:
            setTileSurface();
            break;
          case 24:
            setStippleSurface();
            break;
          case 25:
            setTileOrigin();
            break;
          case 26:
            setFillStyle();
            break;
          case 27:
            createDrawable();
            break;
          case 28:
            destroyDrawable();
            break;
          case 30:
            setGlyphTable();
            break;
          case 31:
            setPlaneMask();
            break;
          case 34:
            drawText();
            break;
          case 35:
            drawImageText();
            break;
          case 36:
            createGlyphTable();
            break;
          case 37:
            destroyGlyphTable();
            break;
          case 38:
            createGlyph();
            break;
          case 39:
            drawGlyph();
            break;
          case 40:
            destroyGlyph();
            break;
          case 41:
            refreshRegions();
            break;
          case 42:
            setWindowMode();
            break;
          case 45:
            setClipRect();
            break;
          case 47:
            copyPlane();
            break;
          case 48:
            // initDisplay runs first because its result decides whether finishConnect attaches the
            // canvas. Afterwards the state becomes 32, the status dots stop, and the four special
            // properties are registered with the host.
            finishConnect(initDisplay());
            showStatusMessage(Messages.getMessage("I0_Done"), 32);
            showStatus = false;
            for (int k = 0; k < PROPERTY_KEYS.length; k++) {
               registerProperty("", PROPERTY_KEYS[k]);
            }
            break;
          case 49:
            // Shows the host-reply header once per run of consecutive replies, and only before
            // setup completes.
            if (showStatus && lastCommand != 49) {
              showStatusMessage(Messages.getMessage("I0_HostRep"), getSessionState());
            }
            showHostReply();
            break;
          case 50:
            skipBytes();
            break;
          case 51:
            endFileTransfer();
            break;
          case 52:
            receiveFileChunk();
            break;
          case 53:
            setWindowName();
            break;
          case 54:
            renderPixmapWindow();
            break;
          case 55:
            setWindowRect();
            break;
          case 56:
            setWindowText();
            break;
          case 57:
            flushWindow();
            break;
          case 58:
            drawInterlacedImage();
            break;
          case 59:
            handlePropertyChange();
            break;
          case 60:
            setWindowFlags();
            break;
          case 61:
            setWindowAttributes();
            break;
          case 62:
            setWindowStyle();
            break;
          case 63:
            selectFile();
            break;
          case 64:
            getFileData();
            break;
          case 65:
            setWindowOpacity();
            break;
          case 66:
            setWindowOrigin();
            break;
          case 67:
            renderBitmapWindow();
            break;
          case 68:
            sendClientInfo();
            break;
          case 69:
            setClientInfo();
            break;
          default:
            break;
        }
        lastCommand = command;
      } catch (OutOfMemoryError ex) {
        // Frees display memory before the error propagates and ends the loop.
        releaseDisplay();
        System.out.println("XDE: OutOfMemoryError");
        throw ex;
      } catch (ThreadDeath td) {
        System.out.println("XDE: rethrowing ThreadDeath");
        throw td;
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  protected void prepareDialogHook() {}
  protected void onSessionEnded() {}

  /**
   * QuadConsumer callback: marks the area dirty with false on each non-root tile and skips the
   * root.
   */
  public void accept(int x, int y, int width, int height) {
    for (int k = 1; k < 256; ++k) {
      Tile win = windows.tiles[k];
      if (win != null) {
        win.markDirty(false, x, y, width, height);
      }
    }
  }

  /**
   * Only forwards the change to the host; the local properties table changes solely through
   * handlePropertyChange.
   */
  public void setProperty(String windowName, String propName, String value) {
    connection.sendStringTriple(windowName, propName, value);
  }

  /**
   * Allow applet to register interest in a property on the host.
   *
   * Parameters: windowName Name of the window whose property is being watched.
   *             propName Name of the property being observed.
   */
  public void registerProperty(String windowName, String propName) {
    // Value 1 asks for updates, matching the 0 sent by unregisterProperty; before a connection
    // exists the call does nothing.
    if (connection != null)
      connection.sendStringAndInt(windowName, propName, 1);
  }

  /**
   * Removes the cached value first, so getProperty returns null at once.
   */
  public synchronized void unregisterProperty(String windowName, String propName) {
    StringPair key = new StringPair(windowName, propName);
    properties.remove(key);
    // Tell the server to stop sending updates on this property.
    connection.sendStringAndInt(windowName, propName, 0);
  }

  /**
   * Returns the last value received through handlePropertyChange, or null if none is cached.
   */
  public synchronized String getProperty(String windowName, String propName) {
    StringPair key = new StringPair(windowName, propName);
    return (String)properties.get(key);
  }

  /**
   * Type names match case-insensitively: None sends type 0 with no value, Color sends type 1 with
   * the value, and any other type sends nothing.
   */
  public void setPropertyType(String windowName, String propType, String value) {
    if (propType.equalsIgnoreCase("None")) {
      connection.sendOption(windowName, 0, null);
      return;
    }
    if (propType.equalsIgnoreCase("Color")) {
      connection.sendOption(windowName, 1, value);
    }
  }

  /**
   * Clears terminationUrl, strips all non-root windows, then runs destroy, which clears and
   * disconnects the host session.
   */
  public final void suspendApplication() {
    terminationUrl = null;
    suspendWindows();
    destroy();
  }

  /**
   * Records the size for later root resizes and applies it at once when cursorIntercept is on and
   * a root tile exists.
   */
  public void setSize(Dimension size) {
    super.setSize(size);
    lastWidth = size.width;
    lastHeight = size.height;
    if (cursorIntercept && windows.tiles[ROOT_WINDOW] != null) {
      windows.tiles[ROOT_WINDOW].resize(lastWidth, lastHeight, displayHost);
    }
  }
}
