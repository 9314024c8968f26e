/*
 * Holds the base message table for the TCC helper as a ListResourceBundle, in which each row pairs
 * a key with its text. The digit after a key's first letter equals the number of numbered
 * placeholders in its text. For example, E2_CannotDownloadTCC uses {0} and {1}, I4_Completed uses
 * {0} to {3}, and the I0 keys use none. The locale subclasses add nothing, so every one of these
 * locales gets the same strings.
 */
package com.lorranix.tta.client.tcc.helper;

import java.util.ListResourceBundle;

public class TccMessages extends ListResourceBundle
{
	/**
	 * Returns CONTENTS itself rather than a copy, so all subclasses share one array;
	 * ListResourceBundle calls this method to build its key lookup.
	 */
	public Object[][] getContents()
	{
		return CONTENTS;
	}

	/**
	 * Each row is a two-element {key, text} pair; the trailing comma inside some rows adds no
	 * element. Every row's key digit matches its placeholder count. For example, I2_Time has {0}
	 * and {1} for minutes and seconds, while I1_Time has only {0}. The "\n\n" sequences put the
	 * URL, directory or other argument on its own line between blank lines.
	 */
	static final Object[][] CONTENTS =
	{
	/* Window titles */
	/* a constant (non-parametrized) string */
			{ "I0_TCC_Helper", "TCC Helper" },

			/* Labels */

			/* a constant (non-parametrized) string */
			{ "I0_LabelDestination", "Destination:", },
			/* a constant (non-parametrized) string */
			{ "I0_LabelSource", "Source:", },
			{ "I0_LabelTimeRemaining", "Time Remaining:", }, /* a
			                                                  * constant
			                                                  * (non-parametrized
			                                                  * ) string */
			{ "I0_LabelComplete", "Completed:", } /* a constant (non-parametrized)
			                                       * string */,

			/* Errors */
			{ "E2_CannotDownloadTCC",
					"Cannot download the Lorranix Client Component from:\n\n{0}\n\n" + "The webserver returned code {1}", } /*
																																						* an
																																						* error
																																						* message
																																						* (
																																						* Destination
																																						* URL
																																						* ,
																																						* Response
																																						* code
																																						*/,
			{ "E1_CannotDownloadTCC", "Cannot download the Lorranix Client Component from:\n\n{0}", } /*
																																																								* an
																																																								* error
																																																								* message
																																																								* (
																																																								* Destination
																																																								* URL
																																																								*/,
			{ "E1_CannotInstallTCC", "Cannot install the Lorranix Client Component in:\n\n{0}", } /*
																																															* an
																																															* error
																																															* message
																																															* (
																																															* Destination
																																															* directory
																																															* */,
			{ "E1_CannotConnectToTCC", "Cannot connect the Lorranix Client Component on port {0}", } /*
																																																										* an
																																																										* error
																																																										* message
																																																										* (
																																																										* port
																																																										*/,
			{ "E0_NoTCCURL", "No URL from which to download the Lorranix Client Component.", },
			{
					"E0_NoTCCDirectory",
					"Cannot determine the Lorranix Client Component installation directory", },
			{ "E0_CannotStartTCC", "Cannot start the Lorranix Client Component", },
			{
					"E0_TCCDownloadFailed",
					"Download of the Lorranix Client Component failed", },
			{
					"E0_TCCInstallationFailed",
					"Failed to install the Lorranix Client Component", },
			{
					"E0_TCCTimeout",
					"Timeout occured while waiting for the Lorranix Client Component to start", },
			{
					"E0_MissingVersionNumber",
					"Missing the TCC version number", },

			/* Informational messages */
			{ "I1_TitleDownloadingTCC", "Downloading the TCC - {0}", } /*
																																* an
																																* informational
																																* message
																																* (
																																* Destination
																																* directory
																																*/,
			{ "I4_Completed", "{0} KB of {1} KB ({2}) at {3} KB/s" } /* an informational message ( Completed, Total, Percentage, Download speed */,
			{ "I2_Time", "{0} min, {1} sec" } /* an informational message ( minutes remaining, seconds remaining */,
			{ "I1_Time", "{0} sec" } /* an informational message ( seconds remaining */,
	};

}
