/*
 * Runs the validator on documents produced by TrustServices and checks the JSON report for each
 * signed case, both offline and online. Before any test runs, one TrustServices process is started
 * from source in a child JVM. It writes its documents and keystore into a shared static folder,
 * then prints the LOTL URL as its first line, and every run is pointed at that URL. validate
 * assembles the arguments common to all runs, so each test names only the network mode, document,
 * file type and any extra options. check picks one labelled check out of a signature. The child
 * keeps serving until AfterAll destroys it.
 */
package com.ixtavik.signaturevalidation;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The signed-document jobs, offline and online, on the files of the stand-in trust services (stubs/TrustServices.java). */
class SignedDocumentsTest {
	@TempDir
	static File temporary;

	private static Process trustServices;
	private static String lotlUrl;
	private static File documents;

	@BeforeAll
	static void startTrustServices() throws Exception {
		documents = new File(temporary, "served");
		// The source file path is relative, so the tests need the project root as working
		// directory. The child's standard error is passed through to this process.
		trustServices = ChildJvm.java("stubs/TrustServices.java", documents.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the child prints its first line, which TrustServices does only after
		// writing every file and starting its server. readLine gives null if the child exits
		// first.
		lotlUrl = new BufferedReader(new InputStreamReader(trustServices.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertNotNull(lotlUrl, "the stand-in trust services did not start");
	}

	@AfterAll
	static void stopTrustServices() {
		trustServices.destroy();
	}

	@Test
	void offlineGoodPadesTIsIndeterminateWithoutInternet() throws Exception {
		final JsonNode report = validate("offline", "good-pades-t.pdf", "pdf");
		assertEquals("indeterminate", report.get("status").asText());
		assertEquals("No internet connection. Trust, revocation, timestamp, and qualification checks could not be completed.", report.get("secondaryText").asText());
		final JsonNode signature = report.get("signatures").get(0);
		assertEquals("Good Signer", signature.get("signer").asText());
		assertEquals("Good Company", signature.get("organization").asText());
		assertEquals("PAdES-BASELINE-T", signature.get("signatureFormat").asText());
		assertEquals("1 out of 1", signature.get("signaturePosition").asText());
		final List<String> labels = new ArrayList<>();
		signature.get("checks").forEach(check -> labels.add(check.get("label").asText()));
		assertEquals(Arrays.asList("Document integrity", "Certificate validity", "Revocation status", "Timestamp", "Trust chain", "Qualified status"), labels);
		// Offline, these three checks all report the same missing-internet value.
		for (final String label : Arrays.asList("Revocation status", "Timestamp", "Trust chain")) {
			assertEquals("Internet unavailable", check(signature, label).get("value").asText());
		}
	}

	@Test
	void offlineXadesReportsXmlFormat() throws Exception {
		final JsonNode report = validate("offline", "good-xades-b.xml", "xml");
		assertEquals("xml", report.get("fileType").asText());
		assertEquals("XAdES-BASELINE-B", report.get("signatures").get(0).get("signatureFormat").asText());
	}

	@Test
	void changedXadesIsInvalidAndModified() throws Exception {
		// Copies the signed XAdES document with the signed amount changed and the signature left
		// as is. The assertion first makes sure the text to replace is present, since otherwise
		// the copy would be identical to the original.
		final String signed = Files.readString(new File(documents, "good-xades-b.xml").toPath());
		assertTrue(signed.contains("<amount>100</amount>"));
		Files.writeString(new File(documents, "changed-xades-b.xml").toPath(), signed.replace("<amount>100</amount>", "<amount>900</amount>"));
		final JsonNode report = validate("online", "changed-xades-b.xml", "xml");
		assertEquals("invalid", report.get("status").asText());
		assertEquals("The document has been modified after signing.", report.get("secondaryText").asText());
		final JsonNode integrity = check(report.get("signatures").get(0), "Document integrity");
		assertEquals("failed", integrity.get("state").asText());
		assertEquals("Modified after signing", integrity.get("value").asText());
	}

	@Test
	void onlineGoodPadesTIsValidAndCachesTheLists() throws Exception {
		final File cache = new File(temporary, "online-cache");
		// A second --cache-dir follows the shared one added by validate. The assertion at the end
		// expects both lists to appear in this new directory.
		final JsonNode report = validate("online", "good-pades-t.pdf", "pdf", "--cache-dir", cache.getPath());
		assertEquals("valid", report.get("status").asText());
		assertEquals("The document has a valid signature.", report.get("secondaryText").asText());
		final JsonNode signature = report.get("signatures").get(0);
		assertEquals("Not revoked", check(signature, "Revocation status").get("value").asText());
		assertEquals("Verified", check(signature, "Timestamp").get("value").asText());
		assertEquals("Verified", check(signature, "Trust chain").get("value").asText());
		final JsonNode chain = signature.get("certificateChain");
		// The last entry of the reported chain is taken as the root.
		final JsonNode root = chain.get(chain.size() - 1);
		assertEquals("Stand-in Root CA", root.get("subject").asText());
		assertTrue(root.get("trusted").asBoolean());
		final List<String> cached = Arrays.asList(cache.list());
		// One cached file name must end in lotl_xml and another in _tl_xml. A name ending in
		// lotl_xml does not end in _tl_xml, so the two matches are distinct.
		assertTrue(cached.stream().anyMatch(name -> name.endsWith("lotl_xml")) && cached.stream().anyMatch(name -> name.endsWith("_tl_xml")), cached.toString());
	}

	@Test
	void onlineListsSignedByAnUnannouncedKeyAreNotTrusted() throws Exception {
		// A second --oj-keystore names resources/oj-keystore.p12 relative to the working
		// directory, after the keystore that holds the list signer. With it, the test expects the
		// chain's root to be untrusted and the status to be indeterminate.
		final JsonNode report = validate("online", "good-pades-t.pdf", "pdf", "--oj-keystore", "resources/oj-keystore.p12");
		assertEquals("indeterminate", report.get("status").asText());
		final JsonNode chain = report.get("signatures").get(0).get("certificateChain");
		assertFalse(chain.get(chain.size() - 1).get("trusted").asBoolean());
	}

	@Test
	void onlineSignerRevokedBeforeTheContentTimestampIsInvalidButNotModified() throws Exception {
		// This document's content timestamp comes after the revocation date in the CRL, and its
		// content is unchanged, so integrity stays Verified while the overall result is invalid.
		final JsonNode report = validate("online", "revoked-pades-t.pdf", "pdf");
		assertEquals("invalid", report.get("status").asText());
		assertEquals("The document has an invalid signature.", report.get("secondaryText").asText());
		final JsonNode signature = report.get("signatures").get(0);
		assertEquals("Verified", check(signature, "Document integrity").get("value").asText());
		assertEquals("failed", check(signature, "Qualified status").get("state").asText());
	}

	@Test
	void onlineTimestampOfAnUnlistedAuthorityIsNotVerified() throws Exception {
		// This PDF is timestamped by a TSA whose root is not named in the trusted list.
		final JsonNode timestamp = check(validate("online", "unlisted-tsa-pades-t.pdf", "pdf").get("signatures").get(0), "Timestamp");
		assertEquals("not_checked", timestamp.get("state").asText());
		assertEquals("Couldn't check", timestamp.get("value").asText());
	}

	@Test
	void onlineRevokedSignerIsRevokedWithoutTimestamp() throws Exception {
		// A PAdES-B signature has no signature timestamp, so the timestamp check reports Not
		// present rather than a failure.
		final JsonNode signature = validate("online", "revoked-pades-b.pdf", "pdf").get("signatures").get(0);
		final JsonNode revocation = check(signature, "Revocation status");
		assertEquals("failed", revocation.get("state").asText());
		assertEquals("Revoked", revocation.get("value").asText());
		final JsonNode timestamp = check(signature, "Timestamp");
		assertEquals("not_checked", timestamp.get("state").asText());
		assertEquals("Not present", timestamp.get("value").asText());
	}

	@Test
	void onlineTwoSignaturesAreNumberedAndIndeterminate() throws Exception {
		// This is the good PAdES-T document with a second PAdES-B signature by the revoked signer
		// added on top.
		final JsonNode report = validate("online", "good-then-revoked.pdf", "pdf");
		assertEquals(2, report.get("signatureCount").asInt());
		assertEquals("1 out of 2", report.get("signatures").get(0).get("signaturePosition").asText());
		assertEquals("2 out of 2", report.get("signatures").get(1).get("signaturePosition").asText());
		assertEquals("indeterminate", report.get("status").asText());
	}

	/**
	 * Puts the per-test extras after the shared arguments: the served LOTL URL, a cache directory
	 * shared by all tests, and the keystore written by TrustServices. Any non-zero exit fails the
	 * test and shows the child's standard error.
	 */
	private static JsonNode validate(final String network, final String document, final String fileType, final String... more) throws Exception {
		final List<String> arguments = new ArrayList<>(Arrays.asList("--input", new File(documents, document).getPath(), "--file-type", fileType,
			"--network", network, "--lotl-url", lotlUrl, "--cache-dir", new File(temporary, "cache").getPath(),
			"--oj-keystore", new File(documents, "oj-keystore.p12").getPath()));
		arguments.addAll(Arrays.asList(more));
		final ChildJvm run = ChildJvm.validator(arguments.toArray(new String[0]));
		assertEquals(0, run.exitCode, run.stderr);
		return run.report();
	}

	/**
	 * Returns the first check with the given label and fails the test if there is none.
	 */
	private static JsonNode check(final JsonNode signature, final String label) {
		for (final JsonNode check : signature.get("checks")) {
			if (label.equals(check.get("label").asText())) {
				return check;
			}
		}
		throw new AssertionError("no check " + label);
	}
}
