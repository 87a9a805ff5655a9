/*
 * Runs RunPushInstaller in a separate JVM and checks the exit code and printed text for bad
 * command lines, so main's System.exit cannot end the test run.
 */
package com.selretec.pushinstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RunPushInstallerTest {

	/** Runs main in a process of its own, since it calls System.exit; returns exit code and output. */
	static String[] run(String... args) throws IOException, InterruptedException {
		// The four fixed words before the arguments are the java binary, -cp, this JVM's classpath
		// and the main class name.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = RunPushInstaller.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		// Error output is merged, so usage and error text land in one string. All output is read
		// before waitFor, so the child is not stalled by a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(process.waitFor()), output };
	}

	@Test
	void missingOptionsPrintUsageAndExit1() throws Exception {
		String[] result = run("-os", "linux");
		assertEquals("1", result[0]);
		// The missing options are named in this order, and usage follows.
		assertTrue(result[1].contains("Missing required options: server, user, password, tmp, ac"), result[1]);
		assertTrue(result[1].contains("usage:"), result[1]);
	}

	@Test
	void unknownOsExits1() throws Exception {
		// All required options are given, so only the os value can cause the failure.
		String[] result = run("-os", "solaris", "-server", "localhost", "-user", "u", "-password", "p",
				"-tmp", "/tmp", "-ac", "code");
		assertEquals("1", result[0]);
		assertTrue(result[1].contains("Unknown OS type: solaris"), result[1]);
	}

}
