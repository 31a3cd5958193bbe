/*
 * Starts a separate Java process with the same JDK and class path as the tests. java builds the
 * command for any main class or source file, and validator uses it to run DssValidatorCli and
 * collect its exit code, standard output and standard error. report then reads the collected
 * output as JSON.
 */
package com.ixtavik.signaturevalidation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs the validator, or the stand-in trust services, as a child JVM on the test class path. */
final class ChildJvm {
	final int exitCode;
	final String stdout;
	final String stderr;

	private ChildJvm(final int exitCode, final String stdout, final String stderr) {
		this.exitCode = exitCode;
		this.stdout = stdout;
		this.stderr = stderr;
	}

	static ProcessBuilder java(final String... arguments) {
		final List<String> command = new ArrayList<>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(arguments));
		return new ProcessBuilder(command);
	}

	static ChildJvm validator(final String... arguments) throws IOException, InterruptedException {
		final List<String> command = new ArrayList<>(Arrays.asList(DssValidatorCli.class.getName()));
		command.addAll(Arrays.asList(arguments));
		// Standard error goes to a temporary file rather than a pipe, so the child cannot stall on
		// a full error pipe while this method is still reading standard output.
		final File stderrFile = File.createTempFile("validator", ".err");
		stderrFile.deleteOnExit();
		final Process process = java(command.toArray(new String[0])).redirectError(stderrFile).start();
		// Reading to end of stream blocks until the child closes standard output, so the
		// three-minute timeout below only starts counting after that.
		final String stdout = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(3, TimeUnit.MINUTES), "validator did not finish");
		return new ChildJvm(process.exitValue(), stdout, Files.readString(stderrFile.toPath()));
	}

	JsonNode report() throws IOException {
		// Parses the captured standard output, so the validator's JSON report must be what it
		// wrote there.
		return new ObjectMapper().readTree(stdout);
	}
}
