/*
 * Detects the host platform from JVM system properties and turns it into numeric codes and names:
 * an OS family, a finer OS type within that family, a browser type, parsed OS major and minor
 * version numbers, and flags for a pre-1.1 JVM, the Java Plug-in and AWT event support. Every
 * public getter calls initialize first. initialize returns at once after its first complete run,
 * so callers need no set-up call. All results live in static fields shared by the whole JVM.
 * initialize fills them in a fixed order because later steps read earlier ones; for example, the
 * OS type depends on the browser type and on the parsed version numbers.
 */
package com.lorranix.tta.client.platform;

public class PlatformInfo
{
  /*
   * Return values for getOsFamily()
   */
  public static final int OS_UNKNOWN_ID = 0;
  public static final String OS_UNKNOWN_NAME = "unknown";
  public static final int OS_UNIX_ID = 1;
  public static final String OS_UNIX_NAME = "Unix";
  public static final int OS_WINDOWS_ID = 2;
  public static final String OS_WINDOWS_NAME = "Windows";
  public static final int OS_JAVA_ID = 3;
  public static final String OS_JAVA_NAME = "Java";
  public static final int OS_MACINTOSH_ID = 4;
  public static final String OS_MACINTOSH_NAME = "Macintosh";
  public static final int OS_OS2_ID = 5;
  public static final String OS_OS2_NAME = "OS/2";

  /*
   * Return values for getOsType()
   */
  public static final int WINDOWS95_ID = 1;
  public static final int WINDOWS_NT4_ID = 2;
  public static final int WINDOWS98_ID = 3;
  public static final int WINDOWS_NT351_ID = 4;
  public static final int WINDOWS_16BIT_ID = 5;
  public static final int WINDOWS2000_ID = 6;
  public static final int WINDOWSXP_ID = 7;
  public static final int WINDOWSME_ID = 8;

  public static final String WINDOWS95_NAME = "Windows95";
  public static final String WINDOWS_NT4_NAME = "WindowsNT4";
  public static final String WINDOWS98_NAME = "Windows98";
  public static final String WINDOWS_NT351_NAME = "WindowsNT351";
  public static final String WINDOWS_16BIT_NAME = "16-bit Windows";
  public static final String WINDOWS2000_NAME = "Windows2000";
  public static final String WINDOWSXP_NAME = "WindowsXP";
  public static final String WINDOWSME_NAME = "WindowsMe";

  public static final int UNIX_SUN_ID = 1;
  public static final String UNIX_SUN_NAME = "Sun";
  public static final int UNIX_UNIXWARE_ID = 2;
  public static final String UNIX_UNIXWARE_NAME = "UnixWare";
  public static final int UNIX_AIX_ID = 3;
  public static final String UNIX_AIX_NAME = "AIX";
  public static final int UNIX_HPUX_ID = 4;
  public static final String UNIX_HPUX_NAME = "HPUX";
  public static final int UNIX_IRIX_ID = 5;
  public static final String UNIX_IRIX_NAME = "IRIX";
  public static final int UNIX_OPENSERVER_ID = 6;
  public static final String UNIX_OPENSERVER_NAME = "OpenServer";
  public static final int UNIX_SINIX_ID = 7;
  public static final String UNIX_SINIX_NAME = "SINIX";
  public static final int UNIX_DEC_OSF1_ID = 8;
  public static final String UNIX_DEC_OSF1_NAME = "DEC OSF/1";
  public static final int UNIX_LINUX_ID = 9;
  public static final String UNIX_LINUX_NAME = "Linux";
  public static final int UNIX_NETBSD_ID = 10;
  public static final String UNIX_NETBSD_NAME = "NetBSD";

  public static final int MACOS_ID = 1;
  public static final String MACOS_NAME = "MacOS";
  public static final int MACOSX_ID = 2;
  public static final String MACOSX_NAME = "MacOSX";

  
  public static final int BROWSER_TYPE_UNKNOWN = 0;
  public static final int BROWSER_TYPE_OTHER = 1;
  public static final int BROWSER_TYPE_NETSCAPE = 2;
  public static final int BROWSER_TYPE_SUN = 3;
  public static final int BROWSER_TYPE_SUN_PLUGIN = 4;

  public static final String UNKNOWN_LABEL = "unknown";

  /*--------------------------------------------------*/
  /*-------------- store misc ppt. we need* ----------*/
  /*--------------------------------------------------*/
  private static boolean initialized = false;
  protected static String javaVendor = null;
  protected static String javaVersion = null;
  protected static String osVersion = null;
  protected static String osName = null;
  protected static String browserVersion = null;
  protected static String osArch = null;
  protected static String browserName = null;
  /**
   * Starts true and is cleared only when a Java version of 1.1 or later is found, so an absent
   * version leaves the JVM treated as legacy.
   */
  protected static boolean legacyJvm = true;
  protected static boolean eventsSupported = false;
  protected static boolean javaPlugin = false;
  protected static int osFamily = OS_UNKNOWN_ID;
  protected static String osFamilyName = OS_UNKNOWN_NAME;
  protected static int osType = OS_UNKNOWN_ID;          /* 'detailed' OS Type id     */
  protected static String osTypeName = OS_UNKNOWN_NAME; /* 'detailed' OS Type        */
  protected static int browserType = BROWSER_TYPE_UNKNOWN;
  /**
   * These stay 0 when os.version is absent or its parts are not plain integers.
   */
  protected static int osMajorVersion = 0;
  protected static int osMinorVersion = 0;

  /*--------------------------------------------------*/
  /*---------------------- methods -------------------*/
  /*--------------------------------------------------*/
  
  /**
   * Update variables with relevant system information.
   */
  private static void initialize()
  {
    if (initialized) {
      return;
    }

    /*
     * Initialise variables relevant to evaluating the platform and Java configuration
     */
    javaVendor = "Unknown";
    // The defaults matter only when a read below throws; an absent property makes getProperty
    // return null, which is why the later tests check for null.
    javaVersion = "";
    osVersion = "";
    osName = "Unknown";
    osArch = "Unknown";
    browserName = "Unknown";

    // Each property is read in its own try block, so a SecurityException replaces only that one
    // value with its default and the other reads still run.
    try {
      javaVendor = System.getProperty("java.vendor");
    } catch (SecurityException e) {
      javaVendor = "Unknown";
    }
    try {
      javaVersion = System.getProperty("java.version");
    } catch (SecurityException e) {
      javaVersion = "";
    }
    try {
      osVersion = System.getProperty("os.version");
    } catch (SecurityException e) {
      osVersion = "";
    }
    try {
      osName = System.getProperty("os.name");
    } catch (SecurityException e) {
      osName = "Unknown";
    }
    try {
      osArch = System.getProperty("os.arch");
    } catch  (SecurityException e) {
      osArch = "Unknown";
    }
    try {
      browserName = System.getProperty("browser");
    } catch (SecurityException e) {
      browserName = "Unknown";
    }

    /*
     * Varying ways to determine whether it is the Sun Java plugin
     */
    if (browserName != null && browserName.startsWith("sun.plugin")) {
      javaPlugin = true;
    }

    // Version strings are compared lexicographically: "1.4.2".compareTo("1.4") is positive and
    // "1.3.1" gives a negative result, so a Sun or Blackdown JVM at 1.4 or later counts as the
    // plug-in even without a sun.plugin browser property.
    if (javaVendor != null && javaVersion != null &&
        javaVendor.startsWith("Sun Microsystems") &&
        javaVersion.compareTo("1.4") >= 0)
    {
        javaPlugin = true;
    }

    if (javaVendor != null && javaVersion != null &&
        javaVendor.startsWith("Blackdown Java") &&
        javaVersion.compareTo("1.4") >= 0)
    {
      javaPlugin = true;
    }

    /*
     * Determine the browser type
     */
    if (javaVendor != null) {
      // The vendor tests run in sequence with no else, so a later match overrides an earlier one;
      // a vendor that matches none leaves browserType at BROWSER_TYPE_UNKNOWN.
      if (javaVendor.startsWith("Microsoft")) {
        browserType = BROWSER_TYPE_OTHER;  /* Microsoft's IE */
      }
      if (javaVendor.startsWith("Apple Computer, Inc.")) {
        browserType = BROWSER_TYPE_OTHER;
      }
      if (javaVendor.startsWith("Netscape")) {
        browserType = BROWSER_TYPE_NETSCAPE;
      }
      if (javaVendor.startsWith("IBM") && browserName != null && browserName.startsWith("Netscape")) {
        browserType = BROWSER_TYPE_NETSCAPE;  /* IBM JVM in Netscape */
      }
      if (javaVendor.startsWith("Sun")) {
        // A Sun vendor with no browser property is given the name "Unknown", which yields
        // BROWSER_TYPE_SUN rather than the plug-in type.
        if (browserName == null) {
          browserName = "Unknown";
        }
        if (browserName.startsWith("sun.plugin")) {
          browserType = BROWSER_TYPE_SUN_PLUGIN;
        } else {
          browserType = BROWSER_TYPE_SUN;
        }
      }
    }
    
    // Only Netscape-type browsers read a real version from browser.version; every other type
    // reports "unknown".
    if (browserType == BROWSER_TYPE_NETSCAPE) {
      browserVersion = System.getProperty("browser.version");
    } else {
      browserVersion = "unknown";
    }

    /*
     * Initialise OS version information
     */
    String majorStr = null;
    String minorStr = null;

    // Splits osVersion at its first two dots. "2.6.32" gives major 2 and minor 6, and "10" gives
    // major 10 with no minor. In "5.1-beta" the minor part "1-beta" fails to parse and stays 0.
    if (osVersion != null) {
      int firstDot = osVersion.indexOf('.');

      if (firstDot >= 0) {
        majorStr = osVersion.substring(0, firstDot);
        int secondDot = osVersion.indexOf('.', firstDot + 1);

        if (secondDot < 0) {
          secondDot = osVersion.length();
        }
        minorStr = osVersion.substring(firstDot + 1, secondDot);
      } else {
        majorStr = osVersion;
      }

      if (majorStr != null) {
        try {
          osMajorVersion = Integer.parseInt(majorStr);
        } catch (NumberFormatException e) {
          /* NOP */
        }
      }

      if (minorStr != null) {
        try {
          osMinorVersion = Integer.parseInt(minorStr);
        } catch (NumberFormatException e) {
          /* NOP */
        }
      }
    }

    /*
     * Initialise the operation system details found so far.
     */
    if (osName != null) {
      // The suffix tests below do not exclude each other, so the last one that matches sets
      // osType.
      if (osName.startsWith("Windows")) {
        osFamily = OS_WINDOWS_ID;
        osFamilyName = OS_WINDOWS_NAME;
        if (osName.endsWith("95")) {
          osType = WINDOWS95_ID;
          osTypeName = WINDOWS95_NAME;
          // Windows 95 reporting version 4.1 is reclassified as Windows98 when the browser type is
          // Netscape or other; with a Sun browser type it stays Windows95.
          if ((browserType == BROWSER_TYPE_NETSCAPE ||
               browserType == BROWSER_TYPE_OTHER) &&
               osVersion != null && osVersion.startsWith("4.1"))
          { 
            osType = WINDOWS98_ID;
            osTypeName = WINDOWS98_NAME;
          }
        }

        // Names whose last four characters begin with "200" also enter this branch: for "Windows
        // 2000", characters 8 to 10 are "200", and os.version "5.0" then selects Windows2000.
        // Within the branch the type starts as XP. It becomes NT351 for a version ending in 3.51
        // or a major below 4, NT4 for major 4 and Windows2000 for exactly 5.0. Otherwise it stays
        // XP, for example with "5.2".
        int len = osName.length();
        if (osName.endsWith("NT") ||
           (osName.substring(len - 4, len - 1).equals("200")))
        {
          osType = WINDOWSXP_ID;
          osTypeName = WINDOWSXP_NAME;
          if (osVersion.endsWith("3.51") || osMajorVersion < 4) {
            osType = WINDOWS_NT351_ID;
            osTypeName = WINDOWS_NT351_NAME;
          } else {
            if (osMajorVersion == 4) {
              osType = WINDOWS_NT4_ID;
              osTypeName = WINDOWS_NT4_NAME;
            } else if (osMajorVersion == 5 && osMinorVersion == 0) {
              osType = WINDOWS2000_ID;
              osTypeName = WINDOWS2000_NAME;
            }
          }
        }
        if (osName.endsWith("98")) {
          osType = WINDOWS98_ID;
          osTypeName = WINDOWS98_NAME;
        }
        if (osName.endsWith("Me")) {
          osType = WINDOWSME_ID;
          osTypeName = WINDOWSME_NAME;
        }
        if (osName.endsWith("XP")) {
          osType = WINDOWSXP_ID;
          osTypeName = WINDOWSXP_NAME;
        }
      }
      // A name starting with "16-bit Windows" does not start with "Windows", so this block alone
      // classifies it.
      if (osName.startsWith("16-bit Windows")) {
        osFamily = OS_WINDOWS_ID;
        osFamilyName = OS_WINDOWS_NAME;
        osType = WINDOWS_16BIT_ID;
        osTypeName = WINDOWS_16BIT_NAME;
      }

      // Generic Unix names set only the family. "UNIX_SV" and "UnixWare" also get their family
      // here, because both start with one of these prefixes; the next block then sets their type.
      if (osName.startsWith("Unix") || osName.startsWith("UNIX")) {
        osFamily = OS_UNIX_ID;
        osFamilyName = OS_UNIX_NAME;
      }

      if (osName.startsWith("UNIX_SV") || osName.startsWith("UnixWare")) {
        osType = UNIX_UNIXWARE_ID;
        osTypeName = UNIX_UNIXWARE_NAME;
      }
      if (osName.startsWith("Sun") || osName.startsWith("Solaris")) {
        osFamily = OS_UNIX_ID;
        osFamilyName = OS_UNIX_NAME;
        osType = UNIX_SUN_ID;
        osTypeName = UNIX_SUN_NAME;
      }
      if (osName.startsWith("AIX")) {
        osFamily = OS_UNIX_ID;
        osFamilyName = OS_UNIX_NAME;
        osType = UNIX_AIX_ID;
        osTypeName = UNIX_AIX_NAME;
      }
      if (osName.startsWith("HP-UX")) {
        osFamily = OS_UNIX_ID;
        osFamilyName = OS_UNIX_NAME;
        osType = UNIX_HPUX_ID;
        osTypeName = UNIX_HPUX_NAME;
      }
      if (osName.startsWith("IRIX")) {
        osFamily = OS_UNIX_ID;
        osFamilyName = OS_UNIX_NAME;
        osType = UNIX_IRIX_ID;
        osTypeName = UNIX_IRIX_NAME;
      }
      if (osName.startsWith("SCO_SV")) {
        osFamily = OS_UNIX_ID;
        osFamilyName = OS_UNIX_NAME;
        osType = UNIX_OPENSERVER_ID;
        osTypeName = UNIX_OPENSERVER_NAME;
      }
      if (osName.startsWith("SINIX")) {
        osFamily = OS_UNIX_ID;
        osFamilyName = OS_UNIX_NAME;
        osType = UNIX_SINIX_ID;
        osTypeName = UNIX_SINIX_NAME;
      }

      // Plain Mac OS is tested first because "Mac OS X" also starts with "Mac OS"; the next block
      // then overwrites the type with MacOSX.
      if (osName.startsWith("Mac OS")) {
        osFamily = OS_MACINTOSH_ID;
        osFamilyName = OS_MACINTOSH_NAME;
        osType = MACOS_ID;
        osTypeName = MACOS_NAME;
      }
      if (osName.startsWith("Mac OS X")) {
        osFamily = OS_MACINTOSH_ID;
        osFamilyName = OS_MACINTOSH_NAME;
        osType = MACOSX_ID;
        osTypeName = MACOSX_NAME;
      }

      if (osName.startsWith("OSF1")) {
        osFamily = OS_UNIX_ID;
        osFamilyName = OS_UNIX_NAME;
        osType = UNIX_DEC_OSF1_ID;
        osTypeName = UNIX_DEC_OSF1_NAME;
      }
      if (osName.startsWith("Linux")) {
        osFamily = OS_UNIX_ID;
        osFamilyName = OS_UNIX_NAME;
        osType = UNIX_LINUX_ID;
        osTypeName = UNIX_LINUX_NAME;
      }
      if (osName.startsWith("NetBSD")) {
        osFamily = OS_UNIX_ID;
        osFamilyName = OS_UNIX_NAME;
        osType = UNIX_NETBSD_ID;
        osTypeName = UNIX_NETBSD_NAME;
      }
      // A name starting with "Java" sets only the family, so osType keeps its unknown default.
      if (osName.startsWith("Java")) {
        osFamily = OS_JAVA_ID;
        osFamilyName = OS_JAVA_NAME;
      }
      if (osName.startsWith("OS/2")) {
        osFamily = OS_OS2_ID;
        osFamilyName = OS_OS2_NAME;
        /* OS/2 has no sub-types; the family id doubles as the type id */
        osType = OS_OS2_ID;
        osTypeName = OS_OS2_NAME;
      }
    }

    /*
     * Java versions from 1.1 on are not treated as a legacy JVM.
     */
    if ((javaVersion != null) && (javaVersion.compareTo("1.1") >= 0)) {
      // For example, "1.1.8" and "1.4.2" clear the flag, while "1.0.2" or an empty version string
      // leaves legacyJvm true and eventsSupported false.
      legacyJvm = false;   // jdk1.1 up not the legacy jvm
    }

    /*
     * Not outright denied, check further for the specifics
     */
    if (!legacyJvm) {
      // Support starts as true and is cleared if the class probe throws or the Netscape version
      // check fails.
      eventsSupported = true;
      try {
        // Loading the listener class by name tests whether the AWT event classes exist in this
        // runtime; any Throwable, including a linkage error, counts as absent.
        Class.forName ("java.awt.event.KeyListener");
        /*
         * AWT events are present; Netscape JVMs older than 1.1.4
         * are still treated as lacking support.
         */
        switch (browserType) {
          case BROWSER_TYPE_OTHER:
            break;
          case BROWSER_TYPE_NETSCAPE:
            // Under this string comparison, "1.1.3" turns support off and "1.1.5" keeps it.
            if (javaVersion.compareTo("1.1.4") < 0) {
              eventsSupported = false;
            }
            break;
          case BROWSER_TYPE_SUN:
          case BROWSER_TYPE_SUN_PLUGIN:
          default:
            break;
        }
      } catch (Throwable t) {
        eventsSupported = false;
      }
    }
    initialized = true;
  }

  /** 
   * Test whether this Java predates version 1.1.
   * @return true if this Java is a legacy JVM.
   */
  public static boolean isLegacyJvm() {
    initialize();
    return legacyJvm;
  }

  /**
   * Test whether this browser is using a version of Java that supports AWTEvents.
   * @return true if this Java supports all of the AWTEvents. 
   */
  public static boolean hasAwtEvents() {
    initialize();
    return eventsSupported;
  }

  /**
   * Like every getter here, this calls initialize first, so whichever getter runs first does the
   * detection work.
   */
  public static int getOsFamily() {
    initialize();
    return osFamily;
  }  
  
  public static String getOsFamilyName() {
    initialize();
    return osFamilyName;
  }  

  /**
   * Read this together with getOsFamily because type ids repeat across families; a family with no
   * matched type, such as generic Unix, returns 0.
   */
  public static int getOsType() {
    initialize();
    return osType;
  }

  public static String getOsTypeName() {
    initialize();
    return osTypeName;
  }

  public static int getBrowserType() {
    initialize();
    return browserType;
  }

  public static String getJavaVendor() {
    initialize();
    return javaVendor;
  }

  public static String getJavaVersion() {
    initialize();
    return javaVersion;
  }
  
  public static String getOsName() {
    initialize();
    return osName;
  }
  
  public static String getBrowserVersion() {
    initialize();
    return browserVersion;
  }

  /**
   * True only for type Windows NT4 with a browser version starting with "3"; non-Netscape browsers
   * have the version "unknown" and so always give false.
   */
  public static boolean isWindowsNt4Netscape3() {
    initialize();
    if (osType == WINDOWS_NT4_ID && browserVersion.startsWith("3")) {
      return true;
    }
    return false;
  }

  public static boolean isJavaPlugin() {
    initialize();
    return javaPlugin;
  }

  public static String getOsArch() {
      initialize();
      return osArch;
  }
  
  public static String getOsVersion() {
      initialize();
      return osVersion;
  }

  public static int getOsMajorVersion() {
    initialize();
    return osMajorVersion;
  }

  public static int getOsMinorVersion() {
    initialize();
    return osMinorVersion;
  }

}
