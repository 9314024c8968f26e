/*
 * Shows Java, operating system, browser and miscellaneous details from PlatformInfo as text in a
 * read-only area. init() builds four sections in that order and replaces the placeholder text with
 * them. The class runs either in a browser or standalone through main(). In the standalone case it
 * sits in a 500 by 500 Frame and listens to that window, so closing the window calls stop() and
 * then destroy().
 */
package com.lorranix.tta.client.applet;

import com.lorranix.tta.client.platform.PlatformInfo;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class VersionDiagnosticApplet extends Applet implements WindowListener {
	
	private TextArea outputArea;
	/**
	 * This is set only on the standalone path. destroy() uses it to tell that path from a
	 * browser-hosted one.
	 */
	private Frame frame;
	
	/**
	 * setFrame must run for a window close to dispose the frame and exit the JVM; without it,
	 * destroy() does nothing.
	 */
	public static void main(String[] args) {
		VersionDiagnosticApplet versionDiagnostics = new VersionDiagnosticApplet();
		Frame mainFrame = new Frame("Version Diagnostic");
		mainFrame.setSize(500, 500);
		mainFrame.add("Center", versionDiagnostics);
		versionDiagnostics.init();
		mainFrame.setVisible(true);
		mainFrame.addWindowListener(versionDiagnostics);
		versionDiagnostics.setFrame(mainFrame);
		versionDiagnostics.start();
	}

	/**
	 * The placeholder text is replaced by setText at the end of this method, after all four
	 * sections have been built synchronously.
	 */
	public void init(){
		setLayout(new BorderLayout(5,5));
		setVisible(true);
		outputArea = new TextArea("Reading in version information....",60,80,TextArea.SCROLLBARS_VERTICAL_ONLY);
		outputArea.setEditable(false);
		add(outputArea,BorderLayout.CENTER);
		
		StringBuffer javaInfo = buildJavaInfo();
		StringBuffer osInfo = buildOsInfo();
		StringBuffer browserInfo = buildBrowserInfo();
		StringBuffer miscInfo = buildMiscInfo();
		
		StringBuffer allInfo = new StringBuffer();
		allInfo.append(javaInfo.toString());
		allInfo.append(osInfo.toString());
		allInfo.append(browserInfo.toString());
		allInfo.append(miscInfo.toString());
		
		outputArea.setText(allInfo.toString());
		
		show();
	}

	public void start() {}

	public void stop() {
	}

	/**
	 * Only when a frame was set, that is when started from main(), does this dispose the window
	 * and end the JVM. In a browser the frame stays null and nothing happens.
	 */
	public void destroy() {
		if (frame != null) {
			frame.dispose();
			System.exit(0);
		}
	}
	
	public final void setFrame(Frame f) {
		this.frame = f;
	}
	
	/**
	 * Boolean checks print as true or false, and strings are appended as returned, so a null value
	 * prints as null. Each section ends with a blank line, a row of asterisks and two newlines,
	 * which keeps the concatenated sections apart.
	 */
	private StringBuffer buildJavaInfo() {
		StringBuffer sb = new StringBuffer();
		
		boolean legacyJava = PlatformInfo.isLegacyJava();
		boolean keyListenerAvailable = PlatformInfo.isKeyListenerAvailable();
		String javaVendor = PlatformInfo.getJavaVendor();
		String javaVersion = PlatformInfo.getJavaVersion();
		String javaOsName = PlatformInfo.getOsName();
		
		sb.append("********* Java information *************");
		sb.append("\n\n");
		
		sb.append("JDK1:  ");
		if (legacyJava == true) {
			sb.append("true" + "\n");
		}
		else {
			sb.append("false" + "\n");
		}
		sb.append("JDK11 event model:  ");
		if (keyListenerAvailable == true) {
			sb.append("true" + "\n");
		}
		else {
			sb.append("false" + "\n");
		}
		sb.append("Vendor:  ");
		sb.append(javaVendor);
		sb.append("\n");
		sb.append("Version:  ");
		sb.append(javaVersion);
		sb.append("\n");
		sb.append("Platform:  ");
		sb.append(javaOsName);
		sb.append("\n");
		
		sb.append("\n");
		sb.append("****************************************");
		sb.append("\n\n");
		
		return sb;
	}
	
	/**
	 * Numeric family and OS identifiers are printed next to their display strings, so each number
	 * can be matched to its name in one report.
	 */
	private StringBuffer buildOsInfo() {
		StringBuffer sb = new StringBuffer();
		
		int osFamilyId = PlatformInfo.getOsFamilyId();
		int osId = PlatformInfo.getOsId();
		String osName = PlatformInfo.getOsFamily();
		String osSubName = PlatformInfo.getOsDisplayName();
		String osArch = PlatformInfo.getOsArch();
		String osVersion = PlatformInfo.getOsVersion();
			
		sb.append("************** OS information **********");
		sb.append("\n\n");
		
		sb.append("OS number:  ");
		sb.append(osFamilyId);
		sb.append("\n");
		sb.append("OS string:  ");
		sb.append(osName);
		sb.append("\n");
		sb.append("Sub OS number:  ");
		sb.append(osId);
		sb.append("\n");
		sb.append("Sub OS string:  ");
		sb.append(osSubName);
		sb.append("\n");
		sb.append("OS architecture:  ");
		sb.append(osArch);
		sb.append("\n");
		sb.append("OS version:  ");
		sb.append(osVersion);
		sb.append("\n");
		
		sb.append("\n");
		sb.append("****************************************");
		sb.append("\n\n");
		return sb;
		
	}
	
	/**
	 * Prints PlatformInfo's numeric browser identifier unchanged, next to the browser version
	 * string.
	 */
	private StringBuffer buildBrowserInfo() {
		StringBuffer sb = new StringBuffer();
		
		int browserId = PlatformInfo.getBrowserId();
		String browserVersion = PlatformInfo.getBrowserVersion();
			
		sb.append("*********** Browser information ********");
		sb.append("\n\n");
		
		sb.append("Browser number:  ");
		sb.append(browserId);
		sb.append("\n");
		sb.append("Browser version:  ");
		sb.append(browserVersion);
		sb.append("\n");
		
		sb.append("\n");
		sb.append("****************************************");
		sb.append("\n\n");
		
		return sb;
		
	}
	
	/**
	 * The single line keeps its label as written and reports the value of
	 * PlatformInfo.isNt4Browser3.
	 */
	private StringBuffer buildMiscInfo() {
		StringBuffer sb = new StringBuffer();
		
		boolean nt4Browser3 = PlatformInfo.isNt4Browser3();
			
		sb.append("*********** Misc information ***********");
		sb.append("\n\n");
		
		sb.append("NN3 on Unixware:  ");
		if (nt4Browser3 == true) {
			sb.append("true" + "\n");
		}
		else {
			sb.append("false" + "\n");
		}
		
		sb.append("\n");
		sb.append("****************************************");
		sb.append("\n\n");
		
		return sb;
		
	}

	public void windowActivated(WindowEvent e) {
		
	}

	public void windowClosed(WindowEvent e) {
		
	}

	/**
	 * stop() runs before destroy(), following the usual applet teardown order.
	 */
	public void windowClosing(WindowEvent e) {
		stop();
		destroy();
	}

	public void windowDeactivated(WindowEvent e) {
		
	}

	public void windowDeiconified(WindowEvent e) {
		
	}

	public void windowIconified(WindowEvent e) {
		
	}

	public void windowOpened(WindowEvent e) {
		
	}

}
