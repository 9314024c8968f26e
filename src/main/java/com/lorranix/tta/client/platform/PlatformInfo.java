/*
 * Detects the Java runtime, browser and operating system from system properties once, and serves
 * the results through static getters. Every getter first calls initialize, whose body runs only
 * while initialized is false, so detection happens on first access and its results stay in static
 * fields afterwards. Detection runs in a fixed order: read raw properties, set the plug-in flag,
 * derive the browser id from the vendor, read the browser version, parse the numeric OS version,
 * classify os.name into a family and specific id, then decide the legacy-Java and key-listener
 * flags. Later steps read fields written by earlier ones, so the steps cannot be reordered freely.
 */
package com.lorranix.tta.client.platform;

public class PlatformInfo {
  // **********************************************************************
  // Public number constants.
  // **********************************************************************  

  public static final int OS_UNKNOWN               = 0;
  public static final String OS_UNKNOWN_NAME       = "unknown";
  /**
   * Family ids run from 0 to 5, and each one has a matching name constant that is stored in
   * osFamily alongside it.
   */
  public static final int OS_UNIX                  = 1;
  public static final String OS_UNIX_NAME          = "Unix";
  public static final int OS_WINDOWS               = 2;
  public static final String OS_WINDOWS_NAME       = "Windows";
  public static final int OS_JAVA                  = 3;
  public static final String OS_JAVA_NAME          = "Java";
  public static final int OS_MACINTOSH             = 4;
  public static final String OS_MACINTOSH_NAME     = "Macintosh";
  public static final int OS_OS2                   = 5;
  public static final String OS_OS2_NAME           = "OS/2";
  
  /**
   * Specific ids go into osId, and the Windows, Unix and Mac sets reuse the same small numbers
   * (WINDOWS_95_ID, UNIX_SUN_ID and MAC_OS_ID are all 1), so an osId only has meaning together
   * with osFamilyId.
   */
  public static final int WINDOWS_95_ID            = 1;
  public static final int WINDOWS_NT4_ID           = 2;
  public static final int WINDOWS_98_ID            = 3;
  public static final int WINDOWS_NT351_ID         = 4;
  public static final int WINDOWS_16BIT_ID         = 5;
  public static final int WINDOWS_2000_ID          = 6;
  public static final int WINDOWS_XP_ID            = 7;
  public static final int WINDOWS_ME_ID            = 8;

  public static final String WINDOWS_95_NAME       = "Windows95";
  public static final String WINDOWS_NT4_NAME      = "WindowsNT4";
  public static final String WINDOWS_98_NAME       = "Windows98";
  public static final String WINDOWS_NT351_NAME    = "WindowsNT351";
  public static final String WINDOWS_16BIT_NAME    = "16-bit Windows";
  public static final String WINDOWS_2000_NAME     = "Windows2000";
  public static final String WINDOWS_XP_NAME       = "WindowsXP";
  public static final String WINDOWS_ME_NAME       = "WindowsMe";

  public static final int UNIX_SUN_ID              =  1;
  public static final String UNIX_SUN_NAME         = "Sun";
  public static final int UNIX_UNIXWARE_ID         =  2;
  public static final String UNIX_UNIXWARE_NAME    = "UnixWare";
  public static final int UNIX_AIX_ID              =  3;
  public static final String UNIX_AIX_NAME         = "AIX";
  public static final int UNIX_HPUX_ID             =  4;
  public static final String UNIX_HPUX_NAME        = "HPUX";
  public static final int UNIX_IRIX_ID             =  5;
  public static final String UNIX_IRIX_NAME        = "IRIX";
  public static final int UNIX_OPENSERVER_ID       =  6;
  public static final String UNIX_OPENSERVER_NAME  = "OpenServer";
  public static final int UNIX_SINIX_ID            =  7;
  public static final String UNIX_SINIX_NAME       = "SINIX";
  public static final int UNIX_DEC_OSF1_ID         =  8;
  public static final String UNIX_DEC_OSF1_NAME    = "DEC OSF/1";
  public static final int UNIX_LINUX_ID            =  9;
  public static final String UNIX_LINUX_NAME       = "Linux";
  public static final int UNIX_NETBSD_ID           =  10;
  public static final String UNIX_NETBSD_NAME      = "NetBSD";
  
  public static final int MAC_OS_ID                =  1;
  public static final String MAC_OS_NAME           = "MacOS";
  public static final int MAC_OSX_ID               =  2;
  public static final String MAC_OSX_NAME          = "MacOSX";

  
  public static final int CODE_NONE                =   0;
  public static final int CODE_1                   =   1;
  public static final int CODE_2                   =   2;
  public static final int CODE_3                   =   3;
  public static final int CODE_4                   =   4;


  // **********************************************************************
  // Public string constants.
  // **********************************************************************

  public static final String DEFAULT_UNKNOWN_NAME = "unknown";
  
  // **********************************************************************
  // Data.
  // **********************************************************************  

  private static boolean initialized = false;

  /**
   * Raw property values. When the security manager refuses a read, initialize puts the default
   * back, but a property that is simply absent leaves the field null, because System.getProperty
   * returns null for a missing key; that is why the later tests check for null.
   */
  protected static String javaVendor = null;
  protected static String javaVersion = null;
  protected static String osVersion = null;
  protected static String osName = null;
  protected static String browserVersion = null;
  protected static String osArch = null;
  protected static String browserName = null;
  /**
   * Starts true and is cleared only when java.version compares at or above "1.1".
   */
  protected static boolean legacyJava = true;
  /**
   * Can become true only after legacyJava has been cleared.
   */
  protected static boolean keyListenerAvailable = false;
  protected static boolean pluginJvm = false;

  /**
   * Classification results; they keep these unknown defaults when os.name is null or matches none
   * of the tested prefixes.
   */
  protected static int osFamilyId = PlatformInfo.OS_UNKNOWN;
  protected static String osFamily = PlatformInfo.DEFAULT_UNKNOWN_NAME;
  protected static int osId = PlatformInfo.OS_UNKNOWN;
  protected static String osDisplayName = PlatformInfo.DEFAULT_UNKNOWN_NAME;
  /**
   * Stays 0 when the vendor is null or matches none of the vendor prefixes tested below.
   */
  protected static int browserId = 0;
  /**
   * Both stay 0 when os.version is null or the relevant part does not parse as an integer.
   */
  protected static int osMajorVersion = 0;
  protected static int osMinorVersion = 0;
  
  // **********************************************************************
  // Methods.
  // **********************************************************************  

  private static void initialize() {
    // Detection runs once; initialized is set only at the very end of this block.
    if (!initialized) {
    
      // Defaults come first so that each read below either replaces them or, in its catch,
      // restores the same default when a SecurityException is thrown.
      javaVendor = "Unknown";
      javaVersion = "";
      osVersion = "";
      osName = "Unknown";
      osArch = "Unknown";
      browserName = "Unknown";
    
      try { javaVendor = System.getProperty("java.vendor"); } 
      catch (SecurityException ex) { 
        javaVendor = "Unknown";
      }
    
      try { javaVersion = System.getProperty("java.version"); } 
      catch (SecurityException ex) { 
        javaVersion = "";
      }

      try { osVersion = System.getProperty("os.version"); } 
      catch (SecurityException ex) { 
        osVersion = "";
      }

      try { osName = System.getProperty("os.name"); } 
      catch (SecurityException ex) { 
        osName = "Unknown";
      }

      try { osArch = System.getProperty("os.arch"); } 
      catch (SecurityException ex) { 
        osArch = "Unknown";
      }

      try { browserName = System.getProperty("browser"); } 
      catch (SecurityException ex) { 
        browserName = "Unknown";
      }

      // pluginJvm is set by any one of three independent tests: a browser-property prefix, or
      // either of two vendor prefixes combined with a java.version of at least "1.4".
      if (browserName != null && browserName.startsWith("sun.plugin")) {
        pluginJvm = true;
      }

      // compareTo is a lexicographic string comparison, so "1.4.2" and "1.5" pass, while "1.10"
      // fails because its third character '1' is less than '4'.
      if (javaVendor != null && javaVersion!= null &&
        javaVendor.startsWith("Sun Microsystems") &&
        javaVersion.compareTo("1.4") >= 0) {
        pluginJvm = true;
      }
      
      if (javaVendor != null && javaVersion!= null &&
        javaVendor.startsWith("Blackdown Java") &&
        javaVersion.compareTo("1.4") >= 0) {
        pluginJvm = true;
      }
      
      // Browser ids: 1 Microsoft/Apple VM, 2 Netscape, 3 other Sun VM, 4 Sun plug-in
      if (javaVendor != null) {
        if (javaVendor.startsWith("Microsoft")) {
          browserId = 1;
        }
        if (javaVendor.startsWith("Apple Computer, Inc.")) {
          browserId = 1;
        }
        if (javaVendor.startsWith("Netscape")) {
          browserId = 2;
        }
        if (javaVendor.startsWith("IBM")) {
          if (browserName != null && browserName.startsWith("Netscape"))
            browserId = 2;
        }
        if (javaVendor.startsWith("Sun")) {
          // Replaces a null browser property so the startsWith call below cannot throw.
          if (browserName == null) {
            browserName = "Unknown";
          }
          if (browserName.startsWith("sun.plugin")) {
            browserId = 4;
          }
          else {
            browserId = 3;
          }
        }
      }

      // Only browser id 2 reads browser.version, and the result can be null if that property is
      // absent. Every other id gets the unknown name.
      if (browserId == 2) {
        browserVersion = System.getProperty("browser.version");
      }
      else {
        browserVersion = PlatformInfo.DEFAULT_UNKNOWN_NAME;
      }

      // Splits at the first two dots. "5.1.2600" gives major 5 and minor 1, "10.0" gives 10 and 0,
      // and "4" with no dot gives major 4 with minor left null, so osMinorVersion stays 0.
      if (osVersion != null) {
        int dotPos = osVersion.indexOf('.');
        String major = null;
        String minor = null;
        if (dotPos >= 0) {
          major = osVersion.substring(0, dotPos);
          int endOfMinor = osVersion.indexOf('.', dotPos + 1);
          if (endOfMinor < 0) {
            endOfMinor = osVersion.length();
          }
          minor = osVersion.substring(dotPos + 1, endOfMinor);
        }
        else {
          major = osVersion;
        }

        // A part that is not an integer leaves its field at 0. For example, ".5" gives an empty
        // major, and "3-rc.1" gives a major of "3-rc".
        if (major != null) {
          try {
            osMajorVersion = Integer.parseInt(major);
          } catch (NumberFormatException e) {
            // ignore
          }
        }
        if (minor != null) {
          try {
            osMinorVersion = Integer.parseInt(minor);
          } catch (NumberFormatException e) {
            // ignore
          }
        }
      }

      // Every prefix test below runs in order without else, so a later match overwrites an earlier
      // one.
      if (osName != null) {
        if (osName.startsWith("Windows")) {
          osFamilyId = PlatformInfo.OS_WINDOWS;
          osFamily = PlatformInfo.OS_WINDOWS_NAME;
          // A name ending in "95" is reclassified as the 98 id when the browser id is 1 or 2 and
          // osVersion starts with "4.1".
          if (osName.endsWith("95")) {
            osId = PlatformInfo.WINDOWS_95_ID;
            osDisplayName = PlatformInfo.WINDOWS_95_NAME;
            if (browserId == 2 ||
              browserId == 1) {
              if (osVersion != null && osVersion.startsWith("4.1")) {
                osId = PlatformInfo.WINDOWS_98_ID;
                osDisplayName = PlatformInfo.WINDOWS_98_NAME;
              }
            }
          }
          // The second test takes the three characters before the last one: for "Windows 2000"
          // (length 12), substring(8, 11) is "200". XP is only a provisional value here. Major 4
          // gives NT4, major 5 with minor 0 gives 2000, and a version ending in "3.51" or a major
          // below 4 gives NT 3.51. Any other version, such as 5.1, keeps XP.
          int slen = osName.length();
          if (osName.endsWith("NT") || osName.substring(slen-4, 
            slen-1).equals("200")) {
            osId = PlatformInfo.WINDOWS_XP_ID;
            osDisplayName = PlatformInfo.WINDOWS_XP_NAME;
            if (!osVersion.endsWith("3.51") && osMajorVersion >= 4) {
              if (osMajorVersion == 4) {
                osId = PlatformInfo.WINDOWS_NT4_ID;
                osDisplayName = PlatformInfo.WINDOWS_NT4_NAME;
              }
              else {
                if (osMajorVersion == 5 && osMinorVersion == 0) {
                  osId = PlatformInfo.WINDOWS_2000_ID;
                  osDisplayName = PlatformInfo.WINDOWS_2000_NAME;
                }
              }
            }
            else {
              osId = PlatformInfo.WINDOWS_NT351_ID;
              osDisplayName = PlatformInfo.WINDOWS_NT351_NAME;
            }
          }

          // These suffix tests run after the NT block and override its result.
          if (osName.endsWith("98")) {
            osId = PlatformInfo.WINDOWS_98_ID;
            osDisplayName = PlatformInfo.WINDOWS_98_NAME;
          }
          if (osName.endsWith("Me")) {
            osId = PlatformInfo.WINDOWS_ME_ID;
            osDisplayName = PlatformInfo.WINDOWS_ME_NAME;
          }
          if (osName.endsWith("XP")) {
            osId = PlatformInfo.WINDOWS_XP_ID;
            osDisplayName = PlatformInfo.WINDOWS_XP_NAME;
          }
        }
        if (osName.startsWith("16-bit Windows")) {
          osFamilyId = PlatformInfo.OS_WINDOWS;
          osFamily = PlatformInfo.OS_WINDOWS_NAME;
          osId = PlatformInfo.WINDOWS_16BIT_ID;
          osDisplayName = PlatformInfo.WINDOWS_16BIT_NAME;
        }
        // Sets only the family, not a specific id.
        if (osName.startsWith("Unix") ||
          osName.startsWith("UNIX")) {
          osFamilyId = PlatformInfo.OS_UNIX;
          osFamily = PlatformInfo.OS_UNIX_NAME;
        }
        // Sets only the id; both accepted prefixes also match the generic test above, which
        // supplies the Unix family.
        if (osName.startsWith("UNIX_SV") ||
          osName.startsWith("UnixWare")) {
          osId = PlatformInfo.UNIX_UNIXWARE_ID;
          osDisplayName = PlatformInfo.UNIX_UNIXWARE_NAME;
        }
        if (osName.startsWith("Sun") ||
        // Also allow for Solaris-branded Java
          osName.startsWith("Solaris")) {
          osFamilyId = PlatformInfo.OS_UNIX;
          osFamily = PlatformInfo.OS_UNIX_NAME;
          osId = PlatformInfo.UNIX_SUN_ID;
          osDisplayName = PlatformInfo.UNIX_SUN_NAME;
        }
        if (osName.startsWith("AIX")) {
          osFamilyId = PlatformInfo.OS_UNIX;
          osFamily = PlatformInfo.OS_UNIX_NAME;
          osId = PlatformInfo.UNIX_AIX_ID;
          osDisplayName = PlatformInfo.UNIX_AIX_NAME;
        }
        if (osName.startsWith("HP-UX")) {
          osFamilyId = PlatformInfo.OS_UNIX;
          osFamily = PlatformInfo.OS_UNIX_NAME;
          osId = PlatformInfo.UNIX_HPUX_ID;
          osDisplayName = PlatformInfo.UNIX_HPUX_NAME;
        }
        if (osName.startsWith("IRIX")) {
          osFamilyId = PlatformInfo.OS_UNIX;
          osFamily = PlatformInfo.OS_UNIX_NAME;
          osId = PlatformInfo.UNIX_IRIX_ID;
          osDisplayName = PlatformInfo.UNIX_IRIX_NAME;
        }
        if (osName.startsWith("SCO_SV")) {
          osFamilyId = PlatformInfo.OS_UNIX;
          osFamily = PlatformInfo.OS_UNIX_NAME;
          osId = PlatformInfo.UNIX_OPENSERVER_ID;
          osDisplayName = PlatformInfo.UNIX_OPENSERVER_NAME;
        }
        if (osName.startsWith("SINIX")) {
          osFamilyId = PlatformInfo.OS_UNIX;
          osFamily = PlatformInfo.OS_UNIX_NAME;
          osId = PlatformInfo.UNIX_SINIX_ID;
          osDisplayName = PlatformInfo.UNIX_SINIX_NAME;
        }
        if (osName.startsWith("Mac OS")) {
          osFamilyId = PlatformInfo.OS_MACINTOSH;
          osFamily = PlatformInfo.OS_MACINTOSH_NAME;
          osId = PlatformInfo.MAC_OS_ID;
          osDisplayName = PlatformInfo.MAC_OS_NAME;
        }
        // "Mac OS X" also matches the "Mac OS" test above, and this later test overwrites its
        // result with the OS X id, so the order of the two tests matters.
        if (osName.startsWith("Mac OS X")) {
          osFamilyId = PlatformInfo.OS_MACINTOSH;
          osFamily = PlatformInfo.OS_MACINTOSH_NAME;
          osId = PlatformInfo.MAC_OSX_ID;
          osDisplayName = PlatformInfo.MAC_OSX_NAME;
        }
        if (osName.startsWith("OSF1")) {
          osFamilyId = PlatformInfo.OS_UNIX;
          osFamily = PlatformInfo.OS_UNIX_NAME;
          osId = PlatformInfo.UNIX_DEC_OSF1_ID;
          osDisplayName = PlatformInfo.UNIX_DEC_OSF1_NAME;
        }
        if (osName.startsWith("Linux")) {
          osFamilyId = PlatformInfo.OS_UNIX;
          osFamily = PlatformInfo.OS_UNIX_NAME;
          osId = PlatformInfo.UNIX_LINUX_ID;
          osDisplayName = PlatformInfo.UNIX_LINUX_NAME;
        }
        if (osName.startsWith("NetBSD")) {
          osFamilyId = PlatformInfo.OS_UNIX;
          osFamily = PlatformInfo.OS_UNIX_NAME;
          osId = PlatformInfo.UNIX_NETBSD_ID;
          osDisplayName = PlatformInfo.UNIX_NETBSD_NAME;
        }
        // also test for the Java pseudo-OS
        if (osName.startsWith("Java")) {
          osFamilyId = PlatformInfo.OS_JAVA;
          osFamily = PlatformInfo.OS_JAVA_NAME;
        }

        // The family constant OS_OS2 is also stored as the specific id.
        if (osName.startsWith("OS/2")) {
          osFamilyId = PlatformInfo.OS_OS2;
          osFamily = PlatformInfo.OS_OS2_NAME;
          osId = PlatformInfo.OS_OS2;
          osDisplayName = PlatformInfo.OS_OS2_NAME;
        }
      }
      // A null java.version leaves legacyJava true, which in turn leaves keyListenerAvailable
      // false.
      if (javaVersion != null && javaVersion.compareTo("1.1") >= 0) {
        legacyJava = false;
      }
      // The flag is assumed true, then cleared if loading the class throws anything, including a
      // linkage error. For browser id 2 it is also cleared by the version check: "1.1.3" compares
      // less, "1.1.5" does not.
      if (!legacyJava) {
        keyListenerAvailable = true;
        try {
          Class.forName("java.awt.event.KeyListener");
          switch (browserId) {
            case 2:
            // Netscape JVMs older than 1.1.4 get no key input support.
            if (javaVersion.compareTo("1.1.4") < 0) {
              keyListenerAvailable = false;
            }
          }
        } catch (Throwable e) {
          // class KeyListener not found
          keyListenerAvailable = false;
        }
      }

      // Set last, so every field above is assigned before any later call skips detection.
      initialized = true;
      }
  }

  /**
   * Every public getter calls initialize first, so callers never see the values from before
   * detection.
   */
  public static boolean isLegacyJava() {
    initialize();
    return legacyJava;
  }

  public static boolean isKeyListenerAvailable() {
    initialize();
    return keyListenerAvailable;
  }

  public static int getOsFamilyId() {
    initialize();
    return osFamilyId;
  }

  public static String getOsFamily() {
    initialize();
    return osFamily;
  }

  /**
   * Interpret this together with getOsFamilyId, because the same id numbers repeat across
   * families.
   */
  public static int getOsId() {
    initialize();
    return osId;
  }

  public static String getOsDisplayName() {
    initialize();
    return osDisplayName;
  }

  public static int getBrowserId() {
    initialize();
    return browserId;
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
   * Simple check of whether this is Windows, NT 4 and Netscape v3.
   */
  public static boolean isNt4Browser3() {
    initialize();
    // browserVersion comes from browser.version only for browser id 2; otherwise it is the unknown
    // name, which does not start with "3".
    if (osId == PlatformInfo.WINDOWS_NT4_ID && browserVersion.startsWith("3")) {
      return true;
    }
    return false;
  }

  /**
   * Returns true for the Java Plug-in or a Sun/Blackdown JVM of
   * version 1.4 or later.
   */
  public static boolean isPluginJvm() {
    initialize();
    return pluginJvm;
  }
  
  public static String getOsArch() {
    initialize();
    return osArch;
  }
  
  public static String getOsVersion() {
    initialize();
    return osVersion;
  }
  
  /**
   * 0 when os.version was missing or its first part did not parse as an integer.
   */
  public static int getOsMajorVersion() {
    initialize();
    return osMajorVersion;
  }
  
  public static int getOsMinorVersion() {
    initialize();
    return osMinorVersion;
  }
}
