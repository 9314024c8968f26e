package com.lorranix.tta.client.applet3;

import com.lorranix.tta.client.dialogs.SessionApplet;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.ScreenBounds2;
import com.lorranix.tta.client.platform.TimerCallback;
import com.lorranix.tta.client.platform.TimerThread;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;

/**
 * The AppletRunner object hosts an applet inside a window, with scrollbars
 * for when the window is smaller than the applet. It responds to resizing
 * events by resizing its window and laying out the scrollbars again.
 * <p>
 * This is only used internally within this package, so it has package-level
 * scope.
 * </p>
 */

class AppletRunner implements Runnable, AppletHost, WindowListener,
		ComponentListener, TimerCallback, AdjustmentListener, AppletLauncher {
	// ============================================================
	// Struct
	// ============================================================

	/**
	 * The modes in which the window can be resized.
	 */

	private static final int RESIZE_WINDOW = 0; // keep the current window size
	/**
	 * RESIZE_FIT is handled by the default branch of resizeWindow, which shrinks the current size
	 * with computeResizedSize.
	 */
	private static final int RESIZE_FIT = 1; // shrink the window to fit the applet
	private static final int RESIZE_APPLET = 2; // size the window for the applet

	/**
	 * Possible states for the scrollbar.
	 */

	private static final int SCROLLBAR_OFF = 1;
	/**
	 * AUTO marks a scrollbar that is needed only if the other scrollbar takes up space.
	 * layoutScrollbars always turns it into ON or OFF.
	 */
	private static final int SCROLLBAR_ON = 0;
	private static final int SCROLLBAR_AUTO = 2;

	/**
	 * The delay time to wait for the user to finish resizing. Paint calls ought
	 * to be delayed by this much time in the absence of additional resize
	 * events.
	 */

	private static final int PAINT_DELAY = 500;

	// ============================================================
	// State
	// ============================================================

	/**
	 * The number of runners created so far.
	 */
	private static int instanceCount = 0;

	private static Insets sharedInsets = null;

	/**
	 * Loaded at most once and then shared by all runners in this class loader.
	 */
	private static Image applicationIcon = null;

	// ============================================================
	// Non-widget components in this objects
	// ============================================================

	/**
	 * The applet being serviced.
	 */
	private Applet applet;

	/**
	 * Cleared only by terminate. The runner thread leaves its loop the next time it wakes.
	 */
	private boolean running = true;

	/**
	 * The thread maintained by this runner.
	 */
	private Thread thread;

	/** A unique identifier for this object */

	private int instanceNumber;

	/** The applet's Java class name */

	private String appletClassName;

	/**
	 * The applet's "natural size".
	 */

	private Dimension appletSize;

	/** Specifies whether the window is kept no larger than the applet needs */

	private boolean autoSize = true;

	// ============================================================
	// Widget components in this object
	// ============================================================

	/**
	 * The horizontal and vertical scrollbars to attach to this frame, along
	 * with the container panel for the applet.
	 */
	private java.awt.Scrollbar horizontalScrollbar;
	private java.awt.Scrollbar verticalScrollbar;
	private java.awt.Panel viewport;

	/**
	 * A timer thread used at various times to delay event.
	 */
	private TimerThread timer;

	// ============================================================
	// Event service state
	// ============================================================

	private Object runLock = new Object();

	/**
	 * Notified once, when run ends. awaitTermination waits on it.
	 */
	private Object doneLock = new Object();
	// Set by run when it ends, so awaitTermination also returns when run ended first.
	private boolean done = false;

	// ============================================================
	// Updating and sizing
	// ============================================================

	private Dimension lastWindowSize = new Dimension(0, 0);

	/**
	 * Reused by computeWindowSize on every call, so the Dimension it returns is overwritten by the
	 * next call.
	 */
	private Dimension computedSize = new Dimension(0, 0);

	private boolean startHidden = false;

	private boolean fillFrame = false;

	/**
	 * Starts equal to fillFrame and is then changed only by setFullSize.
	 */
	private boolean fullSize = false;

	// ============================================================
	// Other fields
	// ============================================================

	private Object[] messageArgs = new Object[3];

	private AppletEnvironment stub;

	private Window window;

	private Frame frame;

	private Insets insets;

	private boolean hasFrame;

	private boolean undecorated;

	private Object transportObject;

	/**
	 * These stay null or 0 when extended frame state cannot be looked up, and isMaximized then
	 * always returns false.
	 */
	private Method getExtendedStateMethod = null;

	private int maximizedHoriz = 0;

	private int maximizedVert = 0;

	private int maximizedBoth = 0;

	// ============================================================
	// APIs for objects within this package: constructor
	// ============================================================

	/**
	 * Construct an AppletRunner, attached to the specified window. The window
	 * must be non-null.
	 * 
	 * @param window
	 *            the window for this runner
	 * @param frame
	 *            the frame owning the window, or the window itself. The frame
	 *            must be a valid reference.
	 * @param insets
	 *            the insets to assume for this frame
	 * @param undecorated
	 *            <code>true</code> if the frame's window is undecorated.
	 */

	protected AppletRunner(Window window, Frame frame, Insets insets,
			boolean undecorated) {
		super();
		instanceNumber = ++instanceCount;

		this.window = window;
		this.frame = frame;
		this.insets = insets;
		this.undecorated = undecorated;

		// The check runs after the fields are assigned but before any listener or component is
		// attached.
		if (window == null || frame == null || insets == null) {
			throw new NullPointerException(
					"Null parameter supplied.  Not permissible.");
		}

		try {
			// Looked up through reflection so this class still loads where Frame lacks extended
			// state. getInt ignores its argument for static fields.
			Class<?> frameClass = Class.forName("java.awt.Frame");
			getExtendedStateMethod = frameClass.getMethod("getExtendedState", null);
			maximizedHoriz = frameClass.getField("MAXIMIZED_HORIZ").getInt(frameClass);
			maximizedVert = frameClass.getField("MAXIMIZED_VERT").getInt(frameClass);
			maximizedBoth = frameClass.getField("MAXIMIZED_BOTH").getInt(frameClass);
		}
		catch (Exception ex) {
			// extended frame state is unavailable
		}

		// False when the runner's window is the frame itself, as for AppletFrame.
		hasFrame = (frame != window);

		if (hasFrame) {
			// The frame itself is never resizable, although its window is.
			frame.setResizable(false);
			frame.addWindowListener(this);
			frame.addComponentListener(this);
		}
		else {
			window.addComponentListener(this);
		}
		window.addWindowListener(this);
		window.setLayout(new BorderLayout());

		// Add a panel and the scrollbars as components
		viewport = new Panel();
		// A null layout means the applet moves only through setLocation, which is used for
		// centring and scrolling.
		viewport.setLayout(null);

		horizontalScrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
		horizontalScrollbar.addAdjustmentListener(this);
		// Both scrollbars stay hidden until layoutScrollbars decides they are needed.
		horizontalScrollbar.setVisible(false);
		verticalScrollbar = new Scrollbar(Scrollbar.VERTICAL);
		verticalScrollbar.addAdjustmentListener(this);
		verticalScrollbar.setVisible(false);
		window.add(BorderLayout.CENTER, viewport);
		window.add(BorderLayout.SOUTH, horizontalScrollbar);
		window.add(BorderLayout.EAST, verticalScrollbar);

		// Created here but started only by launch. Thread.start fails on a second call, so a
		// runner can launch only once.
		thread = new Thread(this, new String("AppLauncher_" + instanceNumber));
	}

	// ============================================================
	// APIs for objects within this package: methods
	// ============================================================

	/**
	 * Invoke an applet in this frame with the specified title. All of the
	 * specified dimensions must be non-negative.
	 * 
	 * @param applet
	 *            the host applet that provides the applet context
	 * @param appletClassName
	 *            the name of the applet's class
	 * @param windowTitle
	 *            the title to assign the window
	 * @param startHidden
	 *            <code>true</code> if the window should not yet be showing for
	 *            the applet; otherwise, <code>false</code>.
	 */
	public void launch(Applet applet, String appletClassName,
			String windowTitle, Hashtable virtualParameters, int width,
			int height, boolean startHidden) {
		launch(applet, appletClassName, windowTitle, virtualParameters, width,
				height, startHidden, null);
	}

	/**
	 * Invoke an applet in this frame with the specified title. All of the
	 * specified dimensions must be non-negative.
	 * 
	 * @param applet
	 *            the host applet that provides the applet context
	 * @param appletClassName
	 *            the name of the applet's class
	 * @param windowTitle
	 *            the title to assign the window
	 * @param startHidden
	 *            <code>true</code> if the window should not yet be showing for
	 *            the applet; otherwise, <code>false</code>.
	 */
	public void launch(Applet applet, String appletClassName,
			String windowTitle, Hashtable virtualParameters, int width,
			int height, boolean startHidden, URL codeBase) {
		launch(applet, appletClassName, windowTitle, virtualParameters, width,
				height, startHidden, codeBase, false);
	}

	/**
	 * Invoke an applet in this frame with the specified title. All of the
	 * specified dimensions must be non-negative.
	 * 
	 * @param applet
	 *            the host applet that provides the applet context
	 * @param appletClassName
	 *            the name of the applet's class
	 * @param windowTitle
	 *            the title to assign the window
	 * @param startHidden
	 *            <code>true</code> if the window should not yet be showing for
	 *            the applet; otherwise, <code>false</code>.
	 */
	public void launch(Applet applet, String appletClassName,
			String windowTitle, Hashtable virtualParameters, int width,
			int height, boolean startHidden, URL codeBase, boolean fillFrame) {
		// The stub must exist before the icon lookup below, which resolves against its code base.
		stub = new AppletEnvironment(applet, codeBase, virtualParameters);
		this.appletClassName = appletClassName;
		// This also wakes the runner thread, but the thread has not started yet, so the notify has
		// no effect.
		setAppletSize(width, height);
		this.startHidden = startHidden;
		this.fillFrame = fillFrame;
		this.fullSize = fillFrame;

		if (virtualParameters != null) {
			// Read straight from the table. getParameter lower-cases names, so it would not find
			// this mixed-case key.
			transportObject = virtualParameters.get(TRANSPORT_OBJECT_KEY);
		}

		// Request the UniversalTopLevelWindow privilege, if the privilege
		// method is available.
		Method privilegeMethod = AwtHelper.getEnablePrivilegeMethod();
		// If the privilege request fails, the launch continues without it.
		if (privilegeMethod != null) {
			try {
				privilegeMethod.invoke(null, new Object[] { "UniversalTopLevelWindow"});
			}
			catch (Exception ex) {
				// ignored
			}
		}

		try {
			// Only in direct mode, and only once. Otherwise the icon stays null and the frame gets
			// a null icon.
			if ((applicationIcon == null) && SessionApplet.isDirectMode()) {
				URL url = new URL(stub.getCodeBase(), "../resources/icons/sco/tta/locale=en-us/logo16_icon.gif");
				applicationIcon = stub.getImage(url);
			}
			frame.setIconImage(applicationIcon);
		}
		catch (Exception ex) {
			//do nothing even if exception occurs
		}
		frame.setTitle(windowTitle);

		// From here on the applet is created, initialised and started on the runner thread, not on
		// the caller's thread.
		thread.start();
	}

	/**
	 * Have the caller hang until the applet's thread has terminated. We always
	 * wait for the thread to be done.
	 */

	protected void awaitTermination() {
		// Blocks until run has ended, even if it ended before this call. An interrupt returns
		// early without further waiting.
		synchronized (doneLock) {
			try {
				while (!done) {
					doneLock.wait();
				}
			}
			catch (InterruptedException ex) {
				// Do nothing; it doesn't matter
			}
		}
	}

	// ============================================================
	// The body of the private service thread
	// ============================================================

	/**
	 * The body of the single thread serving the frame associated with this
	 * object. It starts the applet, then waits to be woken up; each time it
	 * wakes while still running, it stops the applet, updates the layout and
	 * starts the applet again.
	 * <p>
	 * Resize events are delayed through the <code>TimerThread</code> object
	 * described in the common package, which wakes this thread when it fires.
	 * </p>
	 * 
	 */

	public void run() {
		// If creation fails, terminate has already cleared running, so the loop below is never
		// entered while applet is null.
		startApplet();
		while (running) {
			synchronized (runLock) {
				try {
					runLock.wait();
				}
				catch (InterruptedException ex) {
					// Ignore this; the object wakes up and checks
					// the state
				}
			}
			// Checked again after waking, so a wake from terminate ends the loop without
			// restarting the applet.
			if (running) {
				// Each wake from the timer, setAppletSize or disableAutoSize stops the applet,
				// re-lays out the window and restarts the applet.
				applet.stop();
				updateLayout();
				applet.start();
			}
		}
		// Notify anyone who's waiting that it's time to die
		synchronized (doneLock) {
			done = true;
			doneLock.notifyAll();
		}
	}

	/**
	 * Stop and destroy the applet, cancel any pending timer and hide the
	 * window and scrollbars.
	 */

	protected void shutdown() {

		// The frame is hidden first, then the applet is handed a null host, stopped and destroyed.
		if (hasFrame) {
			frame.setVisible(false);
		}

		if (applet != null) {
			if (applet instanceof AppletInitializer) {
				((AppletInitializer) applet).initialize( null, appletSize.width, appletSize.height );
			}
			
			window.setVisible(false);
			applet.setVisible(false);
			applet.stop();
			applet.destroy();
		}

		// Cancel any pending timer
		cancelTask();

		// Hide the scrollbars
		if (horizontalScrollbar != null) {
			horizontalScrollbar.setVisible(false);
		}
		if (verticalScrollbar != null) {
			verticalScrollbar.setVisible(false);
		}
	}

	protected void setAppletLocation(int x, int y) {
		applet.setLocation(x, y);
	}

	protected void positionApplet() {
		// An undecorated window centres the applet, except when it fills the frame in full size
		// mode.
		if (undecorated) {
			if (fillFrame && fullSize) {
				// If we're filling the frame, then don't bother centering the
				// applet.
				centerApplet(false);
			}
			else {
				centerApplet(true);
			}
		}
		else {
			// A decorated window keeps the applet at the origin.
			setAppletLocation(0, 0);
		}
	}

	// ============================================================
	// WindowListener
	// ============================================================

	public void windowActivated(WindowEvent e) {
		// Do nothing.
	}

	public void windowClosed(WindowEvent e) {
		// Do nothing.
	}

	/**
	 * Terminates the runner when the window or frame is being closed.
	 */

	public void windowClosing(WindowEvent e) {
		terminate();
	}

	public void windowDeactivated(WindowEvent e) {
		// Do nothing.
	}

	public void windowDeiconified(WindowEvent e) {
		// Do nothing.
	}

	public void windowIconified(WindowEvent e) {
		// Do nothing.
	}

	public void windowOpened(WindowEvent e) {
		// Do nothing for now
	}

	// ============================================================
	// ComponentListener
	// ============================================================

	public void componentHidden(ComponentEvent e) {
		// Do nothing.
	}

	public void componentMoved(ComponentEvent e) {
		// Ignore moves for any cause
	}

	/**
	 * Notify the object when the underlying component has been resized. The
	 * layout is updated once no further resize has occurred for a while.
	 * 
	 */

	public void componentResized(ComponentEvent e) {
		// Each resize restarts the 500 ms timer, so the layout is updated only once resizing has
		// paused for that long.
		scheduleTask(PAINT_DELAY, "Paint Timer");
	}

	public void componentShown(ComponentEvent e) {
		// Do nothing - it gets shown in response to the runner calling
		// setVisible()
	}

	/**
	 * Compute the window size needed to show the whole applet, including the
	 * window's insets, limited to the primary screen. An undecorated window
	 * always takes the full screen size.
	 * 
	 */

	private Dimension computeWindowSize() {
		// Worked example: an 800x600 applet with insets left 4, right 4, top 30, bottom 4 needs
		// 808x634, capped at the screen size. An undecorated window always takes the full screen
		// size.
		computedSize.width = appletSize.width;
		computedSize.height = appletSize.height;
		Insets insets = window.getInsets();
		computedSize.width += insets.left + insets.right;
		computedSize.height += insets.top + insets.bottom;
		Dimension screenDimension;
		if (undecorated) {
			screenDimension = ScreenBounds2.getPrimaryScreens().getBounds().getSize();
		}
		else {
			screenDimension = ScreenBounds2.getPrimaryScreens().getWorkingArea().getSize();
		}
		if (undecorated || (computedSize.width > screenDimension.width)) {
			computedSize.width = screenDimension.width;
		}
		if (undecorated || (computedSize.height > screenDimension.height)) {
			computedSize.height = screenDimension.height;
		}
		return computedSize;
	}

	/*
	 * Determine whether or not our window is currently maximized.
	 */
	protected boolean isMaximized() {
		// This is an exact match, so a state that combines a maximized value with other bits
		// counts as not maximized.
		boolean returnValue = false;
		if (getExtendedStateMethod != null) {
			try {
				Integer result = (Integer)getExtendedStateMethod.invoke(window, null);
				if ((result.intValue() == maximizedHoriz) 
					|| (result.intValue() == maximizedVert)
					|| (result.intValue() == maximizedBoth)) {
					returnValue = true;
				}
			}
			catch (Exception ex) {
				// do nothing
			}
		}

		return returnValue;
	}

	/**
	 * Update the window after its size may have changed: shrink it to fit the
	 * applet if needed, lay it out again if its size changed, and in full size
	 * mode make the applet fill the viewport.
	 */
	private void updateLayout() {
		// windowSize is the size before any fit resize, and both comparisons below use it.
		Dimension windowSize = window.getSize();
		Dimension newSize;

		if (!fullSize && autoSize) {
			// If the window is currently too large for the applet, we need to resize it.
			newSize = computeWindowSize();
			// Only shrinking is done here. A window smaller than the applet keeps its size and
			// gets scrollbars.
			if ((windowSize.width > newSize.width) || (windowSize.height > newSize.height)) {
				resizeWindow(RESIZE_FIT);
			}
		}

		// If the window size changed, we resize the window to account for
		// it, which updates the scrollbar state appropriately.
		if (windowSize.width != lastWindowSize.width || windowSize.height != lastWindowSize.height) {
			resizeWindow(RESIZE_WINDOW);
		}

		if (fullSize) {
			// If we're in full size mode, then update the applet to fill the
			// viewable panel area.
			Dimension viewableRegionSize = viewport.getSize();
			// The viewport size read here is the one from the layout passes above.
			applet.setSize(viewableRegionSize);
		}
	}

	/**
	 * Handle the details of creating the applet itself at startup. We create an
	 * instance of the Java object that corresponds to the applet class,
	 * initialize it properly, and add it to our applet panel.
	 * <p>
	 * If the applet could not be created for any reason, we log an appropriate
	 * message, terminate the runner and rethrow the exception
	 * </p>
	 */

	private void createApplet() throws Exception {
		try {
			// Needs a public no-argument constructor. The initializer runs before the stub is set
			// and before the applet is sized.
			applet = (Applet) Class.forName(appletClassName).newInstance();
			if (applet instanceof AppletInitializer) {
				((AppletInitializer) applet).initialize( this, appletSize.width, appletSize.height );
			}
			applet.setStub(stub);
			applet.setSize(appletSize);
			viewport.setSize(appletSize);
			viewport.add(applet);
		}
		catch (Exception ex) {
			messageArgs[0] = appletClassName;
			Messages.logMessage("E1_BadClass", messageArgs);
			// The exception is rethrown after terminate, so startApplet also logs it as E1_Excp.
			terminate();
			throw ex;
		}
	}

	/**
	 * Handle the startup process for the application.
	 */

	private void startApplet() {
		try {
			// Create the applet and show the window before initializing the
			// applet

			createApplet();
			if (startHidden) {
				window.setVisible(false);
			}
			else {
				window.setVisible(true);
			}

			if (hasFrame) {
				// The owning frame is shown even when startHidden is true.
				frame.setVisible(true);
			}

			// Initialize the applet, then create the first window layout.

			applet.init();
			// First sizing uses the applet's natural size. An undecorated fill-frame window then
			// gets a second pass at whatever size resulted.
			resizeWindow(RESIZE_APPLET);
			if (undecorated && fillFrame && fullSize) {
				resizeWindow(RESIZE_WINDOW);
			}
			applet.start();
		}
		catch (Exception ex) {
			messageArgs[0] = ex.toString();
			Messages.logMessage("E1_Excp", messageArgs);
		}
	}

	/**
	 * Resize the window in the given mode and lay out the scrollbars again.
	 * The desired size is the current window size, the size needed by the
	 * applet, or the current size shrunk to fit the applet. Unless the window
	 * is maximized, it is set to that size limited to the primary screen.
	 */

	private void resizeWindow(int mode) {
		// RESIZE_APPLET leaves the viewport contents alone. The other modes re-add the applet
		// after removing everything.
		if (mode != RESIZE_APPLET) {
			// Put the applet back into the viewport panel.
			viewport.removeAll();
			viewport.add(applet);
		}

		Dimension desiredSize;

		// Recompute the desired size of the window
		switch (mode) {
		case RESIZE_WINDOW:
			desiredSize = window.getSize();
			break;
		case RESIZE_APPLET:
			desiredSize = computeWindowSize();
			break;
		default:
			desiredSize = computeResizedSize();
			break;
		}

		// Update the window's size within the screen bounds
		if (!isMaximized()) {
			if (hasFrame) {
				frame.setSize(clampSize(desiredSize));
			}
			window.setSize(clampSize(desiredSize));
		}

		// An undecorated window without its own frame is moved to the origin
		// of the primary screen, except on platforms 2 and 4.
		if (undecorated && !hasFrame) {
			switch (PlatformInfo.getOsFamilyId()) {
			case PlatformInfo.OS_WINDOWS:
			case PlatformInfo.OS_MACINTOSH:
				break;
			default:
				// Relocate the window relative to the primary screen.
				window.setLocation(ScreenBounds2.getPrimaryScreens().getBounds().x, ScreenBounds2.getPrimaryScreens().getBounds().y);
			}
		}

		// Resize the scrollbars and enable or disable them as needed.
		layoutScrollbars(desiredSize);

		// lastWindowSize is recorded after validation, and updateLayout compares against it to
		// detect user resizes.
		window.validate();

		// Update the last known size
		lastWindowSize = window.getSize();
	}

	/*
	 * Compute the desired space required by the horizontal scrollbar. 
	 */
	private int horizontalScrollbarHeight() {
		// A hidden scrollbar takes no space.
		int height = 0;
		if (horizontalScrollbar.isVisible()) {
			height = horizontalScrollbar.getPreferredSize().height;
		}

		return height;
	}

	/*
	 * Compute the desired space required by the vertical scrollbar. 
	 */
	private int verticalScrollbarWidth() {
		int width = 0;
		if (verticalScrollbar.isVisible()) {
			width = verticalScrollbar.getPreferredSize().width;
		}

		return width;
	}

	/**
	 * Compute the current window size, shrunk so that it is no larger than
	 * the applet plus insets and visible scrollbars need.
	 */
	private Dimension computeResizedSize() {
		// Worked example: a 900x700 window, with 808x634 needed plus a 16-pixel vertical
		// scrollbar, shrinks to 824x634. The scrollbar sizes are added straight into
		// computeWindowSize's shared Dimension.
		Dimension actualSize = window.getSize();

		if (!fullSize && autoSize) {
			Dimension result = computeWindowSize();
			result.width += verticalScrollbarWidth();
			result.height += horizontalScrollbarHeight();

			// Do not permit the window to expand beyond the size needed by the applet
			if (actualSize.width > result.width) {
				actualSize.width = result.width;
			}
			if (actualSize.height > result.height) {
				actualSize.height = result.height;
			}
		}

		return actualSize;
	}

	/*
	 * Clamp the size request to the primary screen: its full bounds for an
	 * undecorated window, otherwise its available bounds.
	 */
	private Dimension clampSize(Dimension size) {
		// Worked example: a 2000x600 request on a 1920x1040 available area gives 1920x600. The
		// result is a new Dimension, and the argument is not modified.
		Dimension maxSize;

		if (undecorated) {
			maxSize = ScreenBounds2.getPrimaryScreens().getBounds().getSize();
		}
		else {
			maxSize = ScreenBounds2.getPrimaryScreens().getWorkingArea().getSize();
		}
		if (size.width < maxSize.width) {
			maxSize.width = size.width;
		}
		if (size.height < maxSize.height) {
			maxSize.height = size.height;
		}
		return maxSize;
	}

	/**
	 * Schedule a timer event for the delayed timer thread associated with this
	 * runner, cancelling any previous one.
	 */
	private void scheduleTask(int delay, String info) {
		// Only the latest timer counts. onTimerFired ignores any timer that is not the current
		// one.
		cancelTask();
		timer = new TimerThread(this, delay, false, info);
	}

	/**
	 * Cancel any pending timer request on this runner object.
	 */
	private void cancelTask() {
		if (timer != null) {
			timer = timer.cancel();
		}
	}

	/**
	 * Wake up the runner thread.
	 */

	private void wakeRunner() {
		synchronized (runLock) {
			runLock.notifyAll();
		}
	}

	/**
	 * Show or hide the scrollbars to account for the given window size and the
	 * applet size. A scrollbar is shown when the applet does not fit in that
	 * direction; it is hidden when the applet fits or in full size mode.
	 */
	private final void layoutScrollbars(Dimension windowSize) {
		// The preferred sizes are used even for hidden scrollbars, so each test reserves room for
		// the other scrollbar.
		int sbHeight = horizontalScrollbar.getPreferredSize().height;
		int sbWidth = verticalScrollbar.getPreferredSize().width;

		boolean layoutChange = false;

		// Size and lay out the window first so that its insets are current
		window.setSize(windowSize.width, windowSize.height);
		window.validate();

		Insets insets = window.getInsets();

		// Determine the appropriate state for the horizontal scrollbar
		int min = windowSize.width - sbWidth - appletSize.width - (insets.left + insets.right);
		int horizontalState = ((fullSize || (min >= 0)) ? SCROLLBAR_OFF : ((min + sbWidth) >= 0) ? SCROLLBAR_AUTO
						: SCROLLBAR_ON);

		min = windowSize.height - sbHeight - appletSize.height - (insets.top + insets.bottom);
		int verticalState = ((fullSize || (min >= 0)) ? SCROLLBAR_OFF : ((min + sbHeight) >= 0) ? SCROLLBAR_AUTO
						: SCROLLBAR_ON);

		// A scrollbar that is only needed when the other one is shown follows
		// the other one's state.
		if (horizontalState == SCROLLBAR_AUTO)
			horizontalState = (verticalState == SCROLLBAR_ON ? SCROLLBAR_ON
					: SCROLLBAR_OFF);
		if (verticalState == SCROLLBAR_AUTO)
			verticalState = (horizontalState == SCROLLBAR_ON ? SCROLLBAR_ON
					: SCROLLBAR_OFF);

		// Update the state of the horizontal scrollbar if needed
		if ((horizontalState == SCROLLBAR_OFF && horizontalScrollbar.isVisible())
			|| (horizontalState == SCROLLBAR_ON && !horizontalScrollbar.isVisible())) {
			// Visibility is toggled only when it differs from the decided state, so an unchanged
			// layout is not invalidated.
			horizontalScrollbar.setVisible(!horizontalScrollbar.isVisible());
			layoutChange = true;
		}

		// Update the state of the vertical scrollbar if needed
		if ((verticalState == SCROLLBAR_OFF && verticalScrollbar.isVisible())
			|| (verticalState == SCROLLBAR_ON && !verticalScrollbar.isVisible())) {
			verticalScrollbar.setVisible(!verticalScrollbar.isVisible());
			layoutChange = true;
		}

		// If anything needs to get laid out, then force a layout computation
		if (layoutChange) {
			// This only marks the window invalid. The window.validate in resizeWindow performs the
			// layout.
			window.invalidate();
		}
	}
	
	/**
	 * Reset each visible scrollbar to the start and set its range from the
	 * viewport and applet sizes.
	 *
	 */

	protected void updateScrollbars() {
		// Every call resets visible scrollbars to position 0, with the thumb equal to the viewport
		// extent and a block increment of one thumb.
		if (horizontalScrollbar.isVisible() || verticalScrollbar.isVisible()) {
			if (horizontalScrollbar.isVisible()) {
				horizontalScrollbar.setValues(0, viewport.getSize().width, 0, appletSize.width - 1);
				horizontalScrollbar.setUnitIncrement(1);
				horizontalScrollbar.setBlockIncrement(horizontalScrollbar.getVisible());
			}

			if (verticalScrollbar.isVisible()) {
				verticalScrollbar.setValues(0, viewport.getSize().height, 0, appletSize.height - 1);
				verticalScrollbar.setUnitIncrement(1);
				verticalScrollbar.setBlockIncrement(verticalScrollbar.getVisible());
			}
		}
	}

	/**
	 * Clear the running flag, wake up the runner thread so it can finish, and
	 * shut down the applet and window.
	 */

	public void terminate() {
		// running is cleared before the wake so the runner thread exits instead of restarting the
		// applet. shutdown then runs on the caller's thread.
		running = false;
		wakeRunner();
		shutdown();
	}

	/** Globally disable the adjustment of the window size to the applet */

	public void disableAutoSize() {
		autoSize = false;
		// The wake lets updateLayout run once more with automatic shrinking now off.
		wakeRunner();
	}

	/**
	 * Set the applet's natural size, re-enable automatic sizing and wake up
	 * the runner thread.
	 */

	public void setAppletSize(int width, int height) {
		// This re-enables auto-sizing and defers the layout to the runner thread. updateAppletSize
		// instead resizes at once on the caller's thread and leaves autoSize alone.
		autoSize = true;
		appletSize = new Dimension(width, height);
		wakeRunner();
	}

	/** Update the value of the applet size */

	public void updateAppletSize(int width, int height) {
		appletSize = new Dimension(width, height);
		resizeWindow(RESIZE_APPLET);
	}

	/** Get a reference to the applet being hosted by this object */

	public Applet getApplet() {
		// Returns the host applet from the stub, not the hosted applet. Valid only after launch
		// has created the stub.
		return stub.getHostApplet();
	}

	/** Return an indicator of whether the runner is designed for fill_frame */

	public boolean isFillFrame() {
		return fillFrame;
	}

	/** Return an indicator of whether the applet is max sized */

	public boolean isFullSize() {
		return fullSize;
	}

	/** Returns <code>true</code> if the frame is undecorated */

	public boolean isUndecorated() {
		return undecorated;
	}

	/**
	 * Position the applet in the container so that it sits roughly in the
	 * center of the display.
	 * 
	 * @param centered
	 *            <code>true</code> if we're supposed to affect the position of
	 *            the applet within the window.
	 */

	protected void centerApplet(boolean centered) {
		int x = 0;
		int y = 0;

		// Worked example: an 800x600 applet on a 1920x1080 screen goes to (560, 240). An applet
		// larger than the screen in a direction stays at 0 in that direction.
		if (centered) {
			Dimension screenDimension = ScreenBounds2.getPrimaryScreens().getBounds().getSize();
			Dimension appletDimension = applet.getSize();
			if (screenDimension.width > appletDimension.width) {
				x = (screenDimension.width - appletDimension.width) / 2;
			}
			if (screenDimension.height > appletDimension.height) {
				y = (screenDimension.height - appletDimension.height) / 2;
			}
			// The area around a centred applet is black. A frame-filling applet sits on white.
			window.setBackground(Color.black);
		}
		else {
			window.setBackground(Color.white);
		}

		setAppletLocation(x, y);
	}

	/**
	 * Switch between full size mode, where the applet fills the viewport, and
	 * the applet's natural size.
	 * 
	 * @param fullSize
	 *            <code>true</code> to make the applet fill the viewport;
	 *            <code>false</code> to return it to its natural size.
	 */

	public void setFullSize(boolean fullSize) {
		// Only act when the mode actually changes
		if (fullSize) {
			if (!this.fullSize) {
				this.fullSize = true;

				// Lay out the window again, then make the applet fill the
				// viewport.
				resizeWindow(RESIZE_WINDOW);

				Dimension viewportDimension = viewport.getSize();
				applet.setSize(viewportDimension);

				if (undecorated) {
					centerApplet(false);
				}
			}
		}
		else {
			if (this.fullSize) {
				this.fullSize = false;

				// Reset the applet to its natural size and resize the window
				// for it.
				applet.setSize(appletSize);
				resizeWindow(RESIZE_APPLET);
				if (undecorated) {
					centerApplet(true);
				}
			}
		}
	}

	/**
	 * Set the window associated with this runner to be visible or not visible
	 * 
	 * @param visible
	 *            <code>true</code> to set the window visible; otherwise,
	 *            <code>false</code> to hide it from the user.
	 */

	public void setWindowVisible(boolean visible) {
		window.setVisible(visible);
	}

	/**
	 * Get the transport object, if any, specified in the launch parameters
	 * 
	 * @return the transport object, or <code>null</code> if none available
	 */

	public Object getTransportObject() {
		return transportObject;
	}

	// ============================================================
	// Implementation of the timer thread callback interface
	// ============================================================

	/**
	 * Inform the callback of elapsed time
	 * 
	 */

	public void onTimerFired(TimerThread thread) {
		// A timer that was replaced by a newer one does nothing when it fires.
		if (thread == timer) {
			cancelTask();
			// Unblock the runner so it can update the layout
			wakeRunner();
		}
	}

	// ============================================================
	// Implementation of the AdjustmentListener interface
	// ============================================================

	/**
	 * Move the applet to follow the scrollbar values.
	 * 
	 */

	public void adjustmentValueChanged(AdjustmentEvent e) {
		verticalScrollbar.setValue(verticalScrollbar.getValue());
		horizontalScrollbar.setValue(horizontalScrollbar.getValue());
		// The applet moves opposite to the scroll position. A horizontal value of 120 puts its
		// left edge at -120 in the viewport.
		applet.setLocation(-horizontalScrollbar.getValue(), -verticalScrollbar.getValue());
	}
}
