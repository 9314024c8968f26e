/*
 * Helpers for AWT applets: they find a component's top-level Frame to set cursors, turn applet
 * parameter strings into ints, booleans, fonts and colors, and use reflection to call AWT or
 * browser methods that may be absent from the running JVM. Parsers fall back to a caller-supplied
 * default and log bad input through reportBadValue or reportBadFont, which share one
 * message-argument array under a lock. Font checks rely on a host font list that isFontAvailable
 * loads on first use and keeps for every later caller.
 */
package com.lorranix.tta.client.platform;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import com.lorranix.tta.client.messages.Messages;

public class AwtHelper {

  /**
   * Host font names, loaded lazily by isFontAvailable; resolveFontName treats null as no list
   * being available.
   */
  private static String[] fontFamilies = null;
  /**
   * Reused argument array for Messages.logMessage; each writer fills and logs it inside
   * synchronized(messageArgs), so concurrent reports cannot mix their values.
   */
  private static Object[] messageArgs = new Object[4];

  /**
   * The cursor goes on the enclosing Frame, so it covers the whole window; nothing happens when no
   * Frame ancestor exists.
   */
  public static void setDefaultCursor(Applet applet) {
    Frame frame = getEnclosingFrame((Component)applet);
    if (frame != null) {
      frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  public static void setWaitCursor(Applet applet) {
    Frame frame = getEnclosingFrame((Component)applet);
    if (frame != null) {
      frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
  }

  /**
   * The walk starts at target itself, so a Frame passed in is returned as is; null comes back when
   * no ancestor is a Frame.
   */
  public static Frame getEnclosingFrame(Component target) {
    Frame frame = null;
    Component parent = target;
    while (parent != null) {
      if (parent instanceof Frame) {
	frame = (Frame)parent;
	break;
      }
      parent = parent.getParent();
    }
    return frame;
  }

  public static Frame getFrameSafe (Component target) {
    // On the combination flagged by isRestrictedPlatform a new Frame, not attached to the applet,
    // is returned instead of searching, so the result there is never null.
    if (isRestrictedPlatform()) {
      return new Frame();
    }
    return getEnclosingFrame(target);
  }

  public static boolean isRestrictedPlatform() {

    // Browser and OS ids as reported by PlatformInfo.
    if (PlatformInfo.getBrowserId() == 1 &&
	PlatformInfo.getOsId() == 2)
      return true;

    return false;
  }

  /**
   * A null value keeps the default silently; a non-numeric one such as "12px" is logged and also
   * leaves the default.
   */
  public static int parseIntParam(String paramName, String value, int defaultValue) {
    int result = defaultValue;
    if (value != null) {
      try {
	result = Integer.parseInt(value);
      } catch (NumberFormatException e) {
	reportBadValue(paramName, value);
      }
    }
    return result;
  }

  /**
   * Accepts true/yes and false/no in any case; anything else, e.g. "on", is logged and the default
   * kept.
   */
  public static boolean parseBooleanParam(String paramName, String value, boolean defaultValue) {
    boolean result = defaultValue;
    if (value != null) {
      if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
	result = true;
      } else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
	result = false;
      } else {
	reportBadValue(paramName, value);
      }
    }
    return result;
  }

  /**
   * Resolve the given font name into one that really exists on this host.
   * Return null if the font doesn't exist and no font list is available.
   */
  public static String resolveFontName(String fontName) {
    String matchedName = null;
    // isFontAvailable runs first because it loads fontFamilies; without it the fallback block
    // below would see null and be skipped.
    if (isFontAvailable(fontName)) {
      matchedName = fontName;
    }

    if (matchedName == null && fontFamilies != null) {
      if (fontName != null) {
	// The names TimesRoman, Helvetica and Courier are mapped to Serif, SansSerif and Monospaced
	// before the list is searched again.
	if (fontName.equalsIgnoreCase("TimesRoman")) {
	  fontName = "Serif";
	} else if (fontName.equalsIgnoreCase("Helvetica")) {
	  fontName = "SansSerif";
	} else if (fontName.equalsIgnoreCase("Courier")) {
	  fontName = "Monospaced";
	}
	for (int i = 0; i < fontFamilies.length; i++) {
	  if (fontFamilies[i].equalsIgnoreCase(fontName)) {
	    matchedName = fontFamilies[i];
	    break;
	  }
	}
      }

      // No match, or a null name, falls back to the first family in the host list.
      if (matchedName == null) {
	matchedName = fontFamilies[0];
      }
    }
    return matchedName;
  }

  public static boolean isFontAvailable(String fontName) {
    if (fontFamilies == null) {
      fontFamilies = Toolkit.getDefaultToolkit().getFontList();
    }
    if (fontFamilies != null && fontName != null) {
      for (int i = 0; i < fontFamilies.length; i++) {
	if (fontFamilies[i].equalsIgnoreCase(fontName)) {
	  return true;
	}
      }
    }
    return false;
  }

  /**
   * Tokens split on spaces or punctuation; bold and plain replace the result while italic is ORed
   * in after the loop, so "bold-italic" gives Font.BOLD|Font.ITALIC (3), and "italic" alone with
   * default BOLD also gives 3. Unknown tokens are logged and skipped.
   */
  public static int parseFontStyle(String paramName, String value, int defaultValue) {
    int result = defaultValue;
    if (value != null) {
      boolean styleItalic = false;
      StringTokenizer tokens = new StringTokenizer(value, ". ,-/\\:;~+=_!|");
      while (tokens.hasMoreElements()) {
	String token = (String)tokens.nextElement();
	if (token.equalsIgnoreCase("bold")) {
	  result = Font.BOLD;
	} else if (token.equalsIgnoreCase("plain")) {
	  result = Font.PLAIN;
	} else if (token.equalsIgnoreCase("italic")) {
	  styleItalic = true;
	} else {
	  reportBadValue(paramName, token);
	}
      }
      if (styleItalic) {
	result |= Font.ITALIC;
      }
    }
    return result;
  }

  /**
   * Tries option first, then fallback, logging each name that is given but not installed; returns
   * null when neither is available.
   */
  public static String pickFontName (String  optionName, String  option, String  fallback) {
    String name;
    if (option != null) {
      if (AwtHelper.isFontAvailable(option)) {
        name = option;
      } else {
        reportBadFont(option);
        name = null;
      }
    } else {
      name = null;
    }
    if (name == null && fallback != null) {
      if (AwtHelper.isFontAvailable(fallback)) {
        name = fallback;
      } else {
        reportBadFont(fallback);
        name = null;
      }
    }
    return name;
  }


  /**
   * Reads the parameters prefix+"FontFamily", "FontSize" and "FontStyle", e.g. "titleFontSize" for
   * prefix "title", with defaultFont's values as defaults. With no defaultFont and no FontSize
   * parameter the size stays 0, so null is returned.
   */
  public static Font getAppletFont(Applet applet, String prefix, Font defaultFont) {
    String    defaultName  = null;
    int        defaultSize  = 0;
    int        defaultStyle = 0;

    if (defaultFont != null) {
      defaultName  = defaultFont.getName();
      defaultSize  = defaultFont.getSize();
      defaultStyle = defaultFont.getStyle();
    }

    if (prefix == null) {
      prefix = "";
    }
    String familyName = pickFontName(prefix + "FontFamily", applet.getParameter(prefix + "FontFamily"), defaultName);
    int familySize = parseIntParam(prefix + "FontSize",  applet.getParameter(prefix + "FontSize"), defaultSize);
    int familyStyle = parseFontStyle(prefix + "FontStyle", applet.getParameter(prefix + "FontStyle"), defaultStyle);

    if (familyName != null && familySize > 0) {
      return new Font(familyName, familyStyle, familySize);
    }
    return null;
  }

  /**
   * Only a non-null param that fails to parse is logged; the fallback is parsed silently and may
   * itself give null.
   */
  public static Color getColorParam(String name, String param, String fallback) {
    Color color = parseColor(param);
    if (color == null) {
      if (param != null) {
	reportBadValue(name, param);
      }
      color = parseColor(fallback);
    }
    return color;
  }

  /**
   * A leading "#" is dropped. Two or more tokens are read as decimal r,g,b, e.g. "255,128,0"; a
   * single token is read as hex, so "#FF8000" is 0xFF8000, the same color. Null, non-numeric parts
   * or components outside 0 to 255 give null.
   */
  public static Color parseColor(String param) {
    if (param != null && param.startsWith("#")) {
      param = param.substring(1);
    }
    if (param != null) {
      int r = 0, g = 0, b = 0;
      StringTokenizer tokens = new StringTokenizer(param, ". ,-/\\:;~+=_!|");
      if (tokens.countTokens() > 1) { // we assume it has rgb values, separated by any delimiter..
	int shift = 0;
	// Only the first three tokens are used; with just two, blue stays 0.
	while (shift < 3 && tokens.hasMoreElements()) {
	  try {
	    int n = Integer.parseInt( (String)tokens.nextElement() );
	    switch (shift++) {
	    case 0: r = n; break;
	    case 1: g = n; break;
	    case 2: b = n; break;
	    }
	  } catch (NumberFormatException e) {
	    // reported by getColorParam
	    return null;
	  }
	}
	try {
	  return new Color(r, g, b);
	} catch (IllegalArgumentException e) {
	  // reported by getColorParam
	  return null;
	}
      } else { // could be in hex format...
	try {
	  int n = Integer.parseInt(param, 16);
	  return new Color(n);
	} catch (NumberFormatException e) {
	  // reported by getColorParam
          return null;
	}
      }
    }
    return null;
  }

  /**
   * Logs only when safeToUse is non-null; its value is not otherwise used.
   */
  public static void reportParamDeprecated(String appletName, String deprecatedName, String replacement, String safeToUse) {
    if (safeToUse != null) {
      logDeprecation(Messages.getMessage("I0_Parameter"), appletName, deprecatedName, replacement);
    }
  }

  public static void reportMethodDeprecated(String appletName, String deprecatedName, String replacement) {
    logDeprecation(Messages.getMessage("I0_Method"), appletName, deprecatedName, replacement);
  }
   
  private static void logDeprecation(String type, String appletName, String deprecatedName, String replacement){
    synchronized (messageArgs){
      messageArgs[0] = type;
      messageArgs[1] = deprecatedName;
      messageArgs[2] = appletName;
      messageArgs[3] = replacement;
      Messages.logMessage("E4_Deprec", messageArgs);
    }
  }

  private static void reportBadFont(String name) {
    synchronized (messageArgs) {
      messageArgs[0] = name;
      Messages.logMessage("E1_BadFont", messageArgs);
    }
  }

  private static void reportBadValue(String paramName, String value) {
    synchronized (messageArgs) {
      messageArgs[0] = paramName;
      messageArgs[1] = value;
      Messages.logMessage("E2_BadVal", messageArgs);
    }
  }

  /**
   * Clear the forward and backward focus traversal keys of the container.
   * <p>Implemented using reflection, so it does nothing on JVMs without
   * <tt>java.awt.KeyboardFocusManager</tt>.
   *
   * @param container The container to have no Traversal-Keys.
   */
  public static void disableFocusTraversalKeys(Container container) {
    // Only tried in the plug-in JVM on non-Macintosh OS families; elsewhere the container keeps
    // its traversal keys.
    if (PlatformInfo.isPluginJvm() && PlatformInfo.getOsFamilyId() != PlatformInfo.OS_MACINTOSH) {
      try {
        Class forName = Class.forName("java.awt.KeyboardFocusManager");
        Class argType1 = int.class;
        Class argType2 = Class.forName("java.util.Set");
        Class collections = Class.forName("java.util.Collections");
        Class[] argTypes = {argType1, argType2};
        // setFocusTraversalKeys(int, Set) is looked up on the container's runtime class; a JVM
        // without it throws here and the catch below ends the call.
        Method setFocusTraversalKeys = container.getClass().getMethod("setFocusTraversalKeys", argTypes);
        Field fieldForward = forName.getField("FORWARD_TRAVERSAL_KEYS");
        Field fieldBackward = forName.getField("BACKWARD_TRAVERSAL_KEYS");
        int forwardKey = fieldForward.getInt(forName);
        int backwardKey = fieldBackward.getInt(forName);
        Object END_SET = collections.getField("EMPTY_SET").get(collections);
        // One args array serves both calls: forward key first, then only the key is swapped for
        // backward, each with the empty set.
        Object[] args = {new Integer(forwardKey), END_SET};
        setFocusTraversalKeys.invoke(container, args);
        args[0] = new Integer (backwardKey);
        setFocusTraversalKeys.invoke(container, args);
      } catch (Exception e) {
        // not available on this JVM
      }
    }
  }

  /**
   * Determine if <tt>java.awt.Frame</tt> has the <tt>setUndecorated</tt> API method.
   * @return <tt>true</tt> if AWT's undecorated support is available.
   **/
  public static boolean hasUndecoratedSupport() {
    boolean undecoratedSupport = false;
    try {
      Class  boolForName = boolean.class;
      Class  argTypes[]  = { boolForName };
      Class  frameClass  = Class.forName("java.awt.Frame");
      // Only the method's existence is tested; NoSuchMethodException lands in the catch and leaves
      // the result false.
      frameClass.getMethod("setUndecorated", argTypes);
      undecoratedSupport = true;
    } catch (Exception e) {
      // not available on this JVM
    }
    return undecoratedSupport;
  }

  /**
   * Disable AWT's InputMethods with a call to enableInputMethods(false),
   * which we use reflection with.
   * 
   * @param target The component we disable JVM's InputMethods in.
   */
  public static void disableInputMethods(Component target) {
      try {
        Class  boolForName = boolean.class;
        Class  argType[] = { boolForName };
        // Resolved on target's runtime class; any lookup or invocation failure is swallowed and
        // input methods stay as they were.
        Method enableMethod = target.getClass().getMethod("enableInputMethods", argType);
      
        Object parg[] = { new Boolean( false ) };
        enableMethod.invoke (target, parg);
      }catch (Exception e) {
        // not available on this JVM
      }
  }
   
  /**
   * Get Netscape's method "enablePrivilege".
   * 
   * @return The correct Method to use for enabling permissions or <tt>null</tt>.
   */
  public static Method getEnablePrivilegeMethod() {
    Method enablePrivilegeMethod = null;
    // Looked up only for browser id 2; otherwise, or when the class or method is missing, null is
    // returned and callers such as TempDir skip the privilege request.
    if (PlatformInfo.getBrowserId() == 2) {
      try {
        Class privilegeManager = Class.forName("netscape.security.PrivilegeManager");
        Class argTypesPriv[] = { Class.forName( "java.lang.String" ) };
        enablePrivilegeMethod = privilegeManager.getMethod("enablePrivilege", argTypesPriv);
      } catch (Exception e) {
        enablePrivilegeMethod = null;
      }
    }
    return enablePrivilegeMethod;
  }
}
