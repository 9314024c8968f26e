/*
 * Collects machine details for the client: host name, a unique id, input locale, IME and keyboard
 * layout, and stored license bytes. On OS family 2 it installs a bundled helper executable into
 * the temp directory (load), runs it with command-line switches through ExecRunner, and receives
 * its output in log(), which fills the fields the getters read. Byte values travel as "length:hex"
 * text, built by toHex and read back by parseHex. Elsewhere it falls back to InetAddress and Java
 * locale settings.
 */
package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.platform.ExecRunner;
import com.lorranix.tta.client.platform.MessageSink;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.ResourceInstaller;
import com.lorranix.tta.client.platform.TempDir;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.util.Locale;

class ClientInfo implements MessageSink {

    private static final String CLIENT_INFO_RESOURCE = "com/jalnotor/tta/client/xdeF/TTAWinClientInfo.winexe";
 
    protected URL url;
    /**
     * 1 means the helper is not installed yet; load() sets 0 after a successful install so later
     * calls reuse the file.
     */
    protected int state = 1;
    protected ResourceInstaller extractor;
    protected String tempDir;
    protected String exePath;

    protected String computerName;
    protected String ime;
    protected String locale;
    protected int langId;
    protected String layout;
    protected byte[] uniqueId;
    protected byte[] license;

    protected boolean done = false;

    protected static char[] HEX_DIGITS = {
	'0', '1', '2', '3', '4',
	'5', '6', '7', '8', '9',
	'a', 'b', 'c', 'd', 'e',
	'f'
    };

    // platform flags: OS family in bits 8-10, OS version in the low bits
    protected int flags;

    /**
     * The family picks the high byte (2 gives 0x0200, 1 gives 0x0400, 4 gives 0x0500, 5 gives
     * 0x0700) and the OS id ORs in a low value; an unlisted id adds nothing and an unlisted family
     * leaves flags 0.
     */
    public ClientInfo(URL url) {
	this.url = url;

	switch(PlatformInfo.getOsFamilyId()) {
	case 2:
	    flags = 0x0200;

	    switch(PlatformInfo.getOsId()) {
	    case 1:
		flags |= 0x0001;
		break;
	    case 2:
		flags |= 0x0005;
		break;
	    case 3:
		flags |= 0x0002;
		break;
	    case 4:
		flags |= 0x0004;
		break;
	    case 5:
		// Plain assignment, not OR, so for this id flags ends up 0x0100 without the family bits.
		flags = 0x0100;
		break;
	    case 6:
		flags |= 0x0006;
		break;
	    case 7:
		flags |= 0x0007;
		break;
	    case 8:
		flags |= 0x0003;
		break;
	    }
	    
	    break;

	case 1:
	    flags = 0x0400;

	    switch(PlatformInfo.getOsId()) {
	    case 1:
		flags |= 0x0001;
		break;
	    case 2:
		flags |= 0x0002;
		break;
	    case 3:
		flags |= 0x0003;
		break;
	    case 4:
		flags |= 0x0004;
		break;
	    case 5:
		flags |= 0x0005;
		break;
	    case 6:
		flags |= 0x0006;
		break;
	    case 7:
		flags |= 0x0007;
		break;
	    case 8:
		flags |= 0x0008;
		break;
	    case 9:
		flags |= 0x0009;
		break;
	    case 10:
		flags |= 0x000a;
		break;
	    }

	    break;

	case 4:
	    flags = 0x0500;

	    switch(PlatformInfo.getOsId()) {
	    case 1:
		flags |= 0x0001;
		break;
	    case 2:
		flags |= 0x0002;
		break;
	    }

	    break;

	case 5:
	    flags = 0x0700;

	    break;
	}
    }

    /**
     * Writes the length, a colon, then two lowercase hex digits per byte of
     * data[offset..offset+length); bytes 0x0a, 0xff give "2:0aff".
     */
    public String toHex(byte[] data, int length, int offset) {
	StringBuffer result;
	int b, i;

	result = new StringBuffer(10);
	result.append(length);
	result.append(':');
	
	for(i = 0; i < length; i++) {
	    b = (int)data[i+offset] & 0xff;
	    result.append(HEX_DIGITS[b>>4]);
	    result.append(HEX_DIGITS[b & 0x0f]);
	}

	return result.toString();
    }

    /**
     * Reads "prefix:length:hex": the text between the first two colons is the byte count and each
     * following character pair is one byte, so "uniqueid:2:0aff" yields {0x0a, 0xff}. Returns null
     * when the first colon is missing or at index 0, when the length is not positive, or when a
     * number or hex pair is malformed.
     */
    public byte[] parseHex(String line) {
	byte[] data = null;
	int i, l, c, len;
	String val;

	i = line.indexOf(':');

	if(i > 0) {
	    l = ++i;
	    i = line.indexOf(':', l);
	    val = line.substring(l, i);
	    len = 0;

	    try {
		len = Integer.parseInt(val);

		if(len > 0) {
		    i++;
		    data = new byte[len];
		    
		    for(c = 0; c < len; c++) {
			val = line.substring(i+c*2, i+(c+1)*2);

			data[c] = (byte)(Integer.parseInt(val, 16) & 0xff);
		    }
		}
	    }
	    catch(Exception e) {
	    }
	}

	return data;
    }

    /**
     * MessageSink callback, handed to each ExecRunner as this; only type 1 messages count, and
     * each known "key:value" prefix sets one field. Text values are trimmed, turned to bytes in
     * the platform charset and decoded as UTF-8; a decoding error leaves the field null.
     */
    public void log(Object context, int type, String message) {
	int i;
	byte[] data;

	if(type == 1) {
	    if(message.startsWith("computername:")) {
		i = message.indexOf(':');

		if(i > 0) {
		    data = message.substring(i+1).trim().getBytes();

		    try {
			computerName = new String(data, "UTF8");
		    }
		    catch(Exception e) {
			computerName = null;
			System.err.println(e);
		    }
		}
	    }
	    else if(message.startsWith("layout:")) {
		i = message.indexOf(':');

		if(i > 0) {
		    data = message.substring(i+1).trim().getBytes();

		    try {
			layout = new String(data, "UTF8");
		    }
		    catch(Exception e) {
			layout = null;
			System.err.println(e);
		    }
		}
	    }
	    else if(message.startsWith("langid:")) {
		i = message.indexOf(':');
		
		if(i > 0) {
		    try {
			message = message.substring(i+1);
			message = message.trim();
			langId = Integer.parseInt(message);
		    }
		    catch(Exception e) {
			langId = 0;
		    }
		}
	    }
	    else if(message.startsWith("ime:")) {
		i = message.indexOf(':');
		
		if(i > 0) {
		    data = message.substring(i+1).trim().getBytes();

		    try {
			ime = new String(data, "UTF8");
		    }
		    catch(Exception e) {
			ime = null;
			System.err.println(e);
		    }
		}
	    }
	    else if(message.startsWith("uniqueid:")) {
		uniqueId = parseHex(message);
	    }
	    else if(message.startsWith("license:")) {
		license = parseHex(message);
	    }
	}
    }

    public String getTempDir() {
	if(tempDir == null)
	    tempDir = TempDir.getTempDir();

	return tempDir;
    }

    /**
     * Installs the helper at most once; on failure or an exception it returns false and leaves
     * state at 1, so the next call tries again.
     */
    public boolean load() {
	boolean result = true;

	try {
	    if(state != 0) {
		extractor = ResourceInstaller.create(null, CLIENT_INFO_RESOURCE, url);

		exePath = TempDir.joinPath(getTempDir(), "TTAWinClientInfo.exe");

		if(extractor.installTo(exePath, state))
		    state = 0;
		else
		    result = false;
	    }
	}
	catch(Exception e) {
	    result = false;
	}
 
	return result;
    }

    /**
     * On OS family 2 runs the helper for the computer name and unique id, which arrive through
     * log(); it runs again on every call whose load() succeeds. Both branches return true.
     */
    public boolean check() {
	String[] params;

	if(PlatformInfo.getOsFamilyId() == 2) {
	    params = new String[] {
		"-computername", "-uniqueid"
	    };

	    if(load())
		new ExecRunner(this, extractor, exePath, params).run();

	    done = true;
	}
	else {
	    done = true;
	}

	return done;
    }

    /**
     * Prefers the helper's name, then the local host name, or null if that lookup throws.
     */
    public String getComputerName() {
	if(check() && computerName != null)
	    return computerName;

	try {
	    return InetAddress.getLocalHost().getHostName();
	}
	catch(Exception e) {
	}

	return null;
    }

    /**
     * Runs the helper only while no id is stored; as check() returns true, the result is null if
     * the helper reported none.
     */
    public byte[] getUniqueId() {
	if(uniqueId == null && !check())
	    return null;

	return uniqueId;
    }

    /**
     * buf carries fields as (length, offset) pairs: cl/ci company, pl/pi product id, sl/si scope,
     * each sent as "length:hex". Returns what log() stored from a "license:" line, or null off OS
     * family 2 or when installation fails.
     */
    public byte[] fetchLicense(byte[] buf, 
		      int pl, int pi, int cl, int ci, int sl, int si, int cb, int cs)
    {
	byte[] result = null;
	String[] params;

	if(PlatformInfo.getOsFamilyId() == 2) {
	    params = new String[] {
		"-company", toHex(buf, cl, ci), "-productid", toHex(buf, pl, pi),
		"-scope", toHex(buf, sl, si), "-getlicense", "-uniqueid"
	    };

	    if(load()) {
		new ExecRunner(this, extractor, exePath, params).run();

		result = license;
	    }
	}

	return result;
    }

    /**
     * Uses the same pair layout as fetchLicense, plus ll/li for the license and il/ii for the id
     * to store; does nothing off OS family 2.
     */
    public void storeLicense(byte[] buf, 
			     int il, int ii,
			     int pl, int pi, int cl, int ci, int sl, int si,
			     int ll, int li)
    {
	String[] params;

	if(PlatformInfo.getOsFamilyId() == 2) {
	    params = new String[] {
		"-company", toHex(buf, cl, ci), "-productid", toHex(buf, pl, pi),
		"-scope", toHex(buf, sl, si), "-setlicense", toHex(buf, ll, li),
		"-setid", toHex(buf, il, ii)
	    };

	    if(load())
		new ExecRunner(this, extractor, exePath, params).run();
	}
    }

    public int getFlags() {
	return flags;
    }

    /**
     * Clears the locale fields, then takes the first source that yields a language id or locale:
     * the helper's -inputlocale output, the plugin JVM's InputContext, then system properties.
     * log() never sets locale. Result bits: 0x02 language id, else 0x01 locale, 0x04 IME, 0x10
     * layout; langid plus ime without layout gives 0x06.
     */
    public byte computeLocaleFlags() {
	byte result = 0x00;
	String[] params;

	langId = 0;
	locale = null;
	ime = null;
	layout = null;

	if(PlatformInfo.getOsFamilyId() == 2) {
	    params = new String[] { "-inputlocale" };

	    if(load())
		new ExecRunner(this, extractor, exePath, params).run();
	}

	if(langId == 0 && locale == null) {
	    if(PlatformInfo.isPluginJvm()) {
		try {
		    Object context = null;
		    // Any reflection failure leaves locale null, so the system-property fallback below
		    // runs.
		    Class ic = Class.forName("java.awt.im.InputContext");
		    Method instance = ic.getMethod("getInstance", null);
		    Method getLocale = ic.getMethod("getLocale", null);
		    Method dispose = ic.getMethod("dispose", null);
		    Locale loc;
		    
		    context = instance.invoke(null, null);
		    loc = (Locale)getLocale.invoke(context, null);
		    dispose.invoke(context, null);

		    locale = loc.toString();
		}
		catch(Exception e) {
		}
	    }
	}

	if(langId == 0 && locale == null) {
	    try {
		String a, b;

		a = System.getProperty("user.language");
		b = System.getProperty("user.region");

		if(b == null)
		    b = System.getProperty("user.country");

		if(b != null)
		    locale = a + "-" + b;
		else
		    locale = a;
	    }
	    catch(Exception e) {
	    }
	}

	if(langId != 0)
	    result |= 0x02;
	else if(locale != null)
	    result |= 0x01;

	if(ime != null)
	    result |= 0x04;

	if(layout != null)
	    result |= 0x10;

	return result;
    }

    public String getIme() {
	return ime;
    }

    public int getLangId() {
	return langId;
    }

    public String getLocale() {
	return locale;
    }

    public String getLayout() {
	return layout;
    }
    
    public boolean hasUniqueId() {
	boolean b = false;

	if(getUniqueId() != null)
	    b = true;

	return b;
    }
}
