/*
 * Drives the Windows install through RunPushInstaller.main against a host laid out as files under
 * HOST, where registry keys are paths and C:\Temp is C/Temp. Each test rebuilds the host with
 * setup.sh, changes one file to set up its case, runs the install and reads what it left behind.
 * Text printed by main is captured for assertions and echoed to the test log.
 */
package com.selretec.pushinstall.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selretec.pushinstall.InstallException;
import com.selretec.pushinstall.InstallationOptions;
import com.selretec.pushinstall.RunPushInstaller;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Installs onto the stand-in Windows host that stubs/windows/setup.sh makes afresh before each
 * test; stubs/bin must be first on PATH.
 */
class PushInstallerWinTest
{
    /**
     * The WINHOST environment variable, if set, replaces /var/lib/winhost as the root of the host
     * tree.
     */
    static final Path HOST = Path.of(System.getenv().getOrDefault("WINHOST", "/var/lib/winhost"));
    static final Path REGISTRY = HOST.resolve("registry");
    /**
     * Swapping backslashes for slashes turns the DT_REG_ROOT registry path into a path under
     * registry.
     */
    static final Path DT_REGISTRY = REGISTRY.resolve(RemoteMachine.DT_REG_ROOT.replace('\\', '/'));
    static final Path SP = REGISTRY.resolve("SOFTWARE/Microsoft/NET Framework Setup/NDP/v3.5/SP");
    static final Path TEMP = HOST.resolve("C/Temp");

    @BeforeEach
    void newHost() throws Exception
    {
        // inheritIO shows setup.sh output in the test log, and a nonzero exit fails the test
        // before the install runs.
        assertEquals(0, new ProcessBuilder("bash", "stubs/windows/setup.sh").inheritIO().start().waitFor());
    }

    static String runMain() throws InstallException
    {
        return runMain("secret");
    }

    static String runMain(String password) throws InstallException
    {
        PrintStream out = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Autoflush is on, and finally restores System.out, so a throwing main never leaves output
        // redirected.
        System.setOut(new PrintStream(output, true));
        try
        {
            RunPushInstaller.main(new String[] { "-os", "windows", "-server", "localhost", "-user", "Administrator",
                    "-password", password, "-tmp", "C:\\Temp", "-ac", "CODE-1", "-ac", "CODE-2" });
        }
        finally
        {
            System.setOut(out);
            // Echoes the captured text so it still appears in the test log.
            System.out.print(output);
        }
        return output.toString();
    }

    static String setupVersion() throws Exception
    {
        // The version of the x64 setup.exe is what the registry's VersionInfo is compared with.
        return PushInstallerWin.getInstallerVersion(PushInstallerWin.INSTALLS_DIR + "/x64/setup.exe");
    }

    @Test
    void freshInstall() throws Exception
    {
        assertTrue(runMain().contains("Step: SUCCESS\nMessage: Machine successfully installed"));
        assertTrue(Files.exists(TEMP.resolve("setup.exe")));
        // DTSetup.cmd must start with cmd /c and the full temp path of setup.exe.
        assertTrue(Files.readString(TEMP.resolve("DTSetup.cmd")).startsWith("cmd /c C:\\Temp\\setup.exe "));
        // The two codes are joined with ';', and lines end in CRLF.
        assertTrue(Files.readString(TEMP.resolve("DTSetup.ini")).contains("\r\nDTACTIVATIONCODE=CODE-1;CODE-2\r\n"));
        assertEquals(setupVersion(), Files.readString(DT_REGISTRY.resolve("VersionInfo")).trim());
    }

    @Test
    void aPasswordWithASpaceReachesTheHostWhole() throws Exception
    {
        // Changes the password the host expects, so login succeeds only if "pass word" arrives as
        // one argument.
        Files.writeString(HOST.resolve("password"), "pass word");
        assertTrue(runMain("pass word").contains("Machine successfully installed"));
    }

    @Test
    void sameOrNewerVersionIsRefused() throws Exception
    {
        Files.createDirectories(DT_REGISTRY);
        // Writing the bundled version into VersionInfo makes the run refuse before copying
        // setup.exe.
        Files.writeString(DT_REGISTRY.resolve("VersionInfo"), setupVersion());
        InstallException e = assertThrows(InstallException.class, PushInstallerWinTest::runMain);
        assertTrue(e.getMessage().contains("Same or newer version"), e.getMessage());
        assertTrue(Files.notExists(TEMP.resolve("setup.exe")));
    }

    @Test
    void dotNetIsInstalledBeforeSetupWhereNotWindows2008R2() throws Exception
    {
        // Replaces 6.1.7601 with 6.2.9200 in the reported OS data and deletes SP. The install must
        // then copy dotnetfx35.exe and leave SP set to 1.
        Files.writeString(HOST.resolve("Win32_OperatingSystem"), Files.readString(HOST.resolve("Win32_OperatingSystem"))
                .replace("6.1.7601", "6.2.9200"));
        Files.delete(SP);
        assertTrue(runMain().contains("Machine successfully installed"));
        assertTrue(Files.exists(TEMP.resolve("dotnetfx35.exe")));
        assertEquals("1", Files.readString(SP).trim());
    }

    @Test
    void filesInUseNeedAManualReboot() throws Exception
    {
        // The inuse file makes setup report files in use. Without reboot permission the run fails,
        // and no rebooted file appears.
        Files.createFile(HOST.resolve("inuse"));
        InstallException e = assertThrows(InstallException.class, PushInstallerWinTest::runMain);
        assertTrue(e.getMessage().endsWith("Manual reboot required"), e.getMessage());
        assertTrue(Files.notExists(HOST.resolve("rebooted")));
    }

    @Test
    void filesInUseRebootTheMachineOnceWhereAllowed() throws Exception
    {
        Files.createFile(HOST.resolve("inuse"));
        // Builds the options by hand to set rebootIfRequired, which runMain never passes.
        InstallationOptions options = new InstallationOptions();
        options.setServerName("localhost");
        options.setUserName("Administrator");
        options.setPassword("secret");
        options.setTemporaryInstallerFileDirectory("C:\\Temp");
        options.setActivationCodes(List.of("CODE-1"));
        options.setRebootIfRequired(true);
        List<String> messages = new ArrayList<>();
        // The listener collects each step's message, and the third argument is null.
        new PushInstallerWin().install(options, (step, message) -> messages.add(message), null);
        // One line in the rebooted file means exactly one reboot.
        assertEquals(1, Files.readAllLines(HOST.resolve("rebooted")).size());
        assertTrue(messages.contains("Machine successfully installed"), messages.toString());
    }
}
