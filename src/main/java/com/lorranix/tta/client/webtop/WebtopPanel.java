/*
 * Draws the webtop as an applet panel holding one IconButton per object in the current group, laid
 * out in a single row or column. readParameters overrides the look and layout defaults from applet
 * parameters. sendMessage builds and registers the buttons for a path. onRunComplete loads their
 * icons, fills in the status line with the user and connection mode, and re-validates the layout.
 * Icon names are turned into URLs against the code base or the configured icon theme, and mouse
 * enter and exit events restore the saved status text.
 */
package com.lorranix.tta.client.webtop;

import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.bootstrap.UrlBuilder;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.SettingsStore;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

public class WebtopPanel extends WebtopScriptApplet implements MouseListener {

  // Read from the PreviousCount parameter.
    //
  static int previousCount = -1;


  // This field specifies the number of the first object displayed in the
    // webtop. 
    //
  static int startObject = -1;


  // Read from the EnableHierarchy parameter.
    //
  private boolean enableHierarchy = true;


  // The mediaTracker is used to load the images for the webtop.
    //
  private MediaTracker mediaTracker;

  /**
     * This is an object in which the text painted on he end of an icon is layed
     * out
     */
    private LabelPainter labelPainter;

  private int selectedObject = -1;


  // This field contains any previously used status text.
    //
  private String statusText =  "";
    
    public static final int ALIGN_TOP_VALUE = 0;
    public static final int ALIGN_BOTTOM_VALUE = 1;


  // This array of icons contains the images to be displayed for each object in 
    // the webtop.
    //
  private Image[] icons;
  private int iconWidth;
  private int iconHeight;

  private boolean iconsLoaded = false;

  // These fields are used to control the dimensions of the box for each
    // object, the gap between objects, and the webtop's overall layout.
    //
  private int iconSize = 32;
    private int objectWidth = 100;
  private int objectHeight = 34;
  private int layoutStyle = 0;
  private int objectGap = 10;
    
  // These fields are used to control the margins and borders of the webtop.
    //
  private int topMargin;
    private int bottomMargin;
  private int leftMargin;
    private int rightMargin;
    /**
     * Built from the margin fields while they are still zero; readParameters replaces it once the
     * margins have been read, and getInsets returns it.
     */
    private Insets margins = new Insets(topMargin, leftMargin, bottomMargin, rightMargin);
  private int borderWidth = 1;
    
    // These are the parameters controlling display of the icon label.
    //
  private String iconTheme;
  /**
   * Target frame name handed to each IconButton.
   */
  private String targetFrame2 = "DisplayFrame";
    private int iconToLabelGap = 8;
    private boolean showLabel = true;
    private boolean showIcon = true;
    /**
     * Where the label is drawn relative to the icon: 0 for iconbottom,
     * 1 for iconright, 2 for icontop, 3 for iconleft.
     */
    private int labelAttachment = 1;
    private Font labelFont = new Font(AwtHelper.resolveFontName("helvetica"), Font.PLAIN, 12);
    private Color labelColor;
    private Color objectTopShadow;
    private Color objectBottomShadow;
    private Color objectBackground;
    private Color hostBackground;
    private static String iconSizeKey = "IconSize";
    private static String startObjectKey = "StartObject";
    private static String previousCountKey = "PreviousCount";
    private static String enableHierarchyKey = "EnableHierarchy";
    private static String  objectWidthKey = "ObjectWidth";
    private static String objectHeightKey = "ObjectHeight";
    private static String layoutStyleKey = "LayoutStyle";
    private static String objectGapKey = "ObjectGap";
    private static String topMarginKey = "TopMargin";
    private static String bottomMarginKey = "BottomMargin";
    private static String leftMarginKey = "LeftMargin";
    private static String rightMarginKey = "RightMargin";
    private static String borderWidthKey = "BorderWidth";
    private static String iconToLabelGapKey = "IconToLabelGap";
    private static String showLabelKey = "ShowLabel";
    private static String showIconKey = "ShowIcon";
    private static String attachLabelToKey = "AttachLabelTo";
  private static String labelFontFamilyKey = "LabelFontFamily";
  private static String labelFontKey = "LabelFont";
    private static String labelColorKey = "LabelColor";
    private static String objectTopShadowKey = "ObjectTopShadow";
    private static String objectBottomShadowKey = "ObjectBottomShadow";
    private static String objectBackgroundColorKey = "ObjectBackgroundColor";
    private static String hostBackgroundColorKey = "HostBackgroundColor";
  private static String iconThemeKey = "IconTheme";
    private static String loggedInAsFormatKey = "LoggedInAsFormat";
    private static final String verticalValue = "vertical";
    private static final String horizontalValue = "horizontal";
    private static final String iconRightValue = "iconright";
    private static final String iconLeftValue = "iconleft";
    private static final String iconBottomValue = "iconbottom";
    private static final String iconTopValue = "icontop";
    private static final String boldValue = "bold";
    private static final String italicValue = "italic";
    private static final String plainValue = "plain";
    private int pendingCount;
    private String loggedInAsFormat = "";
  ////////////////////////////////////////////////////////////////////////////

    // Reads the applet parameters that configure the webtop's appearance.
    void readParameters()
    {
	// The superclass reads its parameters first. Each numeric setting passes the field's current
	// value to AwtHelper as the fallback.
	super.readParameters();
	String value = readParameter(iconSizeKey);
	iconSize = AwtHelper.parseIntParam(iconSizeKey, value, iconSize);
	value = readParameter(startObjectKey);
	startObject = AwtHelper.parseIntParam(startObjectKey, value, startObject);
	value = readParameter(previousCountKey);
	previousCount = AwtHelper.parseIntParam(previousCountKey, value, previousCount);
	value = readParameter(enableHierarchyKey);
	// Unlike the other settings, the fallback here is false rather than the field's initial true.
	enableHierarchy = AwtHelper.parseBooleanParam(enableHierarchyKey, value, false);
	value = readParameter(objectWidthKey);
	objectWidth = AwtHelper.parseIntParam(objectWidthKey, value, objectWidth);
	value = readParameter(objectHeightKey);
	objectHeight = AwtHelper.parseIntParam(objectHeightKey, value, objectHeight);
	value = readParameter(layoutStyleKey);
	// The layout style is compared after lower-casing and trimming, and an unrecognised value
	// leaves the previous style.
	if (value != null) {
	    String style = value.toLowerCase();
	    style = style.trim();
	    if (style.equals(verticalValue)) {
		layoutStyle = 0;
	    } else if (style.equals(horizontalValue)) {
		layoutStyle = 1;
	    }
	}
	value = readParameter(objectGapKey);
	objectGap = AwtHelper.parseIntParam(objectGapKey, value, objectGap);
	value = readParameter(topMarginKey);
	topMargin = AwtHelper.parseIntParam(topMarginKey, value, topMargin);
	value = readParameter(bottomMarginKey);
	bottomMargin = AwtHelper.parseIntParam(bottomMarginKey, value, bottomMargin);
	value = readParameter(leftMarginKey);
	leftMargin = AwtHelper.parseIntParam(leftMarginKey, value, leftMargin);
	value = readParameter(rightMarginKey);
	rightMargin = AwtHelper.parseIntParam(rightMarginKey, value, rightMargin);
	// Rebuilt here because the field initializer ran before the margins were read.
	margins = new Insets(topMargin, leftMargin, bottomMargin, rightMargin);
	value = readParameter(borderWidthKey);
	borderWidth = AwtHelper.parseIntParam(borderWidthKey, value, borderWidth);
	value = readParameter(iconToLabelGapKey);
	iconToLabelGap = AwtHelper.parseIntParam(iconToLabelGapKey, value, iconToLabelGap);
	value = readParameter(showLabelKey);
	showLabel = AwtHelper.parseBooleanParam(showLabelKey, value, showLabel);
	value = readParameter(showIconKey);
	showIcon = AwtHelper.parseBooleanParam(showIconKey, value, showIcon);
	value = readParameter(attachLabelToKey);
	// Attachment names are matched case-sensitively, and any other value falls back to 1, the
	// label to the right of the icon.
	if (value != null) {
	    if (value.equals(iconRightValue)) {
		labelAttachment = 1;
	    } else if (value.equals(iconBottomValue)) {
		labelAttachment = 0;
	    } else if (value.equals(iconLeftValue)) {
		labelAttachment = 3;
	    } else if (value.equals(iconTopValue)) {
		labelAttachment = 2;
	    } else {
		labelAttachment = 1;
	    }
	}
	// The label font is replaced only when a family parameter exists, passing the Label prefix and
	// the current font as fallback.
	if (readParameter(labelFontFamilyKey) != null) {
	    labelFont = AwtHelper.getAppletFont(this, "Label", labelFont);
	}
	value = readParameter(labelColorKey);
	labelColor = AwtHelper.getColorParam(labelColorKey, value, "000000");
	value = readParameter(objectTopShadowKey);
	objectTopShadow = AwtHelper.getColorParam(objectTopShadowKey, value, "FFFFFF");
	value = readParameter(objectBottomShadowKey);
	objectBottomShadow = AwtHelper.getColorParam(objectBottomShadowKey, value, "000000");
	value = readParameter(objectBackgroundColorKey);
	objectBackground = AwtHelper.getColorParam(objectBackgroundColorKey, value, "EEEEEE");
	value = readParameter(hostBackgroundColorKey);
	hostBackground = AwtHelper.getColorParam(hostBackgroundColorKey, value, "FFFFFF");
	// Read with getParameter directly rather than readParameter; a missing value keeps the empty
	// format.
	String format = getParameter(loggedInAsFormatKey);
	if (format != null) {
	    loggedInAsFormat = format;
	}
	iconTheme = readParameter(iconThemeKey);
    }

    /**
     * Creates the shared painter once, on first use, from the font and colour read by
     * readParameters, so it must run after those are set; the alignment changes only for labels
     * above or below the icon.
     */
    protected void ensureLabelPainter()
    {
	if (labelPainter == null) {
	    labelPainter = new LabelPainter();
	    labelPainter.setFont(labelFont);
	    labelPainter.setColor(labelColor);
	    if (labelAttachment==0 ||
		labelAttachment==2) {
		labelPainter.setAlignment(6);
	    }
	}
    }

    /**
     * The margins set by readParameters become the container insets, keeping buttons off the
     * edges.
     */
    public Insets getInsets() {
	return margins;
    }

    /**
     * Style 1 places all objects in one row; anything else, including the default 0, puts them in
     * one column, with objectGap between cells either way.
     */
    protected void applyLayout() {
        switch (layoutStyle) {
            case 1: 
                setLayout( new GridLayout(1, numberOfObjects, objectGap, objectGap) );
                break;
            default:
                setLayout( new GridLayout(numberOfObjects, 1, objectGap, objectGap) );
                break;
        }        
    }

  public void init() {
    super.init();
    setBackground(hostBackground);
  }

    public void update(Graphics g) {
	// Paint without clearing the background first.
	paint(g);
  }

  public void showStatusText() {
    showStatus(statusText);
  }

    public void mouseClicked(MouseEvent evt) {}
    /**
     * Entering or leaving the panel puts the saved status text back on the status line.
     */
    public void mouseEntered(MouseEvent evt) {
        showStatusText();
  }
    public void mouseExited(MouseEvent evt) {
    showStatusText();
  }
    public void mousePressed(MouseEvent evt) {}
    public void mouseReleased(MouseEvent evt) {}

  ///////////////////////////////////////////////////////////////////////////

  public WebtopPanel() {
    // The panel listens to its own mouse events to maintain the status line.
    addMouseListener(this);
  }

  /**
   * Creates one IconButton per object the model reports for the path and configures each with the
   * shared painter and display settings. Each button is registered under its object name and added
   * to the panel, then the array is stored on the model. The painter and layout are prepared first
   * because the buttons use the painter and are laid out as they are added. The enumeration must
   * yield at least count objects.
   */
  public void sendMessage(String path, String groupName) {
      ensureLabelPainter();
    applyLayout();
      int count = webtopModel.getConnection(path).getObjectCount();
      IconButton[] buttons = new IconButton[count];
      Enumeration objects = getObjectEnumeration(path, groupName);
      for (int i = 0; i < count; i++) {
	  IconButton h = new IconButton();
	  h.setDebugEnabled(debugEnabled);
	  h.configure(this,
		      labelPainter,
		      showLabel,
		      showIcon,
		      labelAttachment,
		      iconSize,
		      objectTopShadow,
		      objectBottomShadow,
		      objectBackground,
		      targetFrame2,
		      borderWidth,
		      iconToLabelGap,
		      this.connection,
		      (WebtopObject2)objects.nextElement());
      webtopModel.getConnection(path).putObject(h, h.getObjectName());
      buttons[i] = h;
      add(h);
    }
    webtopModel.setObjects(path, buttons);
  }

    
  /**
   * Makes the label painter available before the superclass poll runs.
   */
  protected void pollGroup() {
      ensureLabelPainter();
      super.pollGroup();
  }

  /**
   * Runs when a run finishes and loads icons if needed. It records the first icon's size, builds
   * the status text and shows any license warning URL, then re-validates the layout so new buttons
   * are placed.
   */
  protected void onRunComplete()
  {

      ensureLabelPainter();


      /* if the icons have not been loaded or cannot be loaded, load them now
       */
      if (iconsLoaded == false && 
	  webtopModel.getConnection(currentLocation()) != null &&
	  showIcon==true) {
	  // Icons load only while not yet loaded, when a connection exists for the current location
	  // and icons are shown. The connect privilege is requested through reflection when available,
	  // and failures are ignored.
	  Method meth = AwtHelper.getEnablePrivilegeMethod();
	  if(meth != null) {
	      try {
		  meth.invoke(null, "UniversalConnect");
	      } catch(Exception ignored) {
	      }
	  }
	  // One slot per object plus a final slot for the opened-group icon; with 4 objects, slots 0
	  // to 3 hold object icons and slot 4 the open icon.
	  icons = new Image[numberOfObjects+1]; // +1 for the "opened group" icon
	  boolean err1 = true, err2 = true;
	  mediaTracker = new MediaTracker(this);
	  Toolkit webtopLoadToolkit = Toolkit.getDefaultToolkit();
	  for(int f = 0; f < numberOfObjects; f++) {
	      icons[f] = null;
	      String s = ((IconButton)webtopModel
			  .getObjectAt(currentLocation(), f)).getIconName();
	      // Objects with no icon name keep a null slot and are not tracked; a malformed URL is
	      // reported on the status line and in the log and also leaves null.
	      if (s != null && s.length() > 0) {
		  try 
		      {
			  URL url = resolveUrl(s, ".gif");
			  icons[f] = webtopLoadToolkit.getImage(url);
			  mediaTracker.addImage(icons[f], 0);
		      }
		  catch(MalformedURLException ex)
		      {
			  showStatus(ex.getMessage());
			  Messages.logLine(ex.getMessage());
		      }
	      }
	  }
	  // load the "open" icon. This one comes from the icon theme.
	  try {
	      // The open icon is requested from the icon theme at the configured size.
	      icons[numberOfObjects] = webtopLoadToolkit.getImage(
		  UrlBuilder.iconUrl(iconTheme,
				  connection.getSessionInfo(),
				  getCodeBase(),
				  "_open.gif",
				  iconSize));
	      
	  } catch(MalformedURLException ex) {
	      showStatus(ex.getMessage());
	      Messages.logLine(ex.getMessage());
	  }
	  mediaTracker.addImage(icons[numberOfObjects], 0);

	  try 
	      {
		  // Blocks until each tracked image finishes or fails. iconsLoaded becomes true only with
		  // no errors, so a failed load is retried on a later completion. An interrupt leaves both
		  // error flags true.
		  mediaTracker.waitForAll();
		  err1 = mediaTracker.isErrorAny(); 
		  err2 = mediaTracker.isErrorID(1);
	      }
	  catch(InterruptedException ex)
	      {
	      }
	  
	  if (!err1 && !err2) 
	      iconsLoaded = true;
	  
	  // Each button receives its own icon, possibly null, and the shared open icon, then repaints.
	  for(int f = 0; f < numberOfObjects; f++)
	      {
		  ((IconButton)webtopModel
		   .getObjectAt(currentLocation(), f))
		      .setIcons(icons[f], icons[numberOfObjects]);
		  ((IconButton)webtopModel
		   .getObjectAt(currentLocation(), f)).repaint();
	      }
      }
            
      // The icon size is taken from the first object's image; AWT reports -1 while a dimension is
      // not yet known.
      if (icons != null && icons[0] != null) 
      {
	  iconWidth = icons[0].getWidth(this);
	  iconHeight = icons[0].getHeight(this);
      }

      // Keeps the text after the last cn=, so ou=staff,cn=demo gives demo; a name without cn= is
      // used whole.
      int nIndex = displayName.lastIndexOf("cn=");
      if(nIndex < 0)
	  extraData[0] = displayName;
      else
	  extraData[0] = displayName.substring(nIndex + 3);
      // The second status argument names the RoutedSocket mode, with a generic message for any
      // mode other than 1, 2 or 3.
      switch(RoutedSocket.getEffectiveMode())
	  {
	  case 1:
	      extraData[1] = Messages.getMessage("I0_WebtopConnStd"); 
	      break;
	  case 2:
	      extraData[1] = Messages.getMessage("I0_WebtopConnIntl"); 
	      break;
	  case 3:
	      extraData[1] = Messages.getMessage("I0_WebtopConnStrong");
	      break;
	  default:
	      extraData[1] = Messages.getMessage("I0_WebtopConnUndef");
	      break;
	  }
      statusText = Messages.formatMessage("I2_User", extraData);

      // A license warning URL, when set, opens in the DisplayFrame target.
      URL url = (URL)SettingsStore.getLicenseWarnUrl();
      if(url != null) {
	  getAppletContext().showDocument(url, "DisplayFrame");
      }
      // Invalidate then validate so the container lays out the buttons added since the last
      // layout.
      invalidate();
      validate();

  }

  /**
   * Returns null for a null or empty name. Names with a scheme, a leading slash or any slash are
   * resolved against the code base, where an absolute URL replaces the base. Bare names go through
   * the icon theme and gain the suffix when they contain no dot, so printer becomes printer.gif
   * while printer.png is kept.
   */
  private final URL resolveUrl(String iconName, String suffix)
      throws MalformedURLException
  {
      if(iconName == null || iconName.length() < 1)
	  return null;
      URL url = null;
      if(iconName.startsWith("http://") ||
	 iconName.startsWith("https://") ||
	 iconName.startsWith("file://") ||
	 iconName.startsWith("ftp://"))
	  {
	      url = new URL(getCodeBase(), iconName);
	  }
      else if(iconName.startsWith("/"))
	  {
	      url = new URL(getCodeBase(), iconName);
	  }
      else if(iconName.startsWith("../") ||
	      iconName.startsWith("./") ||
	      iconName.indexOf("/") > -1)
	  {
	      url = new URL(getCodeBase(), iconName);
	  }
      else 
	  {
	      String imageUrlName = iconName;
	      if(iconName.indexOf('.') == -1)
		  imageUrlName = iconName + suffix;
	      url = UrlBuilder.iconUrl(iconTheme,
					  connection.getSessionInfo(),
					  getCodeBase(),
                                      imageUrlName,
					  iconSize);
	  }
      return url;
  }

  /**
   * Asks the model for the URL that restarts the listing at start and opens it in LinkFrame on
   * Macintosh and in the current frame elsewhere.
   */
  protected void restartAt(int start, int previous, String path) {
      URL url = webtopModel.getConnection(path).getRestartUrl(getCodeBase(), 
						     webtopPath,
						     start);
      if(PlatformInfo.getOsFamilyId() == PlatformInfo.OS_MACINTOSH) {
	  openDocument(url, "LinkFrame"); 
      }
      else {
	  openDocument(url, "_self");
      } 
  }

  
  /**
   * Idle redirects replace the current document through the applet context.
   */
  protected void onIdleRedirect(URL redirectUrl) {
    getAppletContext().showDocument(redirectUrl);
  }

} // end WebtopPanel class
