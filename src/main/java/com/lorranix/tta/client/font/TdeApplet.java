/*
 * Runs a terminal session over a TCP socket. connectSocket sends a client-info packet, expects a
 * type 6 startup packet that builds the ScreenPanel, and then loops, handing each received Packet
 * to dispatchMessage until a handler returns false. The fields serverConnection, display,
 * colorTable and the timers are shared by the socket thread and the applet lifecycle calls; each
 * sender checks serverConnection for null before using it. Before the session starts,
 * applyParameters and buildLaunchParams turn the page parameters into color overrides, kiosk mode
 * and the session property table.
 */
package com.lorranix.tta.client.font;

import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.TimerCallback;
import com.lorranix.tta.client.platform.TimerThread;
import com.lorranix.tta.client.dialogs.LaunchCallbacks;
import com.lorranix.tta.client.dialogs.LaunchException;
import com.lorranix.tta.client.dialogs.SessionApplet;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.Hashtable;

/**
* Terminal applet speaking the TDE protocol.
*/
public class TdeApplet
  extends SessionApplet
  implements TerminalConstants, TimerCallback
{
  public static final String keyReturn = "Return";
  public static final String keyEnter = "Enter";
  public static final String keyTab = "Tab";
  public static final String keyEscape = "Escape";
  public static final String keyCapsLock = "CapsLock";
  public static final String keyInsert = "Insert";
  public static final String keyHome = "Home";
  public static final String keyPageUp = "PageUp";
  public static final String keyDelete = "Delete";
  public static final String keyEnd = "End";
  public static final String keyPageDown = "PageDown";
  public static final String keyUp = "Up";
  public static final String keyDown = "Down";
  public static final String keyLeft = "Left";
  public static final String keyRight = "Right";
  public static final String keyNumLock = "NumLock";
  public static final String keyPrintScreen = "PrintScreen";
  public static final String keyScrollLock = "ScrollLock";
  public static final String keyPause = "Pause";
  public static final String keyF1 = "F1";
  public static final String keyF2 = "F2";
  public static final String keyF3 = "F3";
  public static final String keyF4 = "F4";
  public static final String keyF5 = "F5";
  public static final String keyF6 = "F6";
  public static final String keyF7 = "F7";
  public static final String keyF8 = "F8";
  public static final String keyF9 = "F9";
  public static final String keyF10 = "F10";
  public static final String keyF11 = "F11";
  public static final String keyF12 = "F12";

  /**
   * Bit values (1, 2, 4) that can be OR-ed together; styleFromName returns borderNone for the
   * Normal style and ScreenPanel style constants for the others.
   */
  public static final int borderNone = 0x0;
  public static final int borderNormal = 0x1;
  public static final int borderIndented = 0x2;
  public static final int borderRaised = 0x4;
  /**
   * Long parameter names; buildLaunchParams also uses them as the keys under which values go into
   * the session property table.
   */
  public static final String paramEmulator = "scottaemulator";
  public static final String paramTerminalType = "scottaterminaltype";
  public static final String paramLines = "scottalines";
  public static final String paramColumns = "scottacolumns";
  public static final String paramAutoWrap = "scottaautowrap";
  public static final String paramCursor = "scottacursor";
  public static final String paramScrollStyle = "scottascrollstyle";
  public static final String paramKeyboardMap = "scottakeyboardmap";
  public static final String paramColorMap = "scottacolormap";
  public static final String paramFontFamily = "scottafontfamily";
  public static final String paramFontSize = "scottafontsize";
  public static final String paramFixedFontSize = "scottafixedfontsize";
  public static final String paramAppearance = "scottaappearance";
  public static final String paramCodePage = "scottacodepage";
  public static final String paramApplicationKeyMode = "scottaapplicationkeymode";
  public static final String paramStatusLine = "scottastatusline";
  public static final String paramAnswerBackMessage = "scottaanswerbackmessage";
  public static final String paramKeypadMode = "scottakeypadmode";
  public static final String paramCursorKeyMode = "scottacursorkeymode";
  public static final String paramControlCode = "scottacontrolcode";
  public static final String paramHostCodeSet = "scottahostcodeset";
  public static final String paramAttributeMap = "scottaattributemap";
  public static final String paramApplicationPlacement = "scottaapplicationplacement";
 
  /**
   * Short parameter names; buildLaunchParams tries each of these first and falls back to the
   * matching param* name only when the short one is absent.
   */
  public static final String nameAutoWrap = "AutoWrap";

  public static final String nameLines = "Lines";

  public static final String nameColumns = "Columns"; 
  
  public static final String nameCursor = "Cursor";
  public static final String nameScrollStyle = "ScrollStyle"; 
  public static final String nameKeyboardMap = "KeyboardMap"; 
  public static final String nameFontFamily = "FontFamily"; 
  public static final String nameFontSize = "FontSize"; 
  public static final String nameFixedFontSize = "FixedFontSize"; 
  public static final String nameAppearance = "Appearance"; 
  public static final String nameTerminalType = "TerminalType"; 
  public static final String nameCodePage = "CodePage"; 
  public static final String nameScanCodeMode = "ScanCodeMode"; 
  public static final String nameKeypadMode = "KeypadMode"; 
  public static final String nameCursorKeyMode = "CursorKeyMode"; 
  public static final String nameControlCode = "ControlCode"; 
  public static final String nameApplicationKeyMode = "ApplicationKeyMode"; 
  public static final String nameStatusLine = "StatusLine"; 
  public static final String nameAnswerBackMessage = "AnswerBackMessage"; 
  
  /**
   * Appearance names, matched case-insensitively by styleFromName and produced by styleToName.
   */
  private static final String styleNormal = "Normal";
  private static final String styleIndented = "Indented";
  private static final String styleRaised = "Raised";

  // default size.
  private static final int defaultWidth = 640;
  private static final int defaultHeight = 640;

  // prefix for all the color parameters.
  private static final String colorPrefix = "Color";
  private static final String colorPrefixAlt = "Color_";

  // parameter asking the display to fill the whole applet area
  private static final String kioskModeKey = "kioskmode";

  /**
   * Bytes received through readMessage that are not yet covered by an ack; readMessage keeps it
   * below flowWindowSize.
   */
  private int bytesSinceAck;

  /**
   * Status text taken from the startup packet; processStartup replaces it each time it runs.
   */
  private String statusLine;
  /**
   * Color slots handed to the ScreenPanel in setup; setColor and applyParameters write into this
   * same instance.
   */
  private ColorScheme colorTable;
  private ScreenPanel display;
  /**
   * Set in connectSocket and cleared by handleClose and at the end of connectSocket, so every
   * sender tests it for null first.
   */
  private Connection serverConnection;
  /**
   * Created per connection in connectSocket, scheduled around each blocking receive, and shut down
   * in that method's finally block.
   */
  private IdleTimer idleWatcher;
  /**
   * Created only after a successful startup with a nonzero timeout; each firing calls
   * onTimerFired.
   */
  private TimerThread inactivityTimer;

  /**
   * Control packets that carry only a type byte, built once and resent as needed.
   */
  private Packet ackMessage;
  private Packet startMessage;
  private Packet stopMessage;
  private Packet focusMessage;

  private Packet refreshMessage;

  // timeout in sec.
  private int timeoutSeconds = 300;
  private int flags;
  // when set, the display fills the whole applet area
  private boolean kioskMode = false;
  /**
   * Second reader opened on the same socket after the handshake; the main receive loop reads from
   * it, and destroy closes it.
   */
  protected Transport messageReader;

  // bytes the server may send before it waits for an ack
  private static final int flowWindowSize = 4096; 

  /**
   * A null host makes this applet its own LaunchCallbacks; any other host receives the calls
   * instead.
   */
  public TdeApplet (LaunchCallbacks host)
  { if (host == null)
    { frameHolder = this; 
    }
    else 
    { frameHolder = host; 
    }
    // Each of these packets has a type byte and no payload, so one instance can be sent any number
    // of times.
    ackMessage = new Packet ((byte) 44); 
    startMessage = new Packet ((byte) 2); 
    stopMessage = new Packet ((byte) 7); 
    focusMessage = new Packet ((byte) 45); 
    refreshMessage = new Packet ((byte) 52); 
    bytesSinceAck = 0; 
    colorTable = new ColorScheme (); 
    inactivityTimer = null; 
    statusLine = ""; 
    display = null; 
    serverConnection = null; 
    idleWatcher = null; 
  }

  public TdeApplet ()
  { this (null); 
  }

  public void destroy ()
  { if (inactivityTimer != null)
    { inactivityTimer = inactivityTimer.cancel (); 
    }
    // reset runs while serverConnection may still be set, so the server can get the reset packet
    // before the reader is closed.
    reset (); 
    if (messageReader != null)
    { messageReader.close (); 
    }
    super.destroy (); 
  }

  /**
   * Shrinks the display to its preferred size when that is smaller than the applet area, ignoring
   * preferred dimensions of 0 or 1. Example: applet 640x640 and preferred 500x700 give bounds
   * 500x640. Kiosk mode always uses the full applet area.
   */
  private void resizeDisplay ()
  { int appletHeight = this.appletHeight; 
    int appletWidth = this.appletWidth; 
    Dimension preferred = display.getPreferredSize (); 
    debugTrace("addDisplay: preferred, max: " + preferred + ", " + appletWidth + ", " + appletHeight);
    // True when the preferred width differs from the applet width; only then is the host asked to
    // resize, so a change in height alone does not reach it.
    boolean widthValid = appletWidth != preferred.width; 
    if (preferred.width > 1 && preferred.width < appletWidth)
    { appletWidth = preferred.width; 
    }
    if (preferred.height > 1 && preferred.height < appletHeight)
    { appletHeight = preferred.height; 
    }
    if (kioskMode)
    { display.setBounds (0, 0, this.appletWidth, this.appletHeight); 
    }
    else 
    { display.setBounds (0, 0, appletWidth, appletHeight); 
    }
    display.validate (); 
    // In kiosk mode the host is never told a new size, because the display already fills the
    // applet.
    if (kioskMode != true && displayHost != null && widthValid == true)
    { displayHost.updateAppletSize (appletWidth, appletHeight); 
    }
  }

  /**
   * Clears the screen, then sends a type 3 packet with a two-byte payload of zeros when connected.
   */
  public final synchronized void reset ()
  { if (display != null)
    { display.reset (); 
    }
    if (serverConnection != null)
    { byte [] pkt = new byte [2]; 
      pkt [0] = pkt [1] = 0; 
      serverConnection.send (new Packet ((byte) 3, pkt)); 
    }
  }

  public void setText (String v)
  { if (display != null)
    { display.typeText (v); 
    }
  }
  
  /**
   * modifiers must be a decimal integer string; a non-numeric value silently drops the key.
   */
  public void sendKey (String keyName, String modifiers)
  { if (display != null)
    { try 
      { display.sendKey (keyName, Integer.parseInt (modifiers)); 
      }
      catch (NumberFormatException nfex)
      {
      }
    }
  }
  
  /**
   * Reads length characters at the cursor; returns an empty string when there is no display yet or
   * length is not a number.
   */
  public String getText (String length)
  { if (display != null)
    { try
      { return display.readCursorText (Integer.parseInt (length)); 
      }
      catch (NumberFormatException nfex) {}
    }
    return new String (""); 
  }


  /**
   * Any of the three arguments failing to parse as an integer gives an empty string instead of an
   * exception.
   */
  public String getText (String row, String column, String length)
  { if (display != null)
    { try
      { return display.getText (Integer.parseInt (row), Integer.parseInt (column), Integer.parseInt (length)); 
      }
      catch (NumberFormatException nfex) {}
    }
    return new String (""); 
  }

  /**
   * null and unrecognised names both fall back to borderNone.
   */
  private int styleFromName (String stylename)
  { if (stylename != null)
    { if (stylename.equalsIgnoreCase (styleNormal) == true)
      { return borderNone; 
      }
      else if (stylename.equalsIgnoreCase (styleIndented) == true)
      { return ScreenPanel.STYLE_BORDERED; 
      }
      else if (stylename.equalsIgnoreCase (styleRaised) == true)
      { return ScreenPanel.STYLE_RAISED; 
      }
    }
    return borderNone; 
  }

  /**
   * Maps ScreenPanel style constants back to names; any other value gives Normal.
   */
  private String styleToName (int stylenum)
  { String stylename = styleNormal; 
    switch (stylenum)
    { case ScreenPanel.STYLE_FLAT:
      stylename = styleNormal; 
      break; 
      case ScreenPanel.STYLE_BORDERED:
      stylename = styleIndented; 
      break; 
      case ScreenPanel.STYLE_RAISED:
      stylename = styleRaised; 
      break; 
      default:
      stylename = styleNormal; 
      break; 
    }
    return stylename; 
  }

  /**
   * The payload is two unsigned bytes, width then height, so each is limited to 0..255.
   */
  public final synchronized void applySize (Packet packet)
  { byte pos = 0; 
    int w = packet.getUnsignedByte (pos++); 
    int h = packet.getUnsignedByte (pos++); 
    setDisplaySize (w, h); 
    requestFocus (); 
  }

  /**
   * Returns false and does nothing before startup has created the display; the panel is hidden
   * while its screen is resized and is then re-laid out by resizeDisplay.
   */
  private final synchronized boolean setDisplaySize (int width, int height)
  { boolean rc = false; 
    if (display != null)
    { display.setVisible (false); 
      display.resizeScreen (width, height); 
      display.setVisible (true); 
      resizeDisplay (); 
      rc = true; 
    }
    return rc; 
  }

  /**
   * The first payload byte selects which session state is set, nonzero versus zero. Any throwable
   * from the state change, reset or close is swallowed, so host teardown and timer removal still
   * happen. Returning false ends the receive loop in connectSocket.
   */
  private final synchronized boolean handleClose (Packet packet)
  { try
    { if (packet.getUnsignedByte (0) != 0)
      { this.setSessionState (4096); 
      }
      else 
      { this.setSessionState (8192); 
      }
      if (display != null)
      { display.reset (); 
      }
      serverConnection.close (); 
      serverConnection = null; 
    }
    catch (Throwable ex)
    {}
    if (displayHost != null)
    { displayHost.terminate (); 
      displayHost = null; 
    }
    this.removeTimer (); 
    return false; 
  }

  /**
   * Re-shows the cursor hidden by stop and tells the server the applet is running again.
   */
  public void start ()
  {  
    debugTrace("start m_ServerConnection " + serverConnection);
    super.start (); 
    // Just in case stop did it
    if (display != null)
    { display.showCursor (); 
    }
    if (serverConnection != null)
    { serverConnection.send (startMessage); 
    }
  }

  /**
   * Mirror of start: sends the stop packet, cancels any pending idle watch and hides the cursor.
   */
  public void stop ()
  {  
    debugTrace("stop m_ServerConnection " + serverConnection);
    super.stop (); 
    if (serverConnection != null)
    { serverConnection.send (stopMessage); 
    }
    if (idleWatcher != null)
    { idleWatcher.cancel (); 
    }
    if (display != null)
    { display.hideCursor (); 
    }
  }

  // ---------- server message processors ----------
  private final void beep (Packet packet)
  { java.awt.Toolkit.getDefaultToolkit ().beep (); 
  }

  /**
   * The whole payload is decoded as a URL string in the platform default charset; only http and
   * https URLs are shown, in the frame named right, and malformed ones are ignored.
   */
  private final void showUrl (Packet packet)
  { try
    { AppletContext aplc = this.getAppletContext (); 
      String urlStr = new String (packet.getData ()); 
      java.net.URL url = new java.net.URL (urlStr); 
      String protocol = url.getProtocol (); 
      if (!"http".equalsIgnoreCase (protocol) && !"https".equalsIgnoreCase (protocol))
      { return; 
      }
      aplc.showDocument (url, "right"); 
    }
    catch (MalformedURLException mux)
    { return; 
    }
  }

  /**
   * Layout: short width, short height, byte lines, byte columns, short length plus label, byte
   * cursor start, byte cursor end, short blink delay, short length plus font name, short cell
   * size, byte fixed flag (1 means true), short length plus style name, and short length plus
   * status line. After these come an optional short of flags and an optional short timeout.
   */
  private final boolean processStartup (Packet packet)
  { boolean rc; 
    int pos = 0; 
    rc = true; 
    int width = packet.getShort (pos); 
    pos += 2; 
    int height = packet.getShort (pos); 
    pos += 2; 
    // Only a zero width continues; any nonzero width makes the method return false, which ends the
    // session.
    rc = (width == 0 ? true : false); 
    if (rc)
    { int lines = packet.getUnsignedByte (pos++); 
      int columns = packet.getUnsignedByte (pos++); 
      int labelLength = packet.getShort (pos); 
      pos += 2; 
      // Each string field is a two-byte length followed by that many bytes, decoded with the
      // platform default charset.
      String info = new String (packet.getData (), pos, labelLength); 
      pos += labelLength; 
      byte cursorStart = (byte) packet.getUnsignedByte (pos++); 
      byte cursorEnd = (byte) packet.getUnsignedByte (pos++); 
      int blinkDelay = packet.getShort (pos); 
      pos += 2; 
      int stringLength = packet.getShort (pos); 
      pos += 2; 
      String fontName = new String (packet.getData (), pos, stringLength); 
      pos += stringLength; 
      int cellSize = packet.getShort (pos); 
      pos += 2; 
      boolean fixedSize = packet.getUnsignedByte (pos++) == 1; 
      stringLength = packet.getShort (pos); 
      pos += 2; 
      String paramStyleFromHost = new String (packet.getData (), pos, stringLength); 
      pos += stringLength; 
      stringLength = packet.getShort (pos); 
      pos += 2; 
      statusLine = new String (packet.getData (), pos, stringLength); 
      // now did they send us any flags?
      pos += stringLength; 
      // The trailing fields are optional: a packet that ends right after the status line leaves
      // the flags untouched and the timeout at its previous value, 300 seconds at first.
      if (pos < packet.getLength ())
      { serverConnection.setFlags (packet.getShort (pos)); 
        pos += 2; 
      }
      if (pos < packet.getLength ())
      { timeoutSeconds = packet.getShort (pos); 
        pos += 2; 
      }
      // The panel is reused when the server sends another startup, but it is added to the applet
      // again each time.
      if (display == null)
      // First time through ...
      { display = new ScreenPanel (); 
      }
      this.add (display); 
      int style = styleFromName (paramStyleFromHost); 
      // The panel gets the live connection and the shared ColorScheme, so it can send to the
      // server and see later color updates made through setColor.
      display.setup (this.getSize ().width, this.getSize ().height, lines, columns, style, fontName, cellSize, fixedSize, serverConnection, colorTable); 
      resizeDisplay (); 
      // cursor shape and blink delay
      display.setCursorShape (cursorStart, cursorEnd, blinkDelay); 
      this.requestFocus (); 
      // Resize the parent to fit our preferred size
      if (displayHost != null)
      { displayHost.setAppletSize (this.getPreferredSize ().width, this.getPreferredSize ().height); 
      }
    }
    return rc; 
  }

  /**
   * Only logs; returning true keeps the session running.
   */
  private final boolean reportError (Packet packet)
  { System.out.println ("TDE.ProcessCommandStatus: ERROR: please report"); 
    return true; 
  }

  /**
   * Payload is four unsigned bytes: slot, red, green, blue. Example: 3, 255, 0, 0 set slot 3 to
   * pure red.
   */
  private final void setColor (Packet packet)
  { int pos = 0; 
    // First byte of color message is the color index to assign the color to.
    int index = packet.getUnsignedByte (pos++); 
    int red = packet.getUnsignedByte (pos++); 
    int green = packet.getUnsignedByte (pos++); 
    int blue = packet.getUnsignedByte (pos++); 
    Color c = new Color (red, green, blue); 
    colorTable.setColor (index, c); 
  }

  /**
   * Removes the panel from the applet but keeps the reference, so a later startup can reuse it.
   */
  protected void onSessionEnded ()
  { if (display != null)
    { this.remove (display); 
    }
  }

  /**
   * Returns false to stop the receive loop. Unknown types stop the session, and the display-bound
   * cases assume an earlier startup created the display.
   */
  protected boolean dispatchMessage (Packet p)
  { boolean keepGoing = true; 
    switch (p.getType ())
    { case 1:
      keepGoing = reportError (p); 
      break; 
      case 5:
      keepGoing = handleClose (p); 
      break; 
      case 6:
      keepGoing = processStartup (p); 
      break; 
      case 16:
      display.handleCursorShape (p); 
      break; 
      case 17:
      display.setCursorFromMessage (p); 
      break; 
      case 19:
      display.writeSingleByteText (p); 
      break; 
      case 22:
      applySize (p); 
      break; 
      case 24:
      display.writeDoubleByteText (p); 
      break; 
      case 30:
      display.handleCursorVisibility (p); 
      break; 
      case 31:
      display.clearRegion (p); 
      break; 
      case 32:
      display.setForegroundIndex (p); 
      break; 
      case 33:
      display.defineGlyph (p); 
      break; 
      case 34:
      display.copyRegion (p); 
      break; 
      case 35:
      display.setGlyphLayer (p); 
      break; 
      case 40:
      beep (p); 
      break; 
      case 41:
      display.setBackgroundIndex (p); 
      break; 
      case 42:
      display.setLineAttributes (p); 
      break; 
      case 43:
      showUrl (p); 
      break; 
      // Type 46 is accepted and ignored, unlike unknown types, which stop the loop.
      case 46:
      break; 
      case 48:
      setColor (p); 
      break; 
      case 50:
      display.setTextAttributes (p); 
      break; 
      // The server's request is answered with the prebuilt refresh packet.
      case 51:
      if (serverConnection != null)
      { serverConnection.send (refreshMessage); 
      }
      break; 
      default: // Unhandled message types
      keepGoing = false; 
      break; 
    }
    return keepGoing; 
  }

  /**
   * Once the display exists, keyboard focus goes to it instead of the applet container.
   */
  public final void requestFocus ()
  { if (display != null)
    { // steal focus away from toplevel window
      display.requestFocus (); 
    }
    else 
    { super.requestFocus (); 
    }
  }

  /**
   * Lets the host size itself to the terminal grid once the display exists.
   */
  public java.awt.Dimension getPreferredSize ()
  { if (display != null)
    { return display.getPreferredSize (); 
    }
    return super.getPreferredSize (); 
  }

  // ------------ client/server connect protocol stuff -------------
  private int sendClientInfo ()
  { int rc = 0; 
    int plen = 2; 
    int pos = 0; 
    int protocolVersion = 1; 
    String vendor = PlatformInfo.getJavaVendor (); 
    // Client vendor
    String version = PlatformInfo.getJavaVersion (); 
    // Client Version
    int flags = 0; 
    int seconds = 1; 
    // The flags value 3 is sent only when both platform checks hold; otherwise flags stays 0.
    if (PlatformInfo.getOsFamilyId () == 2 && PlatformInfo.getBrowserId () != 4)
    { flags |= 3; 
    }
    plen += 2; 
    if (vendor != null)
    { plen += vendor.getBytes ().length; 
    }
    plen += 2; 
    if (version != null)
    { plen += version.getBytes ().length; 
    }
    plen += 2; 
    plen += 2; 
    byte [] clientInfo = new byte [plen]; 
    // send client Protocol Version
    clientInfo [pos++] = (byte) (protocolVersion & 0x000000FF); 
    clientInfo [pos++] = (byte) ((protocolVersion >> 8) & 0x000000FF); 
    // send client vendor
    if (vendor != null)
    { int datalen = vendor.getBytes ().length; 
      // Length 5 is written as 0x05 then 0x00; a null string writes a zero length and no bytes.
      clientInfo [pos++] = (byte) (datalen & 0x000000FF); 
      clientInfo [pos++] = (byte) ((datalen >> 8) & 0x000000FF); 
      System.arraycopy (vendor.getBytes (), 0, clientInfo, pos, datalen); 
      pos += datalen; 
    }
    else 
    { clientInfo [pos++] = 0; 
      clientInfo [pos++] = 0; 
    }
    // send client Version
    if (version != null)
    { int datalen = version.getBytes ().length; 
      clientInfo [pos++] = (byte) (datalen & 0x000000FF); 
      clientInfo [pos++] = (byte) ((datalen >> 8) & 0x000000FF); 
      System.arraycopy (version.getBytes (), 0, clientInfo, pos, datalen); 
      pos += datalen; 
    }
    else 
    { clientInfo [pos++] = 0; 
      clientInfo [pos++] = 0; 
    }
    // Send client flags
    clientInfo [pos++] = (byte) (flags & 0x000000FF); 
    clientInfo [pos++] = (byte) ((flags >> 8) & 0x000000FF); 
    clientInfo [pos++] = (byte) (seconds & 0x000000FF); 
    clientInfo [pos++] = (byte) ((seconds >> 8) & 0x000000FF); 
    Packet pkt = new Packet ((byte) 4, clientInfo); 
    serverConnection.send (pkt); 
    return rc; 
  }

  protected String getProtocolName ()
  { return "TDE"; 
  }

  /**
   * Mode 2 clears the screen and notifies the server; every mode returns false.
   */
  protected boolean applyMode (int mode)
  { boolean rc; 
    rc = false; 
    if (mode == 2)
    { reset (); 
      // clean the slate in case we reactivate
    }
    return rc; 
  }

  /**
   * Counts each received packet's total length and sends one ack for each full window. Example: a
   * count of 3000 plus a 2500-byte packet gives 5500, so one ack is sent and 1404 remains; a
   * 9000-byte packet from 0 sends two acks and leaves 808. Only the handshake packet in
   * connectSocket is read through here; the main loop reads from messageReader.
   */
  private Packet readMessage ()
  { Packet rc; 
    rc = serverConnection.receive (); 
    bytesSinceAck += rc.getTotalLength (); 
    // If we have read too much, send an ack to the server
    while (bytesSinceAck >= flowWindowSize)
    { serverConnection.send (ackMessage); 
      bytesSinceAck -= flowWindowSize; 
    }
    return rc; 
  }

  /**
   * Order: client info, startup packet, start packet, then a receive-and-dispatch loop until a
   * handler returns false or an error occurs. A null socket skips all of this.
   */
  protected void connectSocket (Socket tcp)
       throws LaunchException 
  { if (tcp != null)
    { boolean keepGoing = true; 
      Packet packet; 
      idleWatcher = new IdleTimer (); 
      idleWatcher.start (); 
      try
      {
      serverConnection = new Connection (tcp); 
      if (sendClientInfo () >= 0)
      { keepGoing = false; 
        packet = readMessage (); 
        if (packet.getType () == 6)
        { keepGoing = processStartup (packet); 
          if (keepGoing == true && timeoutSeconds != 0)
          { // Setup inactive parameter timeout callbacks
            // The timeout is given in milliseconds, so the default 300 seconds becomes 300000.
            inactivityTimer = new TimerThread (this, timeoutSeconds * 1000, true, "TDETimer"); 
          }
        }
        else 
        { System.out.println ("TDE.protocolRun: Protocol error, expected " + 6 + ", got " + packet.getType ()); 
        }
        serverConnection.send (startMessage); 
        // must ack by sending Start msg
        if (true == destroyed)
        // If destroy() was called while inside connect()
        { reset (); 
          keepGoing = false; 
        }
        try
        { messageReader = new Transport (tcp); 
        }
        catch (Exception ex)
        { System.out.println ("TDE.protocolRun: " + ex); 
          ex.printStackTrace (); 
          keepGoing = false; 
        }
        // Inner exceptions set keepGoing to false, so this outer loop runs its body once per
        // connection in practice; OutOfMemoryError is logged and then rethrown.
        while (keepGoing)
        // enter synch protocol mode
        { try
          { while (keepGoing)
            { idleWatcher.schedule (500, 1000, display.getScreen ()); 
              packet = messageReader.receive (); 
              idleWatcher.cancel (); 
              keepGoing = dispatchMessage (packet); 
              // let user input in
              Thread.yield (); 
            }
          }
          catch (java.lang.OutOfMemoryError memErr)
          { System.out.println ("TDE.protocolRun: " + memErr); 
            keepGoing = false; 
            throw memErr; 
          }
          catch (Throwable any)
          { System.out.println ("TDE.protocolRun: " + any); 
            any.printStackTrace (); 
            keepGoing = false; 
          }
        }
      }
      }
      finally
      { idleWatcher.shutdown (); 
      }
    }
    // Drops the connection reference once the loop ends, so later sends in start, stop or the
    // timer are skipped.
    if (serverConnection != null)
    { serverConnection = null; 
    }
  }

  /**
   * Every firing of the inactivity timer sends a focus packet to the server after the superclass
   * handling.
   */
  public void onTimerFired (TimerThread t)
  { super.onTimerFired (t); 
    if (serverConnection != null)
    { // Send a focus change to the server
      serverConnection.send (focusMessage); 
    }
    return; 
  }

  /*
  * Apply html parameters after the superclass has got and applied
  * them.
  */
  protected void applyParameters ()
  { super.applyParameters (); 
    int idx; 
    int limit; 
    String key; 
    String val; 
    Color newColor; 
    // For all usable color slots.
    limit = colorTable.getColorCount (); 
    for (idx = 0; idx < limit; ++idx)
    { // Check for a color override.
      key = new String (colorPrefix + new Integer (idx).toString ()); 
      val = this.getParameter2 (key); 
      if (val != null)
      { // Keep the same color if there was a syntax error.
        newColor = AwtHelper.getColorParam (key, val, null); 
        if (newColor != null)
        { // Apply the override.
          colorTable.setColor (idx, newColor); 
        }
      }
    }
    kioskMode = AwtHelper.parseBooleanParam (kioskModeKey, this.getParameter2 (kioskModeKey), false); 
  }

  /*
  * Build launch parameters packet
  */
  protected void buildLaunchParams ()
  { super.buildLaunchParams (); 
    String token; 
    Integer valueInteger; 
    Boolean valueBoolean; 
    Hashtable parameters = sessionData.getSessionProperties (); 
    token = this.getParameter2 (paramEmulator); 
    if (token != null)
    { parameters.put (paramEmulator, token); 
    }
    token = this.getParameter2 (nameAutoWrap); 
    if (token == null)
    { token = this.getParameter2 (paramAutoWrap); 
    }
    if (token != null)
    { // Decode boolean
      boolean autoWrap = AwtHelper.parseBooleanParam (nameAutoWrap, token, false); 
      // always override the host
      valueBoolean = new Boolean (autoWrap); 
      parameters.put (paramAutoWrap, valueBoolean); 
    }
    token = this.getParameter2 (nameLines); 
    if (token == null)
    { token = this.getParameter2 (paramLines); 
    }
    if (token != null)
    { // Decode int
      int lines = AwtHelper.parseIntParam (nameLines, token, 0); 
      if (lines > 0)
      { // Override the host if it's positive
        valueInteger = new Integer (lines); 
        parameters.put (paramLines, valueInteger); 
      }
    }
    token = this.getParameter2 (nameColumns); 
    if (token == null)
    { token = this.getParameter2 (paramColumns); 
    }
    if (token != null)
    { // Decode int
      int columns = AwtHelper.parseIntParam (nameColumns, token, 0); 
      if (columns > 0)
      { // Override the host if it's positive
        valueInteger = new Integer (columns); 
        parameters.put (paramColumns, valueInteger); 
      }
    }
    token = this.getParameter2 (nameAppearance); 
    if (token == null)
    { token = this.getParameter2 (paramAppearance); 
    }
    if (token != null)
    { // TODO: Could consider validation
      parameters.put (paramAppearance, token); 
    }
    token = this.getParameter2 (nameCursor); 
    if (token == null)
    { token = this.getParameter2 (paramCursor); 
    }
    if (token != null)
    { // TODO: Could consider validation
      parameters.put (paramCursor, token); 
    }
    token = this.getParameter2 (nameScrollStyle); 
    if (token == null)
    { token = this.getParameter2 (paramScrollStyle); 
    }
    if (token != null)
    { // TODO: Could consider validation
      parameters.put (paramScrollStyle, token); 
    }
    token = this.getParameter2 (nameKeyboardMap); 
    if (token == null)
    { token = this.getParameter2 (paramKeyboardMap); 
    }
    if (token != null)
    { // TODO: Could consider validation
      parameters.put (paramKeyboardMap, token); 
    }
    // The color map, emulator, host code set and attribute map are looked up only by their long
    // names.
    token = this.getParameter2 (paramColorMap); 
    if (token != null)
    { parameters.put (paramColorMap, token); 
    }
    token = this.getParameter2 (nameFontFamily); 
    if (token == null)
    { token = this.getParameter2 (paramFontFamily); 
    }
    if (token != null)
    { parameters.put (paramFontFamily, token); 
    }
    token = this.getParameter2 (nameFontSize); 
    if (token == null)
    { token = this.getParameter2 (paramFontSize); 
    }
    if (token != null)
    { // Decode int
      int fontsize = AwtHelper.parseIntParam (nameFontSize, token, 0); 
      if (fontsize > 0)
      { valueInteger = new Integer (fontsize); 
        parameters.put (paramFontSize, valueInteger); 
      }
    }
    token = this.getParameter2 (nameFixedFontSize); 
    if (token == null)
    { token = this.getParameter2 (paramFixedFontSize); 
    }
    if (token != null)
    { // Decode boolean
      boolean fixed = AwtHelper.parseBooleanParam (nameFixedFontSize, token, false); 
      // always override the host
      valueBoolean = new Boolean (fixed); 
      parameters.put (paramFixedFontSize, valueBoolean); 
    }
    token = this.getParameter2 (nameTerminalType); 
    if (token == null)
    { token = this.getParameter2 (paramTerminalType); 
    }
    if (token != null)
    { // TODO: Could consider validating token
      parameters.put (paramTerminalType, token); 
    }
    token = this.getParameter2 (nameCodePage); 
    if (token == null)
    { token = this.getParameter2 (paramCodePage); 
    }
    if (token != null)
    { // TODO: Could consider validating token
      parameters.put (paramCodePage, token); 
    }
    token = this.getParameter2 (nameKeypadMode); 
    if (token == null)
    { token = this.getParameter2 (paramKeypadMode); 
    }
    if (token != null)
    { // TODO: Could consider validating token
      parameters.put (paramKeypadMode, token); 
    }
    token = this.getParameter2 (nameCursorKeyMode); 
    if (token == null)
    { token = this.getParameter2 (paramCursorKeyMode); 
    }
    if (token != null)
    { // TODO: Could consider validating token
      parameters.put (paramCursorKeyMode, token); 
    }
    token = this.getParameter2 (nameControlCode); 
    if (token == null)
    { token = this.getParameter2 (paramControlCode); 
    }
    if (token != null)
    { // TODO: Could consider validating token
      parameters.put (paramControlCode, token); 
    }
    token = this.getParameter2 (nameApplicationKeyMode); 
    if (token == null)
    { token = this.getParameter2 (paramApplicationKeyMode); 
    }
    if (token != null)
    { // Decode boolean
      boolean applicationKeyMode = AwtHelper.parseBooleanParam (nameApplicationKeyMode, token, false); 
      // always override the host
      valueBoolean = new Boolean (applicationKeyMode); 
      parameters.put (paramApplicationKeyMode, valueBoolean); 
    }
    token = this.getParameter2 (nameStatusLine); 
    if (token == null)
    { token = this.getParameter2 (paramStatusLine); 
    }
    if (token != null)
    { // TODO: Could consider validating token
      parameters.put (paramStatusLine, token); 
    }
    token = this.getParameter2 (nameAnswerBackMessage); 
    if (token == null)
    { token = this.getParameter2 (paramAnswerBackMessage); 
    }
    if (token != null)
    { // TODO: Could consider validating token
      parameters.put (paramAnswerBackMessage, token); 
    }
    token = this.getParameter2 (paramHostCodeSet); 
    if (token != null)
    { // TODO: Could consider validating token
      parameters.put (paramHostCodeSet, token); 
    }
    token = this.getParameter2 (paramAttributeMap); 
    if (token != null)
    { // TODO: Could consider validating token
      parameters.put (paramAttributeMap, token); 
    }
    return; 
  }

  /**
   * Clears terminationUrl first, then resets the screen and notifies the server.
   */
  public final void suspendApplication ()
  {  
    // no more terminating the session.
    terminationUrl = null; 
    // clean the slate in case we reactivate
    reset (); 
  }

  /**
   * Holds only the applet reference passed to its constructor.
   */
  static class COMClassObject {
      private TdeApplet applet;
      COMClassObject(TdeApplet applet) {
          this.applet = applet;
      }
  }
}
