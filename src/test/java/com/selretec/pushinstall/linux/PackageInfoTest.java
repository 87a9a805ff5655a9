/*
 * Checks compareVersion's part-by-part order through a PackageInfo that holds only a version.
 */
package com.selretec.pushinstall.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PackageInfoTest {

    static int compare(String version, String installedVersion) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.setVersion(version);
        return packageInfo.compareVersion(installedVersion);
    }

    @Test
    void comparesPartByPartAndNumbersAsNumbers() {
        // 10 against 9 compared as numbers gives "1.10" newer; text order would give the opposite.
        assertTrue(compare("1.10", "1.9") > 0);
        assertTrue(compare("1.9", "1.10") < 0);
        assertEquals(0, compare("7.1.0", "7.1.0"));
        // The release after '-' is one more part, compared as a number: 10 beats 3.
        assertTrue(compare("1.2-10", "1.2-3") > 0);
        assertTrue(compare("1.2-3", "1.3-1") < 0);
        // An extra part after an equal prefix counts as newer, and the reverse as older.
        assertTrue(compare("7.1.0.1", "7.1.0") > 0);
        assertTrue(compare("7.1.0", "7.1.0.1") < 0);
    }
}
