/*
 * Command-line entry point. It parses arguments with Commons CLI, chooses a Windows or Linux
 * PushInstaller from the -os value, copies the server, user, password, temporary directory and
 * activation codes into InstallationOptions, and runs the install with a proxy factory wired to a
 * CXFAdapter. ConsoleProgressReportor prints progress to standard output. Bad arguments or an
 * unknown OS print an error and exit with status 1. An InstallException from the install
 * propagates out of main.
 */
package com.selretec.pushinstall;

import com.selretec.common.proxy.CXFAdapter;
import com.selretec.common.proxy.CommAdapter;
import com.selretec.common.proxy.OpenProxyFactory;
import com.selretec.common.proxy.ProxyFactory;
import com.selretec.pushinstall.PushInstaller.Step;
import com.selretec.pushinstall.linux.PushInstallerLinux;
import com.selretec.pushinstall.win.PushInstallerWin;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class RunPushInstaller {

	/**
	 * All six value options are marked required, so parsing fails if any is missing. -help takes
	 * no argument, so -help on its own still fails parsing and ends up in the usage branch of
	 * main.
	 */
	private static Options setUpOptions() {
		Options opts = new Options();
		opts.addOption(new Option( "help", "print this message" ));

		// OptionBuilder works through static state, hence the suppressed warning. Each chain ends
		// in create, which resets that state before the next option is built.
		@SuppressWarnings("static-access")
		Option osOption = OptionBuilder.isRequired().withArgName( "ostype" )
		.hasArg().withDescription( "the OS type, either windows or linux" ).create( "os" );
		opts.addOption(osOption);

		@SuppressWarnings("static-access")
		Option serverOption = OptionBuilder.isRequired().withArgName( "server" )
		.hasArg().withDescription( "the source server" ).create( "server" );
		opts.addOption(serverOption);

		@SuppressWarnings("static-access")
		Option userOption = OptionBuilder.isRequired().withArgName( "user" )
		.hasArg().withDescription( "the user to connect to the source server" ).create( "user" );
		opts.addOption(userOption);

		@SuppressWarnings("static-access")
		Option passwordOption = OptionBuilder.isRequired().withArgName( "password" )
		.hasArg().withDescription( "the password to connect to the source server" ).create( "password" );
		opts.addOption(passwordOption);

		@SuppressWarnings("static-access")
		Option tmpOption = OptionBuilder.isRequired().withArgName( "tmpdir" )
		.hasArg().withDescription( "the temporary installer file directory on the source server" ).create( "tmp" );
		opts.addOption(tmpOption);

		// Each -ac occurrence takes one argument. Repeating the flag passes several codes, which
		// getOptionValues later collects in order.
		@SuppressWarnings("static-access")
		Option acOption = OptionBuilder.isRequired().withArgName( "code" )
		.hasArg().withDescription( "the activation code to apply to the source server" ).create( "ac" );
		opts.addOption(acOption);

		return opts;
	}

	public static void main(String[] args) throws InstallException {

		Options options = setUpOptions();
		CommandLineParser parser = new GnuParser();
		CommandLine line = null;
    	// Both objects are built before parsing, and the same factory is handed to whichever
    	// installer is chosen.
    	CommAdapter openCommAdapter = new CXFAdapter();
    	ProxyFactory openProxyFactory = new OpenProxyFactory();
    	openProxyFactory.setCommAdapter(openCommAdapter);

        try {
			line = parser.parse( options, args );
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("java com.selretec.uvra.domain.install.RunPushInstaller [options]", options);
			System.out.println("Examples:\n  RunPushInstaller -os windows");
			System.exit(1);
			return;
		}

        PushInstaller pushInstaller = null;
		String os = line.getOptionValue("os");
        // The match ignores case, so "WINDOWS" or "Linux" are accepted. Any other value exits with
        // status 1 before InstallationOptions is built.
        if (os.equalsIgnoreCase("windows")) {
        	pushInstaller = new PushInstallerWin();
        } else if (os.equalsIgnoreCase("linux")) {
        	pushInstaller = new PushInstallerLinux();
        } else {
        	System.err.println("Unknown OS type: " + os);
        	System.exit(1);
        	return;
        }

		InstallationOptions installationOption = new InstallationOptions();
		installationOption.setServerName(line.getOptionValue("server"));
		installationOption.setUserName(line.getOptionValue("user"));
		installationOption.setPassword(line.getOptionValue("password"));
		installationOption.setTemporaryInstallerFileDirectory(line.getOptionValue("tmp"));
		// -ac is required, so the array here is never null. Arrays.asList wraps it in a fixed-size
		// list backed by that array.
		installationOption.setActivationCodes(Arrays.asList(line.getOptionValues("ac")));

		PushInstaller.ProgressReportor progressReportor = new ConsoleProgressReportor();

		// This runs on the main thread. An InstallException is not caught here, so it ends the
		// program with its stack trace.
		pushInstaller.install(installationOption, progressReportor, openProxyFactory);

	}

	/**
	 * Prints each report as two lines: the step's enum name, then the message.
	 */
	static class ConsoleProgressReportor implements PushInstaller.ProgressReportor {

		public void report(Step step, String message) {
			System.out.println("Step: " + step);
			System.out.println("Message: " + message);
		}

	}

}
