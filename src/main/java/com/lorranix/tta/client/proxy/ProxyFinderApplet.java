/*
 * Finds which proxy the hosting browser uses for a URL, redirects the page with that answer, and
 * also offers the proxy auto-configuration (PAC) helper functions. init reads the applet
 * parameters and calls startProxyLookup, which passes the EXTENDEDURL value to getProxyForUrl.
 * That method stores the URL in proxyUrl and starts a thread that runs run on this object. run
 * gets a browser-specific ProxyResolver and detects the settings mode; for no proxy or a static
 * proxy it calls SetProxy, which notifies the optional callback, shows the status and redirects to
 * the page parameter with an added px value. Any failure in run ends in SetProxy with DIRECT.
 */
package com.lorranix.tta.client.proxy;

import com.lorranix.tta.client.messages.Messages;
import java.applet.Applet;
import java.applet.AppletContext;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Applet for finding the proxy used by the system's web browser. If no proxy
 * can be determined the system will assume it connects directly to the
 * Internet.
 * 
 * <p>
 * After finding out what the appropriate proxy setting is the applet will
 * redirect to the page it has been given in the <code>page</code>
 * parameter, attaching the additional parameter <code>px</code> containing the
 * proxy setting.
 * 
 * <p>
 * The applet also provides the proxy auto-configuration (PAC) functions.
 */
public class ProxyFinderApplet extends Applet implements Runnable, ProxyContext, ProxyConstants {

   protected final String logMaskKey = "LOG_MASK";
   /**
    * Script text kept for setSourceToEval and getSourceToEval; it starts as an empty string, not
    * null.
    */
   private String sourceToEval = ""; 
   private String extendedUrl; // The "EXTENDEDURL" parameter
   private String page; // The "page" parameter, the page to redirect to
   /**
    * Frame name passed to showDocument for the redirect; null when the TargetFrame parameter is
    * absent.
    */
   private String targetFrame;
   /**
    * Bit mask of enabled log levels, read from LOG_MASK in init; 0 turns every level off.
    */
   protected int logMask;
   // URL for which the proxy is looked up
   private URL proxyUrl;
   /**
    * Receiver of the final proxy string; it stays null with the no-argument constructor, and then
    * SetProxy only shows the status and redirects.
    */
   private ProxyCallback callback;
   
   /**
    * The applet container creates the applet through this constructor, so callback stays null.
    */
   public ProxyFinderApplet() {
   }

   /**
    * Chains to the no-argument constructor, then records the callback that SetProxy hands the
    * chosen proxy string to.
    */
   public ProxyFinderApplet(ProxyCallback callback) {
	   this();
	   this.callback = callback;
   }

   /**
    * Returns a reference to the applet itself.
    */
   public Applet getApplet() {
	   return this;
   }
   
   /**
    * Initializes this applet: Retrieves the required information from the applet
    * parameter tag, namely the "EXTENDEDURL", "page", "TargetFrame" and
    * "LOG_MASK" settings, and starts the proxy lookup.
    */
   public void init() {
      super.init();
      this.extendedUrl = getParameter("EXTENDEDURL");
      this.page = getParameter("page");
      this.targetFrame = getParameter("TargetFrame");
      // A missing or non-numeric LOG_MASK makes parseInt throw, and the catch turns all logging
      // off instead of failing init.
      try {
         logMask = Integer.parseInt(getParameter(logMaskKey));
      }
      catch (Exception e) {
         logMask = 0;
      }
      // The lookup starts only after page and targetFrame are read, because SetProxy needs them
      // later on the lookup thread.
      startProxyLookup();
   }

   /**
    * Starts the proxy lookup for the URL given in the "EXTENDEDURL" parameter
    * by invoking <code>getProxyForUrl</code>.
    */
   private void startProxyLookup() {
      // A malformed EXTENDEDURL is only printed, so no lookup thread starts and SetProxy is never
      // called from here.
      try {
         getProxyForUrl(new URL(extendedUrl));
      }
      catch (MalformedURLException e) {
         System.out.println(e);
      }
   }

   /**
    * Initiates the proxy lookup. This will cause a new thread to be spawned.
    * 
    * @param url
    *           the URL to find the proxy for
    */
   public synchronized void getProxyForUrl(URL url) {
      // in a separate thread, start the process to retrieve the proxy
      // configuration:
      this.proxyUrl = url;
      // proxyUrl is stored before start(), so the new thread sees the URL when it runs run() on
      // this same object.
      new Thread(this, "Proxy Finder").start();
   }

   public void setSourceToEval(String source) {
       sourceToEval = source;
   }
   
   public String getSourceToEval() {
       return sourceToEval;
   }
   
   /**
    * The proxy has been found, and will be set, now redirect to the page.
    * The redirection is done to the value of the <code>page</code> parameter.
    */
   public synchronized void SetProxy(String proxy) {
      String showString;
      String encodedString;
      if (shouldLog(1)) {
         if (proxy != null) {
        	log(1, "Proxy set to: "+proxy);
         }
         else {
        	log(1, "No proxy, setting to: "+DIRECT_VALUE);
         }
      }
      // A null proxy means direct connectivity, so both the callback and the redirect receive
      // DIRECT rather than null.
      if (proxy == null) {
         proxy = DIRECT_VALUE; // direct connectivity
      }
      // notify the callback
      if (callback != null) {
    	  callback.accept(proxy);
      }
      // encode(String) uses the platform default charset; for example PROXY host:8080 becomes
      // PROXY+host%3A8080, so it can be appended as a query value, while DIRECT stays unchanged.
      encodedString = URLEncoder.encode(proxy);
      // Status text is shown only while the applet is active; the callback and redirect do not
      // depend on it.
      if(isActive()) {
         showString = "The proxy is " + encodedString;
         showStatus(showString);
      }
      try {
         // With no page parameter there is nowhere to redirect, so only an error is printed; the
         // callback has already been notified by then.
         if (page != null && page.length() != 0) {
        	 URL url = null;
            if (page.indexOf('?') < 0) { // No parameters in URL
               url = new URL(page+ "?px=" + encodedString);
            }
            else { // There are already parameters in the URL
               url = new URL(page+ "&px=" + encodedString);
            }
            if (shouldLog(1)) {
            	log(1, "Replacement URL: "+url.toString());
            }
            AppletContext context = getAppletContext();
            context.showDocument(url, targetFrame);
         }
         else {
            System.out.println("Error: No page has been set to return to.");
         }
      }
      catch (MalformedURLException e) {
         System.out.println(e);
      }
   }

   // Logging support:
   protected final int levelMask(int level) {
		// Level 1 maps to value 1 and level 3 to value 4. Java uses only the low five bits of the
		// shift distance, so level 0 gives 1 << 31 and level 33 gives 1, the same as level 1.
		return 1 << (level-1);
	}
   public boolean shouldLog(int level) {
		// Example: with logMask 5 (binary 101), levels 1 and 3 are enabled and level 2 is not.
		if ((levelMask(level) & logMask) == 0) {
			return false;
		}
		return true;
	}
	
   public void log(int level, String message) {
		if (shouldLog(level)) {
			// The label for level n is LOG_LABELS[n-1]; a level outside that table prints the
			// message without a label instead of throwing.
			try {
				// put a label on the log message
				System.err.print(ProxyContext.LOG_LABELS[level-1]);
			}
			catch (ArrayIndexOutOfBoundsException invalidLevel) {
				// just ignore that the label is not present
			}
			System.err.println(message);
			System.err.flush();
		}		
	}
   
   // This method runs in a separate thread. When it finds a proxy server, it
   // calls the "SetProxy" method in the "ProxyFinderApplet" applet in
   // which this thread was created.
   public void run() {
      // Every Throwable, including Errors, from detection or resolution reaches the catch below,
      // which still calls SetProxy with DIRECT.
      try {
    	  // The resolver gets this object as its context along with the URL stored by
    	  // getProxyForUrl; null means this browser is not handled, so a direct connection is
    	  // reported and the method returns before resolveProxy.
    	  ProxyResolver resolver = ProxyResolver.identifyBrowser(this, proxyUrl);
    	  int mode = TYPE_NONE;
    	  if (resolver != null) {
    		  if (shouldLog(1)) {
    			log(1, "Determining type of proxy settings...");    				
    		  }
    		  mode = resolver.detectProxyMode();
    	  }
    	  else {
    		  if (shouldLog(1)) {
    			log(1, "Assuming direct connection (do not handle browser).");    				
    		  }
    		  SetProxy(DIRECT_VALUE);
    		  return;
    	  }
    	  // Finally resolve the proxy
    	  switch (mode) {
    	  // An unknown mode neither logs nor calls SetProxy here; only the resolveProxy call after
    	  // the switch follows.
    	  case TYPE_UNKNOWN : 
    		  break;
    	  case TYPE_NONE :
    		  if (shouldLog(1)) {
    			  log(1,"No proxy server found.");
    		  }
	          Messages.logKey("I0_ConfigNone");
    		  SetProxy(DIRECT_VALUE);
   			  break;
    	  case TYPE_STATIC :
    		  if (shouldLog(1)) {
    			  log(1,"Identified manually configured proxy: "+resolver.getProxyString());
    		  }
	          Messages.logKey("I0_ConfigStatic");
    		  SetProxy(resolver.getProxyString());
   			  break;
    	  case TYPE_AUTOMATIC :
    		  if (shouldLog(1)) {
    			  log(1, "Identified automatically configured proxy file: "+resolver.getConfigUrl().toString());
    		  }
	          Messages.logKey("I0_ConfigAutomatic");
    		  // the proxy has not been resolved yet, so we do not call SetProxy here
   			  break;
    	  }
    	  // This is reached for every mode. For NONE and STATIC it runs after SetProxy has already
    	  // been called, and for AUTOMATIC it is the only step that follows detection here.
    	  resolver.resolveProxy();
      }
      catch (Throwable x) {
      	  // If resolveProxy throws after SetProxy has already run for NONE or STATIC, this path
      	  // calls SetProxy a second time, with DIRECT.
      	  x.printStackTrace();
    	  if (shouldLog(1)) {
    		  log(1, "Caught exception from processing: "+x.toString());
    	  }
	      Messages.logKey("E0_AssumeDirect");
		  SetProxy(DIRECT_VALUE);
      }
	}

   //
   // BEGIN: The following code implements the proxy auto-configuration (PAC)
   // functions.
   //
   
   public boolean isPlainHostName(String host) {
      if (host.indexOf('.') < 0) {
         return true;
      }
      return false;
   }

   public boolean dnsDomainIs(String host, String domain) {
      return host.endsWith(domain);
   }

   public boolean localHostOrDomainIs(String host, String hostdom) {
      if (host.compareTo(hostdom) == 0) {
         return true;
      }

      if (isPlainHostName(host)
            && host.compareTo(hostdom.substring(0, hostdom.indexOf('.'))) == 0) {
         return true;
      }
      return false;
   }

   public boolean isResolvable(String host) {
      try {
         // Only whether the lookup succeeds matters; the returned address is discarded.
         InetAddress.getByName(host);
      }
      catch (UnknownHostException e) {
         return false;
      }
      return true;
   }

   public boolean isInNet(String host, String pattern, String mask) {
      String o1, o2, o3, o4;
      int index1, index2, index3;
      // The pattern must have three dots. With fewer, an index is -1 and substring throws
      // StringIndexOutOfBoundsException instead of returning false.
      index1 = pattern.indexOf('.');
      index2 = pattern.indexOf('.', index1 + 1);
      index3 = pattern.indexOf('.', index2 + 1);
      o1 = pattern.substring(0, index1);
      o2 = pattern.substring(index1 + 1, index2);
      o3 = pattern.substring(index2 + 1, index3);
      o4 = pattern.substring(index3 + 1);
      int patternInt[] = new int[4];
      Integer i;

      // Octet text that is not an integer gives false; values outside 0-255 are not rejected and
      // simply take part in the bitwise AND.
      try {
         i = new Integer(o1);
         patternInt[0] = i.intValue();
         i = new Integer(o2);
         patternInt[1] = i.intValue();
         i = new Integer(o3);
         patternInt[2] = i.intValue();
         i = new Integer(o4);
         patternInt[3] = i.intValue();
      }
      catch (NumberFormatException e) {
         return false;
      }

      // The mask is split into four octets exactly like the pattern, with the same exception when
      // it has fewer than three dots.
      index1 = mask.indexOf('.');
      index2 = mask.indexOf('.', index1 + 1);
      index3 = mask.indexOf('.', index2 + 1);
      o1 = mask.substring(0, index1);
      o2 = mask.substring(index1 + 1, index2);
      o3 = mask.substring(index2 + 1, index3);
      o4 = mask.substring(index3 + 1);
      int maskInt[] = new int[4];

      try {
         i = new Integer(o1);
         maskInt[0] = i.intValue();
         i = new Integer(o2);
         maskInt[1] = i.intValue();
         i = new Integer(o3);
         maskInt[2] = i.intValue();
         i = new Integer(o4);
         maskInt[3] = i.intValue();
      }
      catch (NumberFormatException e) {
         return false;
      }

      try {
         // getByName accepts a host name or a literal address; a host that cannot be resolved
         // gives false.
         InetAddress hostAddress = InetAddress.getByName(host);
         byte[] address = hostAddress.getAddress();
         int ip[] = new int[4];
         int address_1, address_2, address_3, address_4;

         // & 0xff turns the signed address bytes into 0-255, so byte -64 becomes 192 and can be
         // compared with the parsed octets.
         ip[0] = address[0] & 0xff;
         ip[1] = address[1] & 0xff;
         ip[2] = address[2] & 0xff;
         ip[3] = address[3] & 0xff;
         address_1 = ip[0] & maskInt[0];
         address_2 = ip[1] & maskInt[1];
         address_3 = ip[2] & maskInt[2];
         address_4 = ip[3] & maskInt[3];

         // the masked host address must equal the masked pattern in every octet
         if (address_1 != (patternInt[0] & maskInt[0])
               || address_2 != (patternInt[1] & maskInt[1])
               || address_3 != (patternInt[2] & maskInt[2])
               || address_4 != (patternInt[3] & maskInt[3])) {
            return false;
         }

      }
      catch (UnknownHostException e) {
         return false;
      }
      return true;
   }

   public String dnsResolve(String host) {
      try {
         // Returns the textual IP of the address getByName resolves; on failure it returns the
         // fixed text below rather than null, which callers see as a non-address string.
         return InetAddress.getByName(host).getHostAddress();
      }
      catch (UnknownHostException e) {
         return "Non-existent host/domain";
      }
   }

   public int dnsDomainLevels(String host) {
      int index1 = 0;

      if (host != null) {
         int levels = 0;
         do {
            index1 = host.indexOf('.', index1);
            if (index1 < 0) {
               break;
            }

            levels++;
            index1++;
         }
         while (index1 < host.length());

         return levels;
      }

      return 0;
   }

   public String myIpAddress() {
      try {
         // Reports the address InetAddress.getLocalHost resolves from the local name
         // configuration; on failure it returns the same fixed text as dnsResolve.
         return InetAddress.getLocalHost().getHostAddress();
      }
      catch (UnknownHostException e) {
         return "Non-existent host/domain";
      }
   }

   public boolean shExpMatch(String str, String shexp) {

      final char STAR_CHAR = '*';
      // '?' consumes exactly one string character of any value.
      final char ESCAPE_CHAR = '?';

      int shexp_index = 0;
      int str_index = 0;

      int shexp_len = shexp.length();
      int str_len = str.length();

      // A lone '*' matches any string, even an empty one, without scanning.
      if (shexp_len == 1 && shexp.charAt(0) == STAR_CHAR) {
         return true;
      }

      char shexp_char[] = shexp.toCharArray();
      char str_char[] = str.toCharArray();

      /* This might be an overkill approach, but that's ok for now */
      int str_star[] = new int[shexp_len + 1];
      // shexp_star[k] holds the pattern index just after the k-th pending star, and str_star[k]
      // holds the string index that star now resumes from; a pattern has at most shexp_len stars,
      // so shexp_len + 1 slots are enough.
      int shexp_star[] = new int[shexp_len + 1];

      // Top of the backtrack stack; -1 means no star is pending, so any mismatch is final.
      int star_ptr = -1;

      // Example: str abcbd with shexp a*bd. a matches and the star is pushed at string index 1; b
      // matches, then d fails against c. The star resumes at 2, where b fails against c, then at
      // 3, where bd matches, giving true.
      while (true) {
         if (shexp_index >= shexp_len) {
            // end of the pattern: a match if the string is consumed as well,
            // otherwise backtrack to the last star
            if (str_index >= str_len) {
               return true;
            }

            if (star_ptr < 0) {
               return false;
            }

            // Backtracking lets the most recent star absorb one more string character and retries
            // the pattern after it; once that star reaches the end of the string it is popped, so
            // the next mismatch tries an older star.
            shexp_index = shexp_star[star_ptr];
            str_star[star_ptr]++;
            str_index = str_star[star_ptr];

            if (str_index >= str_len) {
               star_ptr--;
            }
            continue;
         }

         if (shexp_char[shexp_index] == STAR_CHAR) {
            /*
             * A trailing star matches the rest of the string. Any other star
             * is recorded for backtracking.
             */
            if (shexp_index == shexp_len - 1) {
               return true;
            }

            // A star that is not last first matches nothing: it saves the current string position
            // and moves past itself in the pattern.
            star_ptr++;
            str_star[star_ptr] = str_index;
            shexp_index++;
            shexp_star[star_ptr] = shexp_index;
            continue;
         }

         // Pattern left but string used up: without a star this fails, so pattern ab against
         // string a gives false.
         if (str_index >= str_len) {
            if (star_ptr < 0) {
               return false;
            }

            shexp_index = shexp_star[star_ptr];
            str_star[star_ptr]++;
            str_index = str_star[star_ptr];

            if (str_index >= str_len) {
               star_ptr--;
            }
            continue;
         }

         if (shexp_char[shexp_index] == ESCAPE_CHAR) {
            shexp_index++;
            str_index++;
            continue;
         }

         // Characters are compared exactly, so matching is case-sensitive.
         if (shexp_char[shexp_index] == str_char[str_index]) {
            shexp_index++;
            str_index++;
            continue;
         }

         // A mismatch with no pending star fails the whole match.
         if (star_ptr < 0) {
            return false;
         }

         shexp_index = shexp_star[star_ptr];
         str_star[star_ptr]++;
         str_index = str_star[star_ptr];

         if (str_index >= str_len) {
            star_ptr--;
         }
         continue;
      }
   }

   public boolean _weekdayRange(String wd1, String wd2, TimeZone tz) {
      String weekDays[] = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
      int weekInts[] = { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
            Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
            Calendar.SATURDAY };
      Calendar cal;
      int c1, c2;
      int i;

      // With one day only that day matches; an unrecognized name leaves c2 at 0, which no
      // DAY_OF_WEEK value (1 to 7) equals, so the result is false.
      if (wd2 == null) {

         cal = Calendar.getInstance(tz);
         c2 = 0;
         for (i = 0; i < weekDays.length; i++) {
            if (wd1.equalsIgnoreCase(weekDays[i])) {
               c2 = weekInts[i];
               break;
            }
         }

         if (cal.get(Calendar.DAY_OF_WEEK) != c2) {
            return false;
         }
         else {
            return true;
         }
      }

      cal = Calendar.getInstance(tz);
      int current = cal.get(Calendar.DAY_OF_WEEK); // current day of the week

      c1 = 0;
      for (i = 0; i < weekDays.length; i++) {
         if (wd1.equalsIgnoreCase(weekDays[i])) {
            c1 = weekInts[i];
            break;
         }
      }

      c2 = 0;
      for (i = 0; i < weekDays.length; i++) {
         if (wd2.equalsIgnoreCase(weekDays[i])) {
            c2 = weekInts[i];
            break;
         }
      }

      // Ordered range: MON to FRI is 2 to 6, so Wednesday (4) is inside; an unknown start name
      // becomes 0, which every day is at or after.
      if (c1 <= c2) { // days in a week sequence

         if (current >= c1 && current <= c2) {
            return true;
         }
         else {
            return false;
         }
      }
      else { // range wraps around the end of the week

         // Wrapped range, for example FRI to MON (6 and 2): Friday and Saturday are at or after
         // both bounds and Sunday and Monday at or before both, so they match, while Wednesday (4)
         // lies between and fails.
         if ((current <= c1 && current <= c2) || (current >= c1 && current >= c2)) {
            return true;
         }
         else {
            return false;
         }
      }
   }

   public boolean weekdayRange(String wd1) {
      return _weekdayRange(wd1, null, TimeZone.getDefault());
   }

   public boolean weekdayRange(String wd1, String gmt) {
      // A second argument of GMT (any case) means one day in GMT; any other text is taken as the
      // end day in the default zone, as in weekdayRange("MON", "FRI").
      if (gmt.equalsIgnoreCase("GMT")) {
         return _weekdayRange(wd1, null, TimeZone.getTimeZone("GMT"));
      }
      else {
         return _weekdayRange(wd1, gmt, TimeZone.getDefault());
      }
   }

   public boolean weekdayRange(String wd1, String wd2, String gmt) {
      // The third argument selects only the zone: GMT in any case means GMT, anything else means
      // the default zone.
      if (gmt.equalsIgnoreCase("GMT")) {
         return _weekdayRange(wd1, wd2, TimeZone.getTimeZone("GMT"));
      }
      else {
         return _weekdayRange(wd1, wd2, TimeZone.getDefault());
      }
   }

   private ProxyEntry parseDateField(String d) throws NumberFormatException {
      // Length decides the kind: one or two characters are a day from 1 to 31, three a month name,
      // four a year. Any other length or value throws NumberFormatException, which
      // matchesDateRange turns into false.
      if (d.length() > 0 && d.length() < 3) {
         // We have DD
         Integer day = new Integer(d);
         if (day.intValue() < 1 || day.intValue() > 31) {
            throw new NumberFormatException();
         }
         // The entry pairs a Calendar field with its value; matchesDateRange reads both back to
         // sort the arguments.
         return new ProxyEntry(this, Calendar.DATE, day.intValue());
      }

      if (d.length() == 3) {
         // We have a month MMM
         String monthString[] = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN",
               "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
         int monthInt[] = { Calendar.JANUARY, Calendar.FEBRUARY,
               Calendar.MARCH, Calendar.APRIL, Calendar.MAY, Calendar.JUNE,
               Calendar.JULY, Calendar.AUGUST, Calendar.SEPTEMBER,
               Calendar.OCTOBER, Calendar.NOVEMBER, Calendar.DECEMBER };

         for (int i = 0; i < monthString.length; i++) {
            if (monthString[i].equalsIgnoreCase(d)) {
               // Months are stored as Calendar constants, which run from 0 for January to 11 for
               // December.
               return new ProxyEntry(this, Calendar.MONTH, monthInt[i]);
            }
         }
         throw new NumberFormatException();
      }

      if (d.length() == 4) {
         // We have a year YYYY
         Integer year = new Integer(d);
         // Any four-character integer is accepted as a year, with no range check.
         return new ProxyEntry(this, Calendar.YEAR, year.intValue());
      }

      throw new NumberFormatException();
   }

   private boolean matchesDateRange(String d1, String d2, String d3, String d4,
         String d5, String d6, TimeZone tz) {
      boolean hasD1 = false, hasD2 = false, hasM1 = false, hasM2 = false, hasY1 = false, hasY2 = false;
      int d1i = 0, d2i = 0, m1i = 0, m2i = 0, y1i = 0, y2i = 0;

      // Arguments are sorted by kind, not by position: the first day seen fills d1i and the next
      // d2i, and months and years work the same way. Null slots are skipped, and a third value of
      // one kind overwrites the second.
      String s[] = { d1, d2, d3, d4, d5, d6 };
      // first we parse the strings.
      for (int i = 0; i < s.length; i++) {
         if (s[i] == null)
            continue;

         try {
            ProxyEntry e = parseDateField(s[i]);

            if (e.calendarField == Calendar.DATE) {
               if (!hasD1) {
                  hasD1 = true;
                  d1i = e.value;
               }
               else {
                  hasD2 = true;
                  d2i = e.value;
               }
            }

            if (e.calendarField == Calendar.MONTH) {
               if (!hasM1) {
                  hasM1 = true;
                  m1i = e.value;
               }
               else {
                  hasM2 = true;
                  m2i = e.value;
               }
            }

            if (e.calendarField == Calendar.YEAR) {
               if (!hasY1) {
                  hasY1 = true;
                  y1i = e.value;
               }
               else {
                  hasY2 = true;
                  y2i = e.value;
               }
            }

         }
         catch (NumberFormatException x) {
            return false;
         }

      }

      Calendar now = Calendar.getInstance(tz);

      // With at most one value of each kind this checks a single day, and missing parts come from
      // today; dateRange("15") is true only on the 15th of the current month and year.
      if (!hasD2 && !hasM2 && !hasY2) {
         Calendar c1 = Calendar.getInstance(tz);
         if (!hasY1)
            y1i = now.get(Calendar.YEAR);
         if (!hasM1)
            m1i = now.get(Calendar.MONTH);
         if (!hasD1)
            d1i = now.get(Calendar.DATE);
         // Calendar is lenient by default, so an out-of-range day such as 31 in a 30-day month
         // rolls into the next month before the comparison.
         c1.set(y1i, m1i, d1i);
         if ((now.get(Calendar.YEAR) == c1.get(Calendar.YEAR))
               && (now.get(Calendar.MONTH) == c1.get(Calendar.MONTH))
               && (now.get(Calendar.DATE) == c1.get(Calendar.DATE))) {
            return true;
         }
         else {
            return false;
         }
      }
      else {
         // For a range, missing parts of either bound are taken from today. For example,
         // dateRange("JAN", "MAR") checked on March 10 runs from January 10 at 00:00:01 to March
         // 10 at 23:59:59.
         Calendar c1 = Calendar.getInstance(tz);
         Calendar c2 = Calendar.getInstance(tz);
         if (!hasY1)
            y1i = now.get(Calendar.YEAR);
         if (!hasM1)
            m1i = now.get(Calendar.MONTH);
         if (!hasD1)
            d1i = now.get(Calendar.DATE);
         c1.set(y1i, m1i, d1i, 0, 0, 1);
         if (!hasY2)
            y2i = now.get(Calendar.YEAR);
         if (!hasM2)
            m2i = now.get(Calendar.MONTH);
         if (!hasD2)
            d2i = now.get(Calendar.DATE);
         c2.set(y2i, m2i, d2i, 23, 59, 59);

         // The current time moves one minute ahead before the strict before/after tests. So at
         // 00:00:00 on the start day the shifted time is already after the 00:00:01 start, while
         // from 23:59:00 on the end day it passes the 23:59:59 end and the test fails.
         now.add(Calendar.MINUTE, 1);

         if (c1.before(now) && c2.after(now)) {
            return true;
         }
         else {
            return false;
         }

      }
   }

   public boolean dateRange(String dt1) {
      return matchesDateRange(dt1, null, null, null, null, null, TimeZone
            .getDefault());
   }

   /**
    * The last argument is checked for GMT; any other text is passed on as one more date field in
    * the default zone, so dateRange("1", "15") is a range of days. The longer overloads below
    * follow the same rule.
    */
   public boolean dateRange(String dt1, String gmt) {
      if (gmt.equalsIgnoreCase("GMT")) {
         return matchesDateRange(dt1, null, null, null, null, null, TimeZone
               .getTimeZone("GMT"));
      }
      else {
         return matchesDateRange(dt1, gmt, null, null, null, null, TimeZone
               .getDefault());
      }
   }

   public boolean dateRange(String dt1, String dt2, String gmt) {
      if (gmt.equalsIgnoreCase("GMT")) {
         return matchesDateRange(dt1, dt2, null, null, null, null, TimeZone
               .getTimeZone("GMT"));
      }
      else {
         return matchesDateRange(dt1, dt2, gmt, null, null, null, TimeZone
               .getDefault());
      }
   }

   public boolean dateRange(String dt1, String dt2, String dt3, String gmt) {
      if (gmt.equalsIgnoreCase("GMT")) {
         return matchesDateRange(dt1, dt2, dt3, null, null, null, TimeZone
               .getTimeZone("GMT"));
      }
      else {
         return matchesDateRange(dt1, dt2, dt3, gmt, null, null, TimeZone
               .getDefault());
      }
   }

   public boolean dateRange(String dt1, String dt2, String dt3, String dt4,
         String gmt) {
      if (gmt.equalsIgnoreCase("GMT")) {
         return matchesDateRange(dt1, dt2, dt3, dt4, null, null, TimeZone
               .getTimeZone("GMT"));
      }
      else {
         return matchesDateRange(dt1, dt2, dt3, dt4, gmt, null, TimeZone
               .getDefault());
      }
   }

   public boolean dateRange(String dt1, String dt2, String dt3, String dt4,
         String dt5, String gmt) {
      if (gmt.equalsIgnoreCase("GMT")) {
         return matchesDateRange(dt1, dt2, dt3, dt4, dt5, null, TimeZone
               .getTimeZone("GMT"));
      }
      else {
         return matchesDateRange(dt1, dt2, dt3, dt4, dt5, gmt, TimeZone
               .getDefault());
      }
   }

   public boolean dateRange(String dt1, String dt2, String dt3, String dt4,
         String dt5, String dt6, String gmt) {
      if (gmt.equalsIgnoreCase("GMT")) {
         return matchesDateRange(dt1, dt2, dt3, dt4, dt5, dt6, TimeZone
               .getTimeZone("GMT"));
      }
      else {
         return matchesDateRange(dt1, dt2, dt3, dt4, dt5, dt6, TimeZone
               .getDefault());
      }
   }

   private int parseHour(String d) throws NumberFormatException {
      // Out-of-range hours are clamped to 0-23 rather than rejected, so 25 becomes 23; non-numeric
      // text throws NumberFormatException.
      Integer h = new Integer(d);
      if (h.intValue() < 0)
         h = 0;
      if (h.intValue() > 23)
         h = 23;
      return h.intValue();
   }

   private int parseMinute(String m) throws NumberFormatException {
      // Minutes are clamped to 0-59 in the same way, so 75 becomes 59.
      Integer mm = new Integer(m);
      if (mm.intValue() < 0)
         mm = 0;
      if (mm.intValue() > 59)
         mm = 59;
      return mm.intValue();
   }

   private int parseSecond(String s) throws NumberFormatException {
      // Seconds share the 0-59 clamp used for minutes.
      return parseMinute(s);
   }

   private boolean matchesTimeRange(String h1, String m1, String s1,
         String h2, String m2, String s2, TimeZone tz) {
      boolean hasH1 = false, hasH2 = false, hasM1 = false, hasM2 = false, hasS1 = false, hasS2 = false;
      int h1i = 0, h2i = 0, m1i = 0, m2i = 0, s1i = 0, s2i = 0;
      try {

         // The first null argument decides the layout: one value is an hour, two an hour range,
         // three h:m:s, four h1 m1 h2 m2, five h1 m1 s1 h2 m2, six the full pair. In the
         // four-value form s1 carries h2 and h2 carries m2.
         if (m1 == null) {
            hasH1 = true;
            h1i = parseHour(h1);
         }
         else if (s1 == null) {
            // h1 h2
            hasH1 = true;
            h1i = parseHour(h1);
            hasH2 = true;
            h2i = parseHour(m1);
         }
         else if (h2 == null) {
            // h1:m1:s1
            hasH1 = true;
            h1i = parseHour(h1);
            hasM1 = true;
            m1i = parseMinute(m1);
            hasS1 = true;
            s1i = parseSecond(s1);
         }
         else if (m2 == null) {
            // h1:m1 h2:m2
            hasH1 = true;
            h1i = parseHour(h1);
            hasM1 = true;
            m1i = parseMinute(m1);
            hasH2 = true;
            h2i = parseHour(s1);
            hasM2 = true;
            m2i = parseMinute(h2);
         }
         else if (s2 == null) {
            // h1:m1:s1 h2:m2
            hasH1 = true;
            h1i = parseHour(h1);
            hasM1 = true;
            m1i = parseMinute(m1);
            hasS1 = true;
            s1i = parseSecond(s1);
            hasH2 = true;
            h2i = parseHour(h2);
            hasM2 = true;
            m2i = parseMinute(m2);
         }
         else {
            // h1:m1:s1 h2:m2:s2
            hasH1 = true;
            h1i = parseHour(h1);
            hasM1 = true;
            m1i = parseMinute(m1);
            hasS1 = true;
            s1i = parseSecond(s1);
            hasH2 = true;
            h2i = parseHour(h2);
            hasM2 = true;
            m2i = parseMinute(m2);
            hasS2 = true;
            s2i = parseSecond(s2);
         }

      }
      catch (NumberFormatException x) {
         // Any non-numeric part makes the whole check false.
         return false;
      }

      Calendar now = Calendar.getInstance(tz);

      int s = now.get(Calendar.SECOND);
      int m = now.get(Calendar.MINUTE);
      // HOUR is 0-11 and AM_PM adds 12 in the afternoon, which gives the same 0-23 value as
      // HOUR_OF_DAY.
      int h = now.get(Calendar.HOUR);
      if (now.get(Calendar.AM_PM) == Calendar.PM) {
         h += 12;
      }
      // A single value compares now with a copy where only the given fields are replaced:
      // timeRange("14") sets hour 14 but keeps the current minute and second, so it is true from
      // 14:00 to 14:59.
      if (!hasH2 && !hasM2 && !hasS2) {
         // single value, we take h1/m1/s1
         Calendar c1 = (Calendar) now.clone();
         if (!hasS1)
            s1i = s;
         if (!hasM1)
            m1i = m;
         if (!hasH1)
            h1i = h;
         c1.set(Calendar.HOUR_OF_DAY, h1i);
         c1.set(Calendar.MINUTE, m1i);
         c1.set(Calendar.SECOND, s1i);
         if (now.equals(c1)) {
            return true;
         }
         else {
            return false;
         }
      }
      else {
         // range
         Calendar c1 = (Calendar) now.clone();
         if (!hasS1)
            s1i = 0;
         if (!hasM1)
            m1i = 0;
         if (!hasH1)
            h1i = 0;
         c1.set(Calendar.HOUR_OF_DAY, h1i);
         c1.set(Calendar.MINUTE, m1i);
         c1.set(Calendar.SECOND, s1i);
         Calendar c2 = (Calendar) now.clone();
         if (!hasS2)
            s2i = 59;
         if (!hasM2)
            m2i = 59;
         if (!hasH2)
            h2i = 23;
         c2.set(Calendar.HOUR_OF_DAY, h2i);
         c2.set(Calendar.MINUTE, m2i);
         c2.set(Calendar.SECOND, s2i);

         // c1 and c2 keep now's milliseconds, so advancing now by 500 ms makes the exact start
         // moment, for example 09:00:00, count as inside under the strict before test.
         now.add(Calendar.MILLISECOND, 500);

         if (c1.before(now) && c2.after(now)) {
            return true;
         }
         else {
            return false;
         }
      }
   }

   public boolean timeRange(String h1) {
      return matchesTimeRange(h1, null, null, null, null, null, TimeZone
            .getDefault());
   }

   /**
    * The last argument is checked for GMT; any other text becomes one more time value in the
    * default zone, so timeRange("9", "17") is an hour range. The longer overloads below follow the
    * same rule.
    */
   public boolean timeRange(String h1, String gmt) {
      if (gmt.equalsIgnoreCase("GMT")) {
         return matchesTimeRange(h1, null, null, null, null, null, TimeZone
               .getTimeZone("GMT"));
      }
      else {
         return matchesTimeRange(h1, gmt, null, null, null, null, TimeZone
               .getDefault());
      }
   }

   public boolean timeRange(String h1, String h2, String gmt) {
      if (gmt.equalsIgnoreCase("GMT")) {
         return matchesTimeRange(h1, h2, null, null, null, null, TimeZone
               .getTimeZone("GMT"));
      }
      else {
         return matchesTimeRange(h1, h2, gmt, null, null, null, TimeZone
               .getDefault());
      }
   }

   public boolean timeRange(String h1, String m1, String h2, String gmt) {
      if (gmt.equalsIgnoreCase("GMT")) {
         return matchesTimeRange(h1, m1, h2, null, null, null, TimeZone
               .getTimeZone("GMT"));
      }
      else {
         return matchesTimeRange(h1, m1, h2, gmt, null, null, TimeZone
               .getDefault());
      }
   }

   public boolean timeRange(String h1, String m1, String h2, String m2,
         String gmt) {
      if (gmt.equalsIgnoreCase("GMT")) {
         return matchesTimeRange(h1, m1, h2, m2, null, null, TimeZone
               .getTimeZone("GMT"));
      }
      else {
         return matchesTimeRange(h1, m1, h2, m2, gmt, null, TimeZone
               .getDefault());
      }
   }

   public boolean timeRange(String h1, String m1, String s1, String h2,
         String m2, String gmt) {
      if (gmt.equalsIgnoreCase("GMT")) {
         return matchesTimeRange(h1, m1, s1, h2, m2, null, TimeZone
               .getTimeZone("GMT"));
      }
      else {
         return matchesTimeRange(h1, m1, s1, h2, m2, gmt, TimeZone
               .getDefault());
      }
   }

   public boolean timeRange(String h1, String m1, String s1, String h2,
         String m2, String s2, String gmt) {
      if (gmt.equalsIgnoreCase("GMT")) {
         return matchesTimeRange(h1, m1, s1, h2, m2, s2, TimeZone
               .getTimeZone("GMT"));
      }
      else {
         return matchesTimeRange(h1, m1, s1, h2, m2, s2, TimeZone.getDefault());
      }
   }
   //    
   // END: PAC implementation
   //
   //
}
