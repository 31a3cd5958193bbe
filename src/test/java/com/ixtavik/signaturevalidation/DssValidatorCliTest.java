/*
 * Checks the validator's command-line handling end to end by launching it in a child JVM through
 * ChildJvm.validator and inspecting exit codes, both output streams and the JSON report. Each test
 * writes its own one-page unsigned PDF with PDFBox into a per-test JUnit temporary folder. The
 * only network address used is a loopback list URL in the keystore test.
 */
package com.ixtavik.signaturevalidation;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DssValidatorCliTest {
	@TempDir
	File temporary;

	@Test
	void argumentErrorsExitWithTwoAndPrintOnlyTheirMessage() throws Exception {
		// Every run gets a cache directory inside the per-test temporary folder.
		final String cache = new File(temporary, "cache").getPath();
		final File pdf = unsignedPdf();
		assertError("Input file is required", "--cache-dir", cache);
		// Giving the temporary folder itself as input must produce the same message as giving no
		// input, so a directory does not count as an input file.
		assertError("Input file is required", "--input", temporary.getPath(), "--cache-dir", cache);
		assertError("Unknown argument: --colour", "--input", pdf.getPath(), "--cache-dir", cache, "--colour");
		// --file-type is the last argument here, so it has no value to take.
		assertError("Missing value for --file-type", "--input", pdf.getPath(), "--cache-dir", cache, "--file-type");
	}

	@Test
	void pdfWithoutSignatureReportsNoSignature() throws Exception {
		final String pdf = unsignedPdf().getPath();
		final ChildJvm run = ChildJvm.validator("--input", pdf, "--file-type", "PDF", "--cache-dir", new File(temporary, "cache").getPath());
		assertEquals(0, run.exitCode, run.stderr);
		final JsonNode report = run.report();
		assertEquals("pdf", report.get("fileType").asText());
		assertEquals("no_signature", report.get("status").asText());
		assertEquals("No signature found", report.get("secondaryText").asText());
		assertEquals(0, report.get("signatureCount").asInt());
		assertTrue(report.get("signatures").isArray() && report.get("signatures").isEmpty());

		// Runs again on the same PDF with a file type the report is expected to show as unknown.
		final ChildJvm text = ChildJvm.validator("--input", pdf, "--file-type", "txt", "--cache-dir", new File(temporary, "cache").getPath());
		assertEquals("unknown", text.report().get("fileType").asText());
	}

	@Test
	void onlineWithMissingKeystoreNamesItsPath() throws Exception {
		final String keystore = new File(temporary, "absent.p12").getPath();
		// The keystore file is never created, so this online run must end as an argument error
		// before producing any report.
		final ChildJvm run = ChildJvm.validator("--input", unsignedPdf().getPath(), "--network", "online", "--oj-keystore", keystore,
			"--lotl-url", "http://127.0.0.1:9/lotl.xml", "--cache-dir", new File(temporary, "cache").getPath());
		assertEquals(2, run.exitCode);
		assertEquals("", run.stdout);
		assertTrue(run.stderr.contains(keystore), run.stderr);
	}

	/**
	 * An argument error must exit with 2, leave standard output empty and name the message on
	 * standard error. The message also labels the first two assertions.
	 */
	private void assertError(final String message, final String... arguments) throws Exception {
		final ChildJvm run = ChildJvm.validator(arguments);
		assertEquals(2, run.exitCode, message);
		assertEquals("", run.stdout, message);
		assertTrue(run.stderr.contains(message), run.stderr);
	}

	/**
	 * Each call overwrites unsigned.pdf in the temporary folder with a new, empty one-page PDF.
	 */
	private File unsignedPdf() throws Exception {
		final File pdf = new File(temporary, "unsigned.pdf");
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(pdf);
		}
		return pdf;
	}
}
