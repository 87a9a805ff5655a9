/*
 * Installs or upgrades a Windows product remotely from this host. It checks access to the remote
 * machine, copies the platform-specific setup program and a generated settings file into a
 * temporary directory, and runs setup silently through a generated batch file. It then reads the
 * setup log to decide between success, failure and a reboot. install drives the whole sequence and
 * always closes the RemoteMachine. pushInstallFiles refuses to continue when the installed version
 * is the same or newer, and makes sure .NET 3.5 SP1 is present first. Progress is reported at each
 * step, and any failure reaches the caller as an InstallException.
 */
package com.selretec.pushinstall.win;

import com.selretec.common.proxy.ProxyFactory;
import com.selretec.pushinstall.InstallException;
import com.selretec.pushinstall.InstallationOptions;
import com.selretec.pushinstall.PushInstaller;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;

public class PushInstallerWin implements PushInstaller
{
    public static final String INSTALLS_DIR = "/opt/dbtk/share/installers/windows";

    @Override
    public void install(InstallationOptions options, ProgressReportor progressReport, ProxyFactory openProxyFactory) throws InstallException
    {
        // These defaults apply only when the options are unset; pushInstallFiles later replaces
        // both with the paths of an existing installation.
        if (options.getDoubleTakeFolder() == null)
        {
            options.setDoubleTakeFolder("C:\\Program Files\\Vision Solutions\\Double-Take\\");
        }
        if (options.getDiskQueueFolder() == null)
        {
            options.setDiskQueueFolder("C:\\Program Files\\Vision Solutions\\Double-Take\\");
        }

        RemoteMachine remote = null;
        try
        {
            try
            {
                // Constructing the RemoteMachine serves as the access check; any failure is
                // rewrapped with the server name.
                remote = new RemoteMachine(options.getServerName(), options.getUserName(), options.getPassword());
                progressReport.report(Step.CHECK_WMI_ACCESS, "Can access WMI on " + options.getServerName());
            }
            catch (Exception e)
            {
                throw new Exception("Cannot access WMI on " + options.getServerName(), e);
            }
            pushInstallFiles(options, remote, progressReport);

            String setupFullPath = options.getTemporaryInstallerFileDirectory() + "\\" + "setup.exe";
            String setupIniFile = options.getTemporaryInstallerFileDirectory() + "\\" + "DTSetup.ini";
            Date now = new Date();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            // The timestamp in the log name keeps each run's log separate, so the log parsed
            // afterwards belongs to this run.
            String logFilename = options.getTemporaryInstallerFileDirectory() + "\\" + "DTSetup" + fmt.format(now) + ".log";
            // /qn runs setup without a user interface, and /l*v+ appends a verbose log to
            // logFilename, which is parsed after execution.
            String cmdline = setupFullPath + " /s /v\"DTSETUPINI=\\\"" + setupIniFile + "\\\" /qn /l*v+ " + logFilename;
            // The batch file must exist before the execute call below, which runs it instead of
            // the command line itself.
            remote.createTextFile(options.getTemporaryInstallerFileDirectory(), "DTSetup.cmd", "cmd /c " + cmdline);
            progressReport.report(Step.REMOTE_EXECUTE, "Executing installer");
            remote.execute(Arrays.asList(options.getTemporaryInstallerFileDirectory() + "\\" + "DTSetup.cmd"));
            // Success is judged afterwards from the log contents alone.
            progressReport.report(Step.REMOTE_EXECUTE, "Remote execution successful");

            parseLogFileAndRebootIfNecessary(options, remote, logFilename, progressReport);
        }
        catch (Exception e)
        {
            throw new InstallException(e);
        }
        finally
        {
            // remote stays null when construction failed, so there is nothing to close.
            if (remote != null)
                remote.close();
        }
    }

    private void parseLogFileAndRebootIfNecessary(InstallationOptions options, RemoteMachine remote, String logFilename, ProgressReportor progressReport) throws InstallException
    {
        progressReport.report(Step.CHECKING_LOG_FILE, "Checking log file for errors");
        // An unreadable log is not treated as a failure. It is reported as progress and the method
        // returns without reporting success.
        BufferedReader in = null;
        try
        {
            in = remote.openTextFile(logFilename, "UTF-16");
        }
        catch (Exception e)
        {
            progressReport.report(Step.CHECKING_LOG_FILE, "Could not access install log: " + e.getMessage());
            return;
        }
        try
        {
            String line;
            // Lines are checked in order and the first match decides. "Return value 3" fails, a
            // reboot flag reboots or fails, and the wrong-processor message fails. Reaching the
            // end of the log, or breaking out after a reboot, reports success.
            while ((line = in.readLine()) != null)
            {
                if (line.contains("Return value 3"))
                {
                    throw new InstallException("An error was encountered while remote installing the product, please retry with a manual install");
                }
                if (line.contains("ReplacedInUseFiles = 1") || line.contains("DTREBOOTNEEDED = 1"))
                {
                    // A needed reboot without permission to reboot is a failure. After a
                    // successful reboot, the loop stops and success is reported.
                    if (!options.isRebootIfRequired())
                        throw new InstallException("Manual reboot required");
                    progressReport.report(Step.REBOOTING, "Restarting machine");
                    try
                    {
                        remote.reboot();
                    }
                    catch (Exception ex)
                    {
                        throw new InstallException("Automatic reboot failed; manual reboot required", ex);
                    }
                    break;
                }
                if (line.contains("This installation package is not supported by this processor type."))
                {
                    throw new InstallException("The wrong platform installer was copied, please check the platform installer directories.");
                }
            }
        }
        catch (IOException e)
        {
            throw new InstallException("Error reading install log: " + e.getMessage(), e);
        }
        finally
        {
            // in cannot be null here, because a failed open has already returned; errors from
            // close are ignored.
            try { in.close(); } catch (Exception e) {}
        }
        progressReport.report(Step.SUCCESS, "Machine successfully installed");
    }

    private void pushInstallFiles(InstallationOptions options, RemoteMachine machine, ProgressReportor progressReport) throws Exception
    {
        // The installer is chosen by the remote platform name, one subdirectory per platform under
        // INSTALLS_DIR.
        String setupFile = INSTALLS_DIR + "/" + machine.getPlatform() + "/setup.exe";
        String setupVersion = getInstallerVersion(setupFile);
        // The version check comes before any file is copied, so an equal or newer installed
        // version stops the install with nothing pushed.
        if (SameOrNewer(setupVersion, machine.getDtInstalledVersion()))
            throw new Exception("Same or newer version of Double-Take is already installed");
        progressReport.report(Step.CHECK_EXISTING_INSTALL, "Upgrading from " + machine.getDtInstalledVersion());
        // May enable or install .NET components on the remote machine before setup is copied.
        checkDotNet35Sp1(options, machine, progressReport);

        String targetDirectory = options.getTemporaryInstallerFileDirectory();

        progressReport.report(Step.PUSH_FILES, "Pushing " + new File(setupFile).getName() + " " + setupVersion);
        machine.pushFile(targetDirectory, setupFile);

        // An existing installation's folders replace the options so the upgrade keeps them. The
        // ini file is written after this, so it contains those folders.
        if (machine.isDtInstalled())
        {
            options.setDoubleTakeFolder(machine.getDtInstallPath());
            options.setDiskQueueFolder(machine.getDtDataPath());
        }
        machine.createTextFile(targetDirectory, "DTSetup.ini", createIniFile(options));
        progressReport.report(Step.PUSH_FILES, "File pushed successfully");
    }

    private void checkDotNet35Sp1(InstallationOptions options, RemoteMachine machine, ProgressReportor progressReport) throws Exception
    {
        try
        {
            // Any exception from the lookup, like an SP value of 0, goes to the catch below, which
            // enables or installs .NET.
            int sp = machine.getRegistryDword("SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v3.5", "SP");
            if (sp == 0)
                throw new Exception("SP1 is not installed");
            progressReport.report(Step.CHECK_DOT_NET_VERSION, ".NET 3.5 SP1 is installed");
        }
        catch (Exception e)
        {
            // Windows 2008 R2 has the features enabled with dism. Other systems get the .NET
            // installer pushed and run quietly without a restart.
            if (machine.isOsWindows2008R2())
            {
                progressReport.report(Step.CHECK_DOT_NET_VERSION, "Enabling .NET 3.5 SP1");
                machine.execute(Arrays.asList(
                        "dism /online /NoRestart /Quiet /Enable-Feature /FeatureName:NetFx3",
                        "dism /online /NoRestart /Quiet /Enable-Feature /FeatureName:ServerCore-WOW64",
                        "dism /online /NoRestart /Quiet /Enable-Feature /FeatureName:NetFx2-ServerCore",
                        "dism /online /NoRestart /Quiet /Enable-Feature /FeatureName:NetFx2-ServerCore-WOW64",
                        "dism /online /NoRestart /Quiet /Enable-Feature /FeatureName:NetFx3-ServerCore",
                        "dism /online /NoRestart /Quiet /Enable-Feature /FeatureName:NetFx3-ServerCore-WOW64"
                ));
            }
            else
            {
                String dotNetInstFileName = "dotnetfx35.exe";
                String dotNetInstFullPath = INSTALLS_DIR + "/" +dotNetInstFileName;
                String targetDirectory = options.getTemporaryInstallerFileDirectory();
                machine.pushFile(targetDirectory, dotNetInstFullPath);
                machine.execute(Arrays.asList(targetDirectory + "\\" + dotNetInstFileName + " /q /norestart"));
            }
        }
    }

    /**
     * Returns true when the installed version is at least setupVersion. With no installed version
     * nothing blocks. A null setup version counts as not newer, and so does a setup version that
     * lacks five parts. An installed version without five parts never blocks. The first differing
     * part decides numerically: 7.1.0.1.5 against installed 7.0.9.9.9 differs at index 1, and 1 <
     * 0 is false, so the result is false.
     */
    public static boolean SameOrNewer(String setupVersion, String dtInstalledVersion)
    {
        if (dtInstalledVersion == null)
            return false;
        if (setupVersion == null)
            return true;
        String[] installingVersion = setupVersion.split("\\.");
        String[] installedVersion = dtInstalledVersion.split("\\.");
        if (installedVersion.length != 5)
            return false;
        if (installingVersion.length != 5)
            return true;
        for (int i = 0; i < 5; i++)
        {
            // Parts are compared as strings first, so "05" and "5" count as different and then
            // compare numerically as equal, giving false. A non-numeric part makes parseInt throw.
            if (!installingVersion[i].equals(installedVersion[i]))
                return Integer.parseInt(installingVersion[i]) < Integer.parseInt(installedVersion[i]);
        }
        return true;
    }

    public static String getInstallerVersion(String setupFile) throws IOException
    {
        // Runs an external metadata tool on the setup file and takes the first output line
        // starting with "- Version:" as the version.
        String line = "hachoir-metadata --level 2  " + setupFile;
        CommandLine cmdline = CommandLine.parse(line);
        DefaultExecutor executor = new DefaultExecutor();
        executor.setExitValues(null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PumpStreamHandler psh = new PumpStreamHandler(os);
        executor.setStreamHandler(psh);
        int exitCode = executor.execute(cmdline);
        if (exitCode != 0)
            throw new IOException("Failed to run '" + line + ". " + os.toString());
        InputStream is = new ByteArrayInputStream(os.toByteArray());
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        while ((line = reader.readLine()) != null)
        {
            if (line.startsWith("- Version:"))
            {
                return line.substring("- Version:".length()).trim();
            }
        }
        // A missing version line raises an error instead of returning null, so SameOrNewer never
        // sees a null setup version on this path.
        throw new IOException("Failed to get version info of '" + setupFile + "'");
    }

    private String createIniFile(InstallationOptions options)
    {
        // Lines end with CRLF. Activation codes are joined with semicolons, so A and B give
        // DTACTIVATIONCODE=A;B, and an empty list leaves the value empty.
        StringBuilder ini = new StringBuilder();
        ini.append("[Config]\r\n");
        ini.append("DTSETUPTYPE=DTNT\r\n");
        ini.append("DTACTIVATIONCODE=");
        {
            boolean first = true;
            for (String activationCode : options.getActivationCodes())
            {
                if (!first)
                    ini.append(';');
                first = false;
                ini.append(activationCode);
            }
        }
        ini.append("\r\n");
        ini.append("DOUBLETAKEFOLDER=" + options.getDoubleTakeFolder() + "\r\n");
        ini.append("QMEMORYBUFFERMAX=" + options.getQueueMemoryBufferMaximum() + "\r\n");
        ini.append("DISKQUEUEFOLDER=" + options.getDiskQueueFolder() + "\r\n");
        // When disk queue space is not limited, the size is written as UNLIMITED. The booleans
        // below become 1/0 or Y/N.
        ini.append("DISKQUEUEMAXSIZE=" + (options.isLimitDiskQueueSpace() ? options.getDiskQueueMaxSize() : "UNLIMITED") + "\r\n");
        ini.append("DISKFREESPACEMIN=" + options.getDiskFreeSpaceMinimum() + "\r\n");
        ini.append("DTSERVICESTARTUP=" + (options.isServiceStartup() ? "1" : "0") + "\r\n");
        ini.append("PORT=" + options.getPort() + "\r\n");
        ini.append("SET_FWPORT=" + (options.isForwardPort() ? "Y" : "N") + "\r\n");
        return ini.toString();
    }
}
