/*
 * Runs the Linux push install end to end through RunPushInstaller.main, then checks the result
 * with dpkg-query and the state file. Each test starts with the package purged, no state file and
 * a fresh temp directory owned by the SSH user. On an arch other than x86_64 or i686, the install
 * tests instead check that the install is refused and leaves things as they were.
 */
package com.selretec.pushinstall.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selretec.pushinstall.InstallException;
import com.selretec.pushinstall.RunPushInstaller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Installs onto this machine over SSH, as the user of stubs/linux/setup.sh, which must have run.
 */
class PushInstallerLinuxTest {

    static final String USER = "pushinstall";
    /**
     * The same package name Dpkg queries for, so purging and querying here touch the package the
     * installer handles.
     */
    static final String PACKAGE = new Dpkg().getDtPackageName();
    static final Path STATE = Path.of("/var/lib/DT/state");

    private Path tmp;

    /**
     * Any nonzero exit fails the test, so every shell step is also an assertion. Output is trimmed
     * of its trailing newline.
     */
    static String sh(String command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), command + ": " + output);
        return output.trim();
    }

    @BeforeEach
    void purge() throws Exception {
        sh("dpkg --purge " + PACKAGE);
        Files.deleteIfExists(STATE);
        tmp = Files.createTempDirectory("pushinstall");
        // runMain passes this directory as -tmp for the SSH user, who therefore owns it.
        sh("chown " + USER + " " + tmp);
    }

    void runMain(String password) throws InstallException {
        // The two -ac options pass two activation codes; freshInstall looks for the first in the
        // state file.
        RunPushInstaller.main(new String[] { "-os", "linux", "-server", "localhost", "-user", USER,
                "-password", password, "-tmp", tmp.toString(), "-ac", "CODE-1", "-ac", "CODE-2" });
    }

    /**
     * On a machine whose arch is neither x86_64 nor i686, asserts that the install is refused and
     * returns true; elsewhere it returns false and runs nothing.
     */
    boolean refusedOnThisArch() throws Exception {
        String arch = sh("arch");
        if (arch.equals("x86_64") || arch.equals("i686")) {
            return false;
        }
        InstallException e = assertThrows(InstallException.class, () -> runMain(USER));
        // main wraps the platform complaint as the cause of an InstallException.
        assertEquals("Unknown platform: " + arch, e.getCause().getMessage());
        return true;
    }

    @Test
    void freshInstall() throws Exception {
        if (refusedOnThisArch()) {
            return;
        }
        runMain(USER);
        assertEquals("install ok installed", sh("dpkg-query -W -f='${Status}' " + PACKAGE));
        List<String> state = Files.readAllLines(STATE);
        assertTrue(state.contains("ActivationCode=CODE-1"), state.toString());
        assertTrue(state.contains("Administrator=" + USER), state.toString());
    }

    @Test
    void upgradesAnOlderVersionOnly() throws Exception {
        // Installs the package from this directory first, so the run finds an existing version.
        sh("dpkg -i /opt/dbtk/share/stubs/" + PACKAGE + "_*.deb");
        String olderVersion = sh("dpkg-query -W -f='${Version}' " + PACKAGE);
        if (refusedOnThisArch()) {
            // A refused run must leave the installed version alone and copy nothing into tmp.
            assertEquals(olderVersion, sh("dpkg-query -W -f='${Version}' " + PACKAGE));
            assertEquals(0, tmp.toFile().list().length);
            return;
        }
        runMain(USER);
        // Reads the version from the name of the first file in PACKAGE_LOCATION; dpkg must report
        // that version after the run.
        String bundled = new File(PushInstallerLinux.PACKAGE_LOCATION).list()[0];
        String bundledVersion = new Dpkg().packageInfoFromFileName(bundled).getVersion();
        assertEquals(bundledVersion, sh("dpkg-query -W -f='${Version}' " + PACKAGE));

        // Clears tmp and the state file, then runs again with that version installed. This shows a
        // second run copies nothing and writes no state.
        sh("rm -f " + tmp + "/* " + STATE);
        runMain(USER);
        assertEquals(0, tmp.toFile().list().length);
        assertFalse(Files.exists(STATE));
    }

    @Test
    void emptyPasswordIsRefusedBeforeConnecting() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> runMain(""));
        // The exception message is just the option name.
        assertEquals("Password", e.getMessage());
    }
}
