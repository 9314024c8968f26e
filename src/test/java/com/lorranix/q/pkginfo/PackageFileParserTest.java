package com.lorranix.q.pkginfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** A printer info file read as printing/UnixClientPrintJob reads it. */
@Timeout(10)
class PackageFileParserTest {
    @TempDir
    File dir;

    @Test
    void readsSectionAndSplitsEntries() throws Exception {
        File file = new File(dir, "printerinfo.txt");
        Files.write(file.toPath(), List.of(
            "\"ignored\" \"Before the section\" x",
            "[printers unix]",
            "  \"lp0\" \"HP LaserJet\" hpijs",
            "\t\"lp1\"",
            "  \"lp2\" \"Colour\" ps  # trailing",
            "",
            "\"after\" \"Not read\" y"));

        String multi = PackageFileParser.readSection(file, "[printers", true);
        Vector names = new Vector(), models = new Vector(), drivers = new Vector();
        assertEquals(3, PackageFileParser.splitEntries(multi, names, models, drivers));
        // the first entry goes last
        assertEquals(List.of("lp1", "lp2", "lp0"), names);
        assertEquals(List.of("lp1", "Colour", "HP LaserJet"), models);
        assertEquals(List.of("", "ps", "hpijs"), drivers);

        assertEquals("pn=lp0\ndp=hpijs\ndn=HP LaserJet\n", PackageFileParser.readSection(file, "[printers", false));
        assertNull(PackageFileParser.readSection(file, "[none]", true));
    }
}
