/*
 * Installs or upgrades the DT package on a remote Linux host over SSH, using a package file picked
 * from a local directory. install validates and normalises the options, detects the remote
 * distribution and architecture, and asks a PackageManager built from that OS info for the exact
 * commands to run. A host with no installed version gets push, dry-run install, real install and
 * configuration. A host with an older version gets push, upgrade and configuration, and an equal
 * or newer version is left alone. Each step reports to the optional ProgressReportor and turns its
 * failure into an InstallException, and disconnect is called at the end whatever the outcome.
 */
package com.selretec.pushinstall.linux;

import com.doubletake.services.contract.metaserviceoperations.IMetaservice;
import com.google.common.base.Strings;
import com.selretec.common.OsInfo;
import com.selretec.common.proxy.ProxyFactory;
import com.selretec.common.proxy.ServerCredentials;
import com.selretec.common.utils.LsbRelease;
import com.selretec.pushinstall.CommandResult;
import com.selretec.pushinstall.InstallException;
import com.selretec.pushinstall.InstallationOptions;
import com.selretec.pushinstall.PushInstaller;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.utils.retry.Retry;
import com.selretec.utils.retry.RetryFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.ws.soap.SOAPFaultException;

import net.schmizz.sshj.xfer.scp.SCPException;

import org.apache.commons.logging.Log;

public class PushInstallerLinux implements PushInstaller {

    /**
     * Local directory scanned for candidate packages; this path plus the chosen file name is also
     * the local source handed to pushFiles.
     */
    static final String PACKAGE_LOCATION = "/opt/dbtk/share/installers/linux/";
    /**
     * Service name used in the remote "service ... start" command.
     */
    static final String SERVICE_NAME = "DT";

    /**
     * Builds the distribution-specific PackageManager once the remote OS is known.
     */
    private final PackageManagerFactory packageManagerFactory;
    private static Log log = LoggingManager.getStaticLogger(PushInstallerLinux.class);

    /**
     * Uses the default factory to create package managers.
     */
    public PushInstallerLinux() {
        this.packageManagerFactory = new DefaultPackageManagerFactory();
    }

    /**
     * Accepts a caller-supplied factory; null is rejected here with NullPointerException rather
     * than failing later inside install.
     */
    public PushInstallerLinux(PackageManagerFactory packageManagerFactory) {
        argumentNotNull(packageManagerFactory, "packageManagerFactory");
        this.packageManagerFactory = packageManagerFactory;
    }

    @Override
    public void install(InstallationOptions options, ProgressReportor progressReportor, ProxyFactory openProxyFactory) throws InstallException {
        // Must run first: besides rejecting bad input, it appends a trailing slash to the
        // temporary directory, and every later path concatenation relies on that.
        validateOptions(options);

        ServerCredentials params = new ServerCredentials();
        params.setAddress(options.getServerName());
        params.setPort(6325);

        // The proxy targets the same host as the SSH session on a fixed port; it is created before
        // connecting but only used in startDTService to check that the started service answers.
        final IMetaservice metaService = (IMetaservice) openProxyFactory.getProxy(IMetaservice.class, params);

        RemoteMachine remoteMachine = new SshRemoteMachine(options.getServerName(), options.getUserName(), options.getPassword());
        try {
            log.info("Connect to " + options.getServerName());
            // Every remote call below needs this connection; the finally block still calls
            // disconnect when connect itself throws.
            remoteMachine.connect();
            OsInfo osInfo = retrieveOsInfo(remoteMachine, progressReportor);
            // Checked before any package work, so an unsupported host has nothing pushed or run on
            // it.
            if (!isOsSupported(osInfo)) {
                throw new InstallException("Source operating system " + osInfo + " is not supported");
            }
            PackageManager packageManager = packageManagerFactory.createPackageManager(osInfo);
            // An empty string means no installed version was found, which selects the
            // fresh-install path.
            String existingVersion = checkInstalledVersion(packageManager, remoteMachine, progressReportor);
            // Chosen before branching because both paths need it; a missing package therefore
            // aborts even when the host turns out to be up to date.
            String packageName = choosePackage(packageManager);
            if (existingVersion.isEmpty()) {
                pushPackage(options, remoteMachine, progressReportor, packageName);
                // The dry run must pass before the real install runs, so a failing test stops
                // before the install command is issued.
                dryRunInstallPackage(packageManager, options, remoteMachine, progressReportor, packageName);
                installPackage(packageManager, options, remoteMachine, progressReportor, packageName);
                postInstallUpgrade(options, progressReportor, metaService, remoteMachine);
                log.info("Done");
            } else {
                PackageInfo chosenPackageInfo = packageManager.packageInfoFromFileName(packageName);
                // A compareVersion result of 0 or less means the local file is not newer than what
                // is installed, so nothing is pushed or changed; only a strictly newer file
                // triggers the upgrade.
                if (chosenPackageInfo.compareVersion(existingVersion) <= 0) {
                    log.info("Existing package is up to date");
                } else {
                    pushPackage(options, remoteMachine, progressReportor, packageName);
                    // The upgrade path uses the package manager's upgrade command and skips the
                    // dry run.
                    upgradePackage(packageManager, options, remoteMachine, progressReportor, packageName);
                    postInstallUpgrade(options, progressReportor, metaService, remoteMachine);
                    log.info("Upgrade to newer DT version done");
                }
            }
        } catch (InstallException e) {
            // Step failures are already InstallExceptions with specific messages, so they pass
            // through unchanged instead of being wrapped again.
            throw e;
        } catch (Exception e) {
            // Any other exception, for example from connect or the factory, is wrapped with its
            // own message appended.
            String message = "Failed to install: " + e.getMessage();
            throw new InstallException(message, e);
        } finally {
            try {
                remoteMachine.disconnect();
            } catch (IOException e) {
                // A failed disconnect is only logged, so it cannot replace the install result or
                // the exception already being thrown.
                log.warn("Failed to disconnect from  " + options.getServerName(), e);
            }
        }
    }

    /**
     * Shared tail of both install and upgrade: accept the EULA, set the activation code, grant
     * access, then start the service; the first step that throws stops the rest.
     */
    private void postInstallUpgrade(InstallationOptions options, ProgressReportor progressReportor,
            IMetaservice metaService, RemoteMachine remoteMachine) throws InstallException {
        acceptEula(remoteMachine, progressReportor);
        setActivationCode(options, remoteMachine, progressReportor);
        grantUserDTAdministratorAccess(options, remoteMachine, progressReportor);
        startDTService(options, remoteMachine, progressReportor, metaService);
    }

    private void upgradePackage(PackageManager packageManager, InstallationOptions options, RemoteMachine remoteMachine,
            ProgressReportor progressReportor, String packageName) throws InstallException {
        log.info("upgrade package:" + packageName);
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "Executing installer");
        // The path is the normalised temporary directory plus the file name; for example a
        // directory given as "/tmp" has become "/tmp/", giving "/tmp/<package file>".
        String commandLine = packageManager.upgradeUsingCommandLine(options.getTemporaryInstallerFileDirectory() + packageName);
        try {
            CommandResult commandResult = remoteMachine.executeAsSuperuser(commandLine);
            // A non-zero exit becomes an exception carrying command, code, stderr and stdout,
            // which the catch below wraps as the cause of the InstallException.
            if (commandResult.getReturnCode() != 0) {
                String message = "Command: " + commandLine + "\nReturn code: " + commandResult.getReturnCode() + "\nError: "
                        + commandResult.getError() + "\nOutput: " + commandResult.getOutput();
                throw new Exception(message);
            }
        } catch (Exception e) {
            String message = "Failed to upgrade package";
            throw new InstallException(message, e);
        }
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "Remote execution successful");

    }

    private void startDTService(InstallationOptions options, RemoteMachine remoteMachine,
            ProgressReportor progressReportor, final IMetaservice metaService) throws InstallException {
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "Starting service");
        // nohup stops a hangup from the SSH session from ending the started process.
        String commandLine = "nohup service " + SERVICE_NAME + " start";
        try {
            CommandResult commandResult = remoteMachine.executeAsSuperuser(commandLine);
            if (commandResult.getReturnCode() != 0) {
                String message = "Command: " + commandLine + "\nReturn code: " + commandResult.getReturnCode() + "\nError: "
                        + commandResult.getError() + "\nOutput: " + commandResult.getOutput();
                throw new Exception(message);
            }
            // A zero exit code alone is not taken as success; the service must also answer a
            // getServiceTags call through the metaservice proxy.
            Callable<Object> tryToContactMetaservice = new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    metaService.getServiceTags();
                    return null;
                }
            };
            // The probe runs through a Retry built with the SOFT5MIN limit and SOAPFaultException
            // as its configured exception class; whatever runner.run finally throws is reported as
            // a start failure.
            final Retry runner = RetryFactory.build(RetryFactory.Limit.SOFT5MIN, new Class[] { SOAPFaultException.class });
            runner.run(tryToContactMetaservice);
        } catch (Exception e) {
            String message = "Failed to start service";
            throw new InstallException(message, e);
        }
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "Service started successfully");
    }

    private String checkInstalledVersion(PackageManager packageManager, RemoteMachine remoteMachine,
            ProgressReportor progressReportor) throws InstallException {
        String version = "";
        log.info("checkInstalledVersion");
        reportProgress(progressReportor, Step.CHECK_EXISTING_INSTALL, "Checking installed version");
        String commandLine = packageManager.generateQueryInstalledVersionCommandLine();
        try {
            // Runs without superuser rights, as a plain query.
            CommandResult commandResult = remoteMachine.execute(commandLine);
            // A non-zero exit, such as when the package is not installed, leaves version empty
            // instead of failing; only an exception from execute or the parser aborts.
            if (commandResult.getReturnCode() == 0) {
                version = packageManager.parseQueryInstalledVersionResult(commandResult.getOutput());
            }
        } catch (Exception e) {
            String message = "Failed to check installed version";
            throw new InstallException(message, e);
        }
        reportProgress(progressReportor, Step.CHECK_EXISTING_INSTALL, "Installed version checked successfully");
        return version;
    }

    private void grantUserDTAdministratorAccess(InstallationOptions options, RemoteMachine remoteMachine,
            ProgressReportor progressReportor) throws InstallException {
        String userName = options.getUserName();
        // For root the grant step is skipped entirely, with no command and no progress report.
        if (userName.equals("root")) {
            return;
        }
        log.info("grantUserDTAdministratorAccess");
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "Granting user " + userName + " Administrator Access");
        // The user name is single-quoted so shell metacharacters in it reach DTSetup as literal
        // text.
        String commandLine = "DTSetup -a " + shellQuote(userName);
        try {
            CommandResult commandResult = remoteMachine.executeAsSuperuser(commandLine);
            if (commandResult.getReturnCode() != 0) {
                String message = "Command: " + commandLine + "\nReturn code: " + commandResult.getReturnCode() + "\nError: "
                        + commandResult.getError() + "\nOutput: " + commandResult.getOutput();
                throw new Exception(message);
            }
        } catch (Exception e) {
            String message = "Failed to grant user " + userName + " Administrator Access";
            throw new InstallException(message, e);
        }
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "Granted user " + userName + " Administrator Access successfully");
    }

    private void setActivationCode(InstallationOptions options, RemoteMachine remoteMachine,
            ProgressReportor progressReportor) throws InstallException {
        log.info("setActivationCode");
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "Setting activation code");
        // Only the first activation code is used; validateOptions guarantees at least one entry,
        // so get(0) is in range.
        String commandLine = "DTSetup -k " + shellQuote(options.getActivationCodes().get(0));
        try {
            CommandResult commandResult = remoteMachine.executeAsSuperuser(commandLine);
            if (commandResult.getReturnCode() != 0) {
                String message = "Command: " + commandLine + "\nReturn code: " + commandResult.getReturnCode() + "\nError: "
                        + commandResult.getError() + "\nOutput: " + commandResult.getOutput();
                throw new Exception(message);
            }
        } catch (Exception e) {
            String message = "Failed to set activation code";
            throw new InstallException(message, e);
        }
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "Activation code set successfully");
    }

    private void acceptEula(RemoteMachine remoteMachine, ProgressReportor progressReportor) throws InstallException {
        log.info("acceptEula");
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "Accepting EULA");
        // A fixed command with no user input, so no quoting is needed.
        String commandLine = "DTSetup -E YES";
        try {
            CommandResult commandResult = remoteMachine.executeAsSuperuser(commandLine);
            if (commandResult.getReturnCode() != 0) {
                String message = "Command: " + commandLine + "\nReturn code: " + commandResult.getReturnCode() + "\nError: "
                        + commandResult.getError() + "\nOutput: " + commandResult.getOutput();
                throw new Exception(message);
            }
        } catch (Exception e) {
            String message = "Failed to accept EULA";
            throw new InstallException(message, e);
        }
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "EULA accepted successfully");
    }

    private void dryRunInstallPackage(PackageManager packageManager, InstallationOptions options, RemoteMachine remoteMachine,
            ProgressReportor progressReportor, String packageName) throws InstallException {
        log.info("Dry run installPackage:" + packageName);
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "Executing installer in dry-run mode");
        String commandLine = packageManager.generateDryRunInstallCommandLine(options
                .getTemporaryInstallerFileDirectory() + packageName);
        try {
            CommandResult commandResult = remoteMachine.executeAsSuperuser(commandLine);
            if (commandResult.getReturnCode() != 0) {
                // On failure the trimmed stderr is shown to the reporter, then a 15 second pause
                // precedes the throw; an interruption of that sleep is caught below and also
                // becomes an InstallException.
                reportProgress(progressReportor,Step.REMOTE_EXECUTE,  commandResult.getError().trim());
                log.error(commandResult.getError());
                Thread.sleep(15000);
                String message = "Command: " + commandLine + "\nReturn code: " + commandResult.getReturnCode() + "\nError: "
                        + commandResult.getError() + "\nOutput: " + commandResult.getOutput();
                throw new Exception(message);
            }
        } catch (Exception e) {
            // The message matches installPackage's, so a failed dry run reads as a failed install;
            // the command details are in the cause.
            String message = "Failed to install package";
            throw new InstallException(message, e);
        }
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "Test remote package install successful");
        
    }

    private void installPackage(PackageManager packageManager, InstallationOptions options, RemoteMachine remoteMachine,
            ProgressReportor progressReportor, String packageName) throws InstallException {
        log.info("installPackage:" + packageName);
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "Executing installer");
        String commandLine = packageManager.generateInstallCommandLine(options.getTemporaryInstallerFileDirectory()
                + packageName);
        try {
            // Runs as superuser; a non-zero exit aborts before any configuration step.
            CommandResult commandResult = remoteMachine.executeAsSuperuser(commandLine);
            if (commandResult.getReturnCode() != 0) {
                String message = "Command: " + commandLine + "\nReturn code: " + commandResult.getReturnCode() + "\nError: "
                        + commandResult.getError() + "\nOutput: " + commandResult.getOutput();
                throw new Exception(message);
            }
        } catch (Exception e) {
            String message = "Failed to install package";
            throw new InstallException(message, e);
        }
        reportProgress(progressReportor, Step.REMOTE_EXECUTE, "Remote execution successful");
    }

    private void pushPackage(InstallationOptions options, RemoteMachine remoteMachine, ProgressReportor progressReportor,
            String packageName) throws InstallException {
        // Local source path, PACKAGE_LOCATION plus the chosen file name; the file is copied into
        // the remote temporary directory.
        String fullPackageName = PACKAGE_LOCATION + packageName;
        log.info("pushPackage:" + fullPackageName);
        reportProgress(progressReportor, Step.PUSH_FILES, "Pushing " + fullPackageName);
        try {
            remoteMachine.pushFiles(options.getTemporaryInstallerFileDirectory(), Arrays.asList(fullPackageName));
        } catch (SCPException e) {
            if (!Strings.isNullOrEmpty(e.getMessage())) {
                String message = e.getMessage().trim();
                log.error("Failed to push files. " + message);
                // A full remote disk gets a progress message naming the target directory and a 15
                // second pause; an interruption of that pause is ignored and the exception is
                // still thrown.
                if (e.getMessage().contains("No space left on device")) {
                    String consoleMessage = "Failed to push files as there is no space left on device at " + 
                                             options.getTemporaryInstallerFileDirectory();
                    reportProgress(progressReportor, Step.PUSH_FILES, consoleMessage);
                    try {
                        Thread.sleep(15000);
                    } catch (InterruptedException e1) {
                    }
                }
                throw new InstallException(message, e);
            }
            // With a null or empty SCP message a generic text is used instead.
            throw new InstallException("Failed to push files", e);
        } catch (Exception e) {
            // nullToEmpty keeps a null message from appearing as the text "null".
            String message = "Failed to push files. " + Strings.nullToEmpty(e.getMessage()).trim();
            throw new InstallException(message, e);
        }
        reportProgress(progressReportor, Step.PUSH_FILES, "File pushed successfully");
    }

    private String choosePackage(PackageManager packageManager) throws InstallException {
        log.info("choosePackage");
        // Candidates are local files whose names start with the manager's package name and end
        // with its suffix.
        final List<String> packageList = retrieveAvailablePackages(PACKAGE_LOCATION, packageManager.getDtPackageName(),
                packageManager.getPackageSuffix());
        // An empty list also covers a missing PACKAGE_LOCATION directory, because
        // retrieveAvailablePackages then returns no names.
        if (packageList.isEmpty()) {
            String message = "No package found at " + PACKAGE_LOCATION;
            throw new InstallException(message);
        }
        // The manager picks a file for the remote architecture; an empty result means no candidate
        // matched.
        String packageName = packageManager.choosePackage(packageList);
        if (packageName.isEmpty()) {
            String message = "No package found for source OS platform";
            throw new InstallException(message);

        }
        return packageName;
    }

    /**
     * Progress reporting is optional: a null reporter makes every report a no-op.
     */
    private void reportProgress(final ProgressReportor progressReportor, final Step step, final String message) {
        if (progressReportor == null) {
            return;
        }
        progressReportor.report(step, message);
    }

    private static List<String> retrieveAvailablePackages(String packageLocation, final String packageNamePrefix,
            final String packageNameSuffix) {
        List<String> packageList = new ArrayList<String>();
        File file = new File(packageLocation);
        // A missing path or a plain file yields an empty list instead of an error.
        if (file.exists() && file.isDirectory()) {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(packageNamePrefix) && name.endsWith(packageNameSuffix);
                }
            };
            // The list is fixed-size and keeps the order File.list returns, which that API does
            // not guarantee.
            packageList = Arrays.asList(file.list(filter));
        }
        return packageList;
    }

    private static void validateOptions(InstallationOptions options) {
        argumentNotNull(options, "options");
        // Null values throw NullPointerException and empty strings IllegalArgumentException, each
        // carrying the option's name.
        argumentNotNullOrEmpty(options.getServerName(), "ServerName");
        argumentNotNullOrEmpty(options.getUserName(), "UserName");
        argumentNotNullOrEmpty(options.getPassword(), "Password");
        String temporaryInstallerFileDirectory = options.getTemporaryInstallerFileDirectory();
        argumentNotNullOrEmpty(temporaryInstallerFileDirectory, "TemporaryInstallerFileDirectory");
        // Mutates the caller's options so later code can join directory and file name directly.
        if (!temporaryInstallerFileDirectory.endsWith("/")) {
            temporaryInstallerFileDirectory += "/";
            options.setTemporaryInstallerFileDirectory(temporaryInstallerFileDirectory);
        }
        argumentNotNull(options.getActivationCodes(), "ActivationCodes");
        // The list must be non-empty because setActivationCode reads its first element.
        if (options.getActivationCodes().size() < 1) {
            throw new IllegalArgumentException("ActivationCodes");
        }
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen); for example ab'c becomes 'ab'\''c'. A null value becomes the text null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private static void argumentNotNull(Object argumentValue, String argumentName) {
        if (argumentValue == null) {
            // Null arguments surface as NullPointerException named after the argument, not as
            // IllegalArgumentException.
            throw new NullPointerException(argumentName);
        }
    }

    private static void argumentNotNullOrEmpty(String argumentValue, String argumentName) {
        argumentNotNull(argumentValue, argumentName);
        if (argumentValue.length() == 0) {
            throw new IllegalArgumentException(argumentName);
        }
    }

    /**
     * Fills distribution and version from lsb_release output and the architecture from the remote
     * platform string; a non-zero exit or any exception from parsing or mapping is wrapped as
     * InstallException.
     */
    protected OsInfo retrieveOsInfo(RemoteMachine remoteMachine, ProgressReportor progressReportor) throws InstallException {
        OsInfo osInfo = new OsInfo();
        log.info("retrieveSourceOsInfo");
        reportProgress(progressReportor, Step.CHECK_EXISTING_INSTALL, "Retrieving source operating system info");
        String commandLine = "lsb_release --all";
        try {
            CommandResult commandResult = remoteMachine.execute(commandLine);
            if (commandResult.getReturnCode() != 0) {
                String message = "Command: " + commandLine + "\nReturn code: " + commandResult.getReturnCode() + "\nError: "
                        + commandResult.getError() + "\nOutput: " + commandResult.getOutput();
                throw new Exception(message);
            }
            LsbRelease lsbRelease = new LsbRelease();
            // Output is split on newlines so LsbRelease can parse it line by line.
            lsbRelease.parse(Arrays.asList(commandResult.getOutput().split("\n")));
            lsbRelease.fillOsInfo(osInfo);
            // An unknown platform string makes OsArchFromPlatformString throw, which also ends up
            // as this method's InstallException.
            osInfo.setArch(OsArchFromPlatformString(remoteMachine.getPlatform()));

        } catch (Exception e) {
            String message = "Failed to retrieve source operating system info";
            throw new InstallException(message, e);
        }
        reportProgress(progressReportor, Step.CHECK_EXISTING_INSTALL, "Retrieved source operating system inofo successfully");
        return osInfo;
    }

    /**
     * Only Red Hat with major version 4 is rejected; every other distribution and version passes.
     */
    static boolean isOsSupported(OsInfo osInfo) {
        // We do not support RHEL 4
        if (osInfo.getDistro() == OsInfo.Distributor.RED_HAT && osInfo.getMajor() == 4) {
            return false;
        }
        return true;
    }

    /**
     * Maps the platform string exactly: "x86_64" to X86_64 and "i686" to X86_32; any other value,
     * including null, throws IllegalArgumentException.
     */
    public static OsInfo.OsArch OsArchFromPlatformString(String platform) {
        if ("x86_64".equals(platform)) {
            return OsInfo.OsArch.X86_64;
        }
        if ("i686".equals(platform)) {
            return OsInfo.OsArch.X86_32;
        }
        throw new IllegalArgumentException("Unknown platform: " + platform);
    }
}
