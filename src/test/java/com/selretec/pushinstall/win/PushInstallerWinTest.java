package com.selretec.pushinstall.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selretec.pushinstall.InstallException;
import com.selretec.pushinstall.RunPushInstaller;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Installs onto the stand-in Windows host that stubs/windows/setup.sh makes afresh before each
 * test; stubs/bin must be first on PATH.
 */
class PushInstallerWinTest
{
    static final Path HOST = Path.of(System.getenv().getOrDefault("WINHOST", "/var/lib/winhost"));
    static final Path REGISTRY = HOST.resolve("registry");
    static final Path DT_REGISTRY = REGISTRY.resolve(RemoteMachine.DT_REG_ROOT.replace('\\', '/'));
    static final Path SP = REGISTRY.resolve("SOFTWARE/Microsoft/NET Framework Setup/NDP/v3.5/SP");
    static final Path TEMP = HOST.resolve("C/Temp");

    @BeforeEach
    void newHost() throws Exception
    {
        assertEquals(0, new ProcessBuilder("bash", "stubs/windows/setup.sh").inheritIO().start().waitFor());
    }

    static String runMain() throws InstallException
    {
        PrintStream out = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try
        {
            RunPushInstaller.main(new String[] { "-os", "windows", "-server", "localhost", "-user", "Administrator",
                    "-password", "secret", "-tmp", "C:\\Temp", "-ac", "CODE-1", "-ac", "CODE-2" });
        }
        finally
        {
            System.setOut(out);
            System.out.print(output);
        }
        return output.toString();
    }

    static String setupVersion() throws Exception
    {
        return PushInstallerWin.getInstallerVersion(PushInstallerWin.INSTALLS_DIR + "/x64/setup.exe");
    }

    @Test
    void freshInstall() throws Exception
    {
        assertTrue(runMain().contains("Step: SUCCESS\nMessage: Machine successfully installed"));
        assertTrue(Files.exists(TEMP.resolve("setup.exe")));
        assertTrue(Files.readString(TEMP.resolve("DTSetup.cmd")).startsWith("cmd /c C:\\Temp\\setup.exe "));
        assertTrue(Files.readString(TEMP.resolve("DTSetup.ini")).contains("\r\nDTACTIVATIONCODE=CODE-1;CODE-2\r\n"));
        assertEquals(setupVersion(), Files.readString(DT_REGISTRY.resolve("VersionInfo")).trim());
    }

    @Test
    void sameOrNewerVersionIsRefused() throws Exception
    {
        Files.createDirectories(DT_REGISTRY);
        Files.writeString(DT_REGISTRY.resolve("VersionInfo"), setupVersion());
        InstallException e = assertThrows(InstallException.class, PushInstallerWinTest::runMain);
        assertTrue(e.getMessage().contains("Same or newer version"), e.getMessage());
        assertTrue(Files.notExists(TEMP.resolve("setup.exe")));
    }

    @Test
    void dotNetIsInstalledBeforeSetupWhereNotWindows2008R2() throws Exception
    {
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
        Files.createFile(HOST.resolve("inuse"));
        InstallException e = assertThrows(InstallException.class, PushInstallerWinTest::runMain);
        assertTrue(e.getMessage().endsWith("Manual reboot required"), e.getMessage());
        assertTrue(Files.notExists(HOST.resolve("rebooted")));
    }
}
