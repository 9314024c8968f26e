package com.lorranix.q.pkginfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * This class supports parsing of the files containing
 * package information, pulling the package entries
 * out of named sections of such a file.
 *
 */


public class PackageFileParser {

    /**
     * This method locates a section in a package information file
     * and pulls out the entries for the section.
     *
     * @param packageFile Property file containing packageinfo
     * @param groupName The start of the header line of a package section within the property file
     * @param isMultiSection boolean which will result in every entry following a matching
     * section header to be pulled out, rather than only the first one
     * @return String - a formatted list of package property entries, or null if none was found
     *
     */
    public static String readSection(File packageFile, String groupName, boolean isMultiSection) {

        // The header line itself yields no entry. In multi-section mode a later header line is
        // skipped and collection carries on.
        boolean sectionFound = false;
        int entryCount = 0;
        String entries = null;
        FileReader fileReader = null;

        try {

            fileReader = new FileReader(packageFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            String fileLine = null;

            // A missing file or a read error ends the scan quietly, returning whatever was
            // gathered so far, or null if nothing was.
            while ((fileLine = bufferedReader.readLine()) != null) {

                if (fileLine.startsWith(groupName)) {
                    sectionFound = true;
                    continue;
                }

                if (sectionFound == true) {
                    String packageName = null;
                    String displayName = null;
                    String packageSeries = null;

                    int startPos = 0;
                    int endPos = 0;

                    // The following code picks through the Property Section key/values.
                    for (startPos =0; startPos < fileLine.length() && Character.isWhitespace(fileLine.charAt(startPos)); startPos++) {
                        /*
                         * startPos points first character that is not whitespace
                         * after for loop terminates.
                         */
                    }
                    // The first line after the header whose first non-blank character is not a
                    // double quote ends the section. A blank line also ends it.
                    if (!(startPos < fileLine.length() && fileLine.charAt(startPos)=='"')) {
                        break;
                    }
                    
                    endPos = fileLine.indexOf("\"",startPos+1);
                    if (endPos < 0) {
                        break;
                    }

                    // A line such as  "abc" "Abc Pkg" s1  becomes pn=abc, dp=s1 and dn=Abc Pkg,
                    // one per line in that order.
                    String quotedName = fileLine.substring(startPos+1, endPos);
                    packageName = new String("pn=");
                    packageName = new StringBuffer(String.valueOf(packageName)).append(quotedName).toString();
                    packageName = new StringBuffer(String.valueOf(packageName)).append("\n").toString();
                    entryCount++;

                    // Process display name field in property section line if it exists
                    startPos = endPos+1;
                    endPos = fileLine.indexOf("\"", startPos);
                    if (endPos < 0) {
                        // no display name, so the package name is used for it
                        displayName = quotedName;
                        // The extra sy line marks the missing display name. splitEntries() skips
                        // it because it is not a pn, dp or dn line.
                        packageName = new StringBuffer(String.valueOf(packageName)).append("sy\n").toString();                        
                    } else {
                        // pick out the display name field in the property section line
                        startPos = endPos+1;
                        endPos = fileLine.indexOf("\"", startPos);
                        if (endPos < 0) {
                            break;
                        }
                        displayName = new String(fileLine.substring(startPos, endPos));

                        startPos = endPos+1;
                    }

                    // The package series is the first whitespace-delimited word after the names,
                    // and it may be absent.
                    for (; startPos < fileLine.length() && Character.isWhitespace(fileLine.charAt(startPos)); startPos++) {
                        /*
                         * startPos points first character that is not whitespace
                         * after for loop terminates.
                         */                                
                    }
                    if (startPos < fileLine.length()) {
                        endPos = startPos + 1;
                        while ((endPos < fileLine.length()) && !Character.isWhitespace(fileLine.charAt(endPos))) {
                            endPos++;
                        }
                        if (endPos < fileLine.length()) {
                            packageSeries = fileLine.substring(startPos, endPos);
                        } else {
                            packageSeries = fileLine.substring(startPos);
                        }
                    }

                    // The dp line is always written, and is left empty when there is no series.
                    packageName = new StringBuffer(String.valueOf(packageName)).append("dp=").toString();
                    if (packageSeries != null) {
                        packageName = new StringBuffer(String.valueOf(packageName)).append(packageSeries).toString();
                    }

                    packageName = new StringBuffer(String.valueOf(packageName)).append("\ndn=").toString();
                    packageName = new StringBuffer(String.valueOf(packageName)).append(displayName).toString();
                    packageName = new StringBuffer(String.valueOf(packageName)).append("\n").toString();

                    if (entries == null) {
                        entries = new String(packageName);
                    } else {
                        entries = new StringBuffer(String.valueOf(entries)).append(packageName).toString();
                    }
                    // Without isMultiSection, only the first entry line of the section is taken.
                    if (isMultiSection == true) {
                        continue;
                    }
                    break;
                }
            }

        } catch (IOException ioe) {
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException ioe) {
                }
            }
        }

        // With more than one entry, the first entry is rotated to the end, so entries A, B, C come
        // back as B, C, A.
        if (entryCount > 1) {
            // Move the first entry to the end of the list
            int nextNewline = entries.indexOf("\npn=");
            if (nextNewline >= 0) {
                nextNewline++;
                String firstEntry = new String(entries.substring(0, nextNewline));
                entries = new String(entries.substring(nextNewline));
                entries = new StringBuffer(String.valueOf(entries)).append(firstEntry).toString();
            }
        }
        return entries;
    }


    /*
     * This method separates a string containing multiple entries from
     * a file in packageinfo format into separate package name, display name
     * and package series strings.
     *
     */
    public static int splitEntries(String fileContents, Vector packageNames, Vector displayNames, Vector packageSeries) {
        int entryIndex = 0;
        int startPos = 0;
        int endPos = 0;

        // Only lines ending in a newline are read, and keys match case-insensitively. Other lines
        // are skipped, and the result counts only the pn lines. Values are appended to the given
        // vectors, which are not cleared first.
        while ((startPos < fileContents.length() && (endPos = fileContents.indexOf("\n",startPos)) >= 0)) {

            if (fileContents.substring(startPos, startPos+3).equalsIgnoreCase("pn=")) {
                packageNames.addElement(fileContents.substring(startPos+3, endPos));
                entryIndex++;
            } else if (fileContents.substring(startPos, startPos+3).equalsIgnoreCase("dp=")) {
                packageSeries.addElement(fileContents.substring(startPos+3, endPos));
            } else if (fileContents.substring(startPos, startPos+3).equalsIgnoreCase("dn=")) {
                displayNames.addElement(fileContents.substring(startPos+3, endPos));
            }

            startPos = endPos+1;
        }
        return entryIndex;
    }

}
