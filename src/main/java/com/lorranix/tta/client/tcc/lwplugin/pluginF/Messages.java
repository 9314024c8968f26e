/*
 * Supplies the default English message texts for the plugin as a ListResourceBundle keyed by
 * message id. The digit after the leading letter of each key equals the number of numbered
 * placeholders its text expects. Locale subclasses in this package add nothing, so they all serve
 * these same entries.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

import java.util.ListResourceBundle;

public class Messages extends ListResourceBundle {

	/**
	 * Each row is a key and its text. For example, E2_CannotDownloadTCC uses {0} and {1}, and
	 * I4_Completed uses {0} through {3}. Looking up a key missing from this table makes
	 * ResourceBundle.getString throw MissingResourceException.
	 */
	static final Object[][] contents = {
			// LOCALIZE THIS
			{"E0_CannotStartTCC", "Cannot start the Vantora Client Component"},
			{"E0_MissingVersionNumber", "Missing the TCC version number"},
			{"E0_NoTCCURL", "No URL from which to download the Vantora Client Component."},
			{"E0_NoTCCDirectory", "Cannot determine the Vantora Client Component installation directory"},
			{"E0_TCCDownloadFailed", "Download of the Vantora Client Component failed"},
			{"E0_TCCInstallationFailed", "Failed to install the Vantora Client Component"},
			{"E0_TCCTimeout", "Timeout occured while waiting for the Vantora Client Component to start"},
			{"E1_CannotConnectToTCC", "Cannot connect the Vantora Client Component on port {0}"},
			{"E1_CannotDownloadTCC", "Cannot download the Vantora Client Component from:\n\n{0}"},
			{"E1_CannotInstallTCC", "Cannot install the Vantora Client Component in:\n\n{0}"},
			{"E2_CannotDownloadTCC", "Cannot download the Vantora Client Component from:\n\n{0}\n\nThe webserver returned code {1}"},

			{"I0_LabelComplete", "Completed:"},
			{"I0_LabelDestination", "Destination:"},
			{"I0_LabelSource", "Source:"},
			{"I0_LabelTimeRemaining", "Time Remaining:"},
			{"I0_TCC_Helper", "TCC Helper"},
			{"I1_TitleDownloadingTCC", "Downloading the TCC - {0}"},
			{"I1_Time", "{0} sec"},
			{"I2_Time", "{0} min, {1} sec"},
			{"I4_Completed", "{0} KB of {1} KB ({2}) at {3} KB/s"}
			// END OF MATERIAL TO LOCALIZE
		};

	/**
	 * Get the content of the resource bundle.
	 */
	public Object[][] getContents() {
	    // Returns the shared static array itself, which every locale subclass inherits.
	    return contents;
	}

}
