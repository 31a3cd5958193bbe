/*
 * Turns a DSS validation `Reports` object into one JSON string that describes a document and each
 * of its signatures. `write` takes the simple report and the diagnostic data and fills in the
 * document-level fields: overall status, a summary sentence and counts. It then builds one object
 * per signature id, in report order, holding signer details, dates, the certificate chain and six
 * checks. The JSON is built by hand with two small string builders. A nested object or array is
 * rendered first and then inserted verbatim through `putRaw` or `addRaw`. The network mode string
 * gates the revocation, timestamp and trust checks and the summary text, and every method prints
 * its own name to standard error on entry.
 */
package com.ixtavik.signaturevalidation;

import eu.europa.esig.dss.diagnostic.CertificateWrapper;
import eu.europa.esig.dss.diagnostic.DiagnosticData;
import eu.europa.esig.dss.enumerations.CertificateStatus;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureQualification;
import eu.europa.esig.dss.jaxb.object.Message;
import eu.europa.esig.dss.simplereport.SimpleReport;
import eu.europa.esig.dss.simplereport.jaxb.XmlCertificate;
import eu.europa.esig.dss.simplereport.jaxb.XmlCertificateChain;
import eu.europa.esig.dss.simplereport.jaxb.XmlSignatureScope;
import eu.europa.esig.dss.simplereport.jaxb.XmlTimestamp;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Only static members are used from outside; `write` is the single entry point and every other
 * method is a private helper.
 */
public final class DssReportJsonWriter {
    /**
     * Private so no instance is ever created; it only logs.
     */
    private DssReportJsonWriter() {
        logEntry("[DssReportJsonWriter::DssReportJsonWriter]");
    }

    /**
     * Returns a JSON object whose keys appear in the fixed order of the calls below. `networkMode`
     * is written exactly as given, while `fileType` is reduced to `xml`, `pdf` or `unknown`.
     * `requiresOriginalFile` is always `false`.
     */
    public static String write(File inputFile, String fileType, String networkMode, Reports reports) {
        logEntry("[DssReportJsonWriter::write]");
        SimpleReport simpleReport = reports.getSimpleReport();
        DiagnosticData diagnosticData = reports.getDiagnosticData();
        List<String> signatureIds = simpleReport.getSignatureIdList();

        JsonObjectBuilder root = new JsonObjectBuilder();
        // The report's filename wins when it has non-whitespace text and is trimmed; otherwise the
        // input file's own name is used.
        root.put("documentName", firstNonBlank(simpleReport.getDocumentFilename(), inputFile.getName()));
        root.put("fileType", normalizedFileType(fileType));
        root.put("networkStatus", networkMode);
        // `status` runs again inside `secondaryText`, so both fields come from the same
        // per-signature indications.
        root.put("status", status(signatureIds, simpleReport));
        root.put("secondaryText", secondaryText(signatureIds, simpleReport, diagnosticData, networkMode));
        root.put("signaturesStatus", signaturesStatus(simpleReport));
        root.put("signatureCount", simpleReport.getSignaturesCount());
        root.put("validSignatureCount", simpleReport.getValidSignaturesCount());
        root.put("requiresOriginalFile", false);
        // `putRaw` is needed because `signatures` returns an already rendered array; `put` would
        // quote it as a string.
        root.putRaw("signatures", signatures(signatureIds, simpleReport, diagnosticData, networkMode));
        return root.toJson();
    }

    /**
     * Builds the signatures array in the order of the simple report's id list; an empty list gives
     * `[]`.
     */
    private static String signatures(List<String> signatureIds,
                                     SimpleReport simpleReport,
                                     DiagnosticData diagnosticData,
                                     String networkMode) {
        logEntry("[DssReportJsonWriter::signatures]");
        JsonArrayBuilder signatures = new JsonArrayBuilder();
        for (int index = 0; index < signatureIds.size(); index++) {
            String signatureId = signatureIds.get(index);
            // The index and total are passed so each entry can state its position.
            signatures.addRaw(signature(signatureId, index, signatureIds.size(), simpleReport, diagnosticData, networkMode));
        }
        return signatures.toJson();
    }

    /**
     * Renders one signature as a JSON object. Values missing from the reports become empty
     * strings, or `Unknown` for the qualification, rather than JSON null.
     */
    private static String signature(String signatureId,
                                    int index,
                                    int signatureCount,
                                    SimpleReport simpleReport,
                                    DiagnosticData diagnosticData,
                                    String networkMode) {
        logEntry("[DssReportJsonWriter::signature]");
        JsonObjectBuilder signature = new JsonObjectBuilder();
        SignatureQualification qualification = simpleReport.getSignatureQualification(signatureId);

        signature.put("id", signatureId);
        // The simple report's signer name is preferred. When it is blank, the readable name of the
        // signing certificate from the diagnostic data is used, and if there is no signing
        // certificate the result is empty.
        signature.put("signer", firstNonBlank(simpleReport.getSignedBy(signatureId), signerName(signatureId, diagnosticData)));
        signature.put("organization", signerOrganization(signatureId, diagnosticData));
        signature.put("signedOn", formatDate(simpleReport.getSigningTime(signatureId)));
        // The same `Unknown` fallback is used by `qualifiedStatusCheck`, which depends on that
        // exact text.
        signature.put("qualification", qualification == null ? "Unknown" : qualification.getReadable());
        signature.put("signatureFormat", stringValue(simpleReport.getSignatureFormat(signatureId)));
        signature.put("technicalIndication", stringValue(simpleReport.getIndication(signatureId)));
        signature.put("adesValidationDetails", adesValidationDetails(signatureId, simpleReport));
        // `claimedTime` is the signature date as recorded in the diagnostic data.
        signature.put("claimedTime", formatDate(diagnosticData.getSignatureDate(signatureId)));
        // When the simple report has no best signature time, this falls back to that same claimed
        // date, so the two fields can match; if both are null it is empty.
        signature.put("bestSignatureTime", formatDate(firstDate(simpleReport.getBestSignatureTime(signatureId), claimedSigningTime(signatureId, diagnosticData))));
        signature.put("maximumValidityTime", formatDate(simpleReport.getExtensionPeriodMax(signatureId)));
        // Positions are 1-based, so index 0 of 3 signatures gives `1 out of 3`.
        signature.put("signaturePosition", (index + 1) + " out of " + signatureCount);
        signature.put("signatureScope", signatureScope(signatureId, simpleReport));
        // Always written as an empty string.
        signature.put("byteRange", "");
        signature.putRaw("certificateChain", certificateChain(signatureId, simpleReport, diagnosticData));
        signature.putRaw("checks", checks(signatureId, simpleReport, diagnosticData, networkMode));

        return signature.toJson();
    }

    /**
     * Returns the same diagnostic signature date that `signature` writes as `claimedTime`; it may
     * be null.
     */
    private static Date claimedSigningTime(String signatureId, DiagnosticData diagnosticData) {
        logEntry("[DssReportJsonWriter::claimedSigningTime]");
        return diagnosticData.getSignatureDate(signatureId);
    }

    /**
     * Prefers the diagnostic chain, which carries organization and country. It falls back to the
     * simple report's chain, which has only a qualified name and a trust flag. If neither exists,
     * it returns `[]`.
     */
    private static String certificateChain(String signatureId,
                                           SimpleReport simpleReport,
                                           DiagnosticData diagnosticData) {
        logEntry("[DssReportJsonWriter::certificateChain]");
        JsonArrayBuilder chain = new JsonArrayBuilder();
        List<CertificateWrapper> certificates = diagnosticData.getSignatureCertificateChain(signatureId);

        // The early return means the simple report's chain is read only when the diagnostic chain
        // is empty.
        if (!certificates.isEmpty()) {
            for (CertificateWrapper certificate : certificates) {
                JsonObjectBuilder entry = new JsonObjectBuilder();
                // The readable name is trimmed when present; otherwise the distinguished name is
                // used, or an empty string if that is null.
                entry.put("subject", firstNonBlank(certificate.getReadableCertificateName(), certificate.getCertificateDN()));
                entry.put("organization", safe(certificate.getOrganizationName()));
                entry.put("country", safe(certificate.getCountryName()));
                entry.put("trusted", certificate.isTrusted());
                chain.addRaw(entry.toJson());
            }
            return chain.toJson();
        }

        // Fallback entries keep the same four keys, with empty organization and country, so every
        // chain entry has one shape.
        XmlCertificateChain simpleChain = simpleReport.getCertificateChain(signatureId);
        if (simpleChain != null) {
            for (XmlCertificate certificate : simpleChain.getCertificate()) {
                JsonObjectBuilder entry = new JsonObjectBuilder();
                entry.put("subject", safe(certificate.getQualifiedName()));
                entry.put("organization", "");
                entry.put("country", "");
                entry.put("trusted", certificate.isTrusted());
                chain.addRaw(entry.toJson());
            }
        }
        return chain.toJson();
    }

    private static String checks(String signatureId,
                                 SimpleReport simpleReport,
                                 DiagnosticData diagnosticData,
                                 String networkMode) {
        logEntry("[DssReportJsonWriter::checks]");
        JsonArrayBuilder checks = new JsonArrayBuilder();
        // The six checks always appear in this fixed order, and each one is a {label,state,value}
        // object. The states used are "passed", "failed" and "not_checked". A failed signature whose
        // value and signed data are intact was not modified, so its document integrity passes.
        Indication integrity = simpleReport.getIndication(signatureId);
        // The state is tested before the override. Only a failed indication can be turned into
        // `PASSED`; an indeterminate or null one stays `not_checked`.
        if ("failed".equals(stateFromIndication(integrity)) && signedDataIntact(signatureId, diagnosticData)) {
            integrity = Indication.PASSED;
        }
        // State and text are both derived from the same, possibly overridden, indication so they
        // always agree. For example, `TOTAL_FAILED` with an intact signature gives `passed` with
        // `Verified`.
        checks.addRaw(check("Document integrity", stateFromIndication(integrity), documentIntegrityValue(integrity)));
        checks.addRaw(certificateValidityCheck(signatureId, simpleReport, diagnosticData));
        checks.addRaw(revocationCheck(signatureId, diagnosticData, networkMode));
        checks.addRaw(timestampCheck(signatureId, simpleReport, networkMode));
        checks.addRaw(trustChainCheck(signatureId, diagnosticData, networkMode));
        checks.addRaw(qualifiedStatusCheck(signatureId, simpleReport));
        return checks.toJson();
    }

    /**
     * Checks the signing certificate's validity period against a single point in time. There is no
     * network dependence, so it is evaluated the same way offline.
     */
    private static String certificateValidityCheck(String signatureId,
                                                   SimpleReport simpleReport,
                                                   DiagnosticData diagnosticData) {
        logEntry("[DssReportJsonWriter::certificateValidityCheck]");
        CertificateWrapper certificate = signingCertificate(signatureId, diagnosticData);
        if (certificate == null) {
            return check("Certificate validity", "not_checked", "Not checked");
        }

        // The best signature time is used, then the signing time, and finally the current time.
        // With `new Date()` as the last choice, `firstDate` cannot return null here.
        Date validationTime = firstDate(simpleReport.getBestSignatureTime(signatureId), simpleReport.getSigningTime(signatureId), new Date());
        // Both bounds are inclusive: a validation time equal to `notBefore` or `notAfter` still
        // counts as valid.
        boolean validAtValidationTime = !validationTime.before(certificate.getNotBefore()) && !validationTime.after(certificate.getNotAfter());
        String value = validAtValidationTime
                ? "Valid until " + formatDate(certificate.getNotAfter())
                : "Expired or not yet valid";
        return check("Certificate validity", validAtValidationTime ? "passed" : "failed", value);
    }

    /**
     * Offline mode short-circuits before any diagnostic lookup. Only `GOOD` passes and only
     * `REVOKED` fails; every other status, including null, gives `Couldn't check`.
     */
    private static String revocationCheck(String signatureId,
                                          DiagnosticData diagnosticData,
                                          String networkMode) {
        logEntry("[DssReportJsonWriter::revocationCheck]");
        if (!isOnline(networkMode)) {
            return check("Revocation status", "not_checked", "Internet unavailable");
        }

        CertificateWrapper certificate = signingCertificate(signatureId, diagnosticData);
        // Without a signing certificate, or without revocation data for it, no status is read at
        // all.
        if (certificate == null || !certificate.isRevocationDataAvailable()) {
            return check("Revocation status", "not_checked", "Couldn't check");
        }

        CertificateStatus status = diagnosticData.getCertificateRevocationStatus(certificate.getId());
        if (CertificateStatus.GOOD.equals(status)) {
            return check("Revocation status", "passed", "Not revoked");
        }
        if (CertificateStatus.REVOKED.equals(status)) {
            return check("Revocation status", "failed", "Revoked");
        }
        return check("Revocation status", "not_checked", "Couldn't check");
    }

    /**
     * Offline mode is tested first, so the timestamps are never read when not online.
     */
    private static String timestampCheck(String signatureId,
                                         SimpleReport simpleReport,
                                         String networkMode) {
        logEntry("[DssReportJsonWriter::timestampCheck]");
        if (!isOnline(networkMode)) {
            return check("Timestamp", "not_checked", "Internet unavailable");
        }

        // This passes when every listed signature timestamp passed its own validation; the first
        // one that did not gives "failed" or "not_checked". An empty or null list gives "Not
        // present".
        List<XmlTimestamp> timestamps = simpleReport.getSignatureTimestamps(signatureId);
        if (timestamps != null && !timestamps.isEmpty()) {
            for (XmlTimestamp timestamp : timestamps) {
                String state = stateFromIndication(timestamp.getIndication());
                if (!"passed".equals(state)) {
                    // At this point the state can only be `failed` or `not_checked`, which map to
                    // `Failed` and `Couldn't check`.
                    return check("Timestamp", state, "failed".equals(state) ? "Failed" : "Couldn't check");
                }
            }
            return check("Timestamp", "passed", "Verified");
        }
        return check("Timestamp", "not_checked", "Not present");
    }

    /**
     * Passes as soon as any certificate in the diagnostic chain is trusted, not necessarily the
     * signer's own certificate. This check never reports `failed`, and an empty chain gives
     * `Couldn't check`.
     */
    private static String trustChainCheck(String signatureId,
                                          DiagnosticData diagnosticData,
                                          String networkMode) {
        logEntry("[DssReportJsonWriter::trustChainCheck]");
        if (!isOnline(networkMode)) {
            return check("Trust chain", "not_checked", "Internet unavailable");
        }

        List<CertificateWrapper> certificates = diagnosticData.getSignatureCertificateChain(signatureId);
        for (CertificateWrapper certificate : certificates) {
            if (certificate.isTrusted()) {
                return check("Trust chain", "passed", "Verified");
            }
        }

        return check("Trust chain", "not_checked", "Couldn't check");
    }

    /**
     * Reads the qualification again from the simple report, so its value text matches the
     * `qualification` field written by `signature`.
     */
    private static String qualifiedStatusCheck(String signatureId, SimpleReport simpleReport) {
        logEntry("[DssReportJsonWriter::qualifiedStatusCheck]");
        SignatureQualification qualification = simpleReport.getSignatureQualification(signatureId);
        String value = qualification == null ? "Unknown" : qualification.getReadable();
        // Only a qualified signature or seal passes. "Unknown" (also used for null), "N/A" and the
        // indeterminate labels give "not_checked"; every other label fails.
        String state = qualified(qualification) ? "passed"
                : value.equals("Unknown") || value.equals("N/A") || value.startsWith("Indeterminate") ? "not_checked" : "failed";
        return check("Qualified status", state, value);
    }

    /**
     * Returns null when the diagnostic data has no signing certificate id or only a blank one.
     * Otherwise it returns the result of `getUsedCertificateById`, and every caller null-checks
     * that result.
     */
    private static CertificateWrapper signingCertificate(String signatureId, DiagnosticData diagnosticData) {
        logEntry("[DssReportJsonWriter::signingCertificate]");
        String certificateId = diagnosticData.getSigningCertificateId(signatureId);
        if (certificateId == null || certificateId.trim().isEmpty()) {
            return null;
        }
        return diagnosticData.getUsedCertificateById(certificateId);
    }

    /**
     * Yields an empty string when there is no signing certificate, so `firstNonBlank` in
     * `signature` leaves the signer empty.
     */
    private static String signerName(String signatureId, DiagnosticData diagnosticData) {
        logEntry("[DssReportJsonWriter::signerName]");
        CertificateWrapper certificate = signingCertificate(signatureId, diagnosticData);
        return certificate == null ? "" : certificate.getReadableCertificateName();
    }

    /**
     * Organization of the signing certificate, or an empty string when either the certificate or
     * its organization is missing.
     */
    private static String signerOrganization(String signatureId, DiagnosticData diagnosticData) {
        logEntry("[DssReportJsonWriter::signerOrganization]");
        CertificateWrapper certificate = signingCertificate(signatureId, diagnosticData);
        return certificate == null ? "" : safe(certificate.getOrganizationName());
    }

    /**
     * Each scope is rendered as `name (TYPE)` and the scopes are joined with `; `. For example,
     * name `report.pdf` with type text `FULL` gives `report.pdf (FULL)`. With a blank name and
     * value it gives `FULL (FULL)`, and with everything missing it gives an empty entry.
     */
    private static String signatureScope(String signatureId, SimpleReport simpleReport) {
        logEntry("[DssReportJsonWriter::signatureScope]");
        List<XmlSignatureScope> scopes = simpleReport.getSignatureScopes(signatureId);
        if (scopes == null || scopes.isEmpty()) {
            return "";
        }

        List<String> values = new ArrayList<String>();
        for (XmlSignatureScope scope : scopes) {
            String scopeType = scope.getScope() == null ? "" : scope.getScope().toString();
            // The scope's name is preferred, then its value. The result is untrimmed if the name
            // is blank and the value is used.
            String scopeName = firstNonBlank(scope.getName(), scope.getValue());
            values.add(firstNonBlank(scopeName, scopeType) + (scopeType.isEmpty() ? "" : " (" + scopeType + ")"));
        }
        return String.join("; ", values);
    }

    /**
     * Collects errors, then warnings, then info messages into one string separated by single
     * spaces; it is empty when there are none.
     */
    private static String adesValidationDetails(String signatureId, SimpleReport simpleReport) {
        logEntry("[DssReportJsonWriter::adesValidationDetails]");
        List<String> messages = new ArrayList<String>();
        appendMessages(messages, simpleReport.getAdESValidationErrors(signatureId));
        appendMessages(messages, simpleReport.getAdESValidationWarnings(signatureId));
        appendMessages(messages, simpleReport.getAdESValidationInfo(signatureId));
        return String.join(" ", messages);
    }

    /**
     * Skips null messages and messages whose value is null or only whitespace, and trims the rest
     * before adding them in list order.
     */
    private static void appendMessages(List<String> target, List<Message> messages) {
        logEntry("[DssReportJsonWriter::appendMessages]");
        for (Message message : messages) {
            if (message != null && message.getValue() != null && !message.getValue().trim().isEmpty()) {
                target.add(message.getValue().trim());
            }
        }
    }

    /**
     * Builds one `{label,state,value}` check object as a rendered JSON string.
     */
    private static String check(String label, String state, String value) {
        logEntry("[DssReportJsonWriter::check]");
        JsonObjectBuilder check = new JsonObjectBuilder();
        check.put("label", label);
        check.put("state", state);
        check.put("value", value);
        return check.toJson();
    }

    /**
     * With no signatures the result is `no_signature`. Any `TOTAL_FAILED` makes the result
     * `invalid`, even alongside indeterminate ones. Any indication other than `TOTAL_PASSED` or
     * `TOTAL_FAILED`, including null, makes it `indeterminate`. For example, `[TOTAL_PASSED,
     * INDETERMINATE]` gives `indeterminate`, while `[TOTAL_FAILED, INDETERMINATE]` gives
     * `invalid`.
     */
    private static String status(List<String> signatureIds, SimpleReport simpleReport) {
        logEntry("[DssReportJsonWriter::status]");
        if (signatureIds.isEmpty()) {
            return "no_signature";
        }

        boolean hasFailed = false;
        boolean hasIndeterminate = false;
        for (String signatureId : signatureIds) {
            Indication indication = simpleReport.getIndication(signatureId);
            if (Indication.TOTAL_FAILED.equals(indication)) {
                hasFailed = true;
            } else if (!Indication.TOTAL_PASSED.equals(indication)) {
                hasIndeterminate = true;
            }
        }

        if (hasFailed) {
            return "invalid";
        }
        return hasIndeterminate ? "indeterminate" : "valid";
    }

    /**
     * Conditions are tested in priority order: no signature, then offline mode, then the overall
     * status. Offline mode therefore hides even an invalid result behind the connectivity message.
     */
    private static String secondaryText(List<String> signatureIds,
                                        SimpleReport simpleReport,
                                        DiagnosticData diagnosticData,
                                        String networkMode) {
        logEntry("[DssReportJsonWriter::secondaryText]");
        if (signatureIds.isEmpty()) {
            return "No signature found";
        }
        if (!isOnline(networkMode)) {
            return "No internet connection. Trust, revocation, timestamp, and qualification checks could not be completed.";
        }

        String status = status(signatureIds, simpleReport);
        if ("valid".equals(status)) {
            // A single non-qualified signature is enough for the plain message; the qualified
            // message needs every signature to be QESIG or QESEAL.
            for (String signatureId : signatureIds) {
                if (!qualified(simpleReport.getSignatureQualification(signatureId))) {
                    return "The document has a valid signature.";
                }
            }
            return "The document has a valid qualified signature.";
        }
        if ("invalid".equals(status)) {
            // Only a signature whose value or signed data no longer matches means a modification.
            for (String signatureId : signatureIds) {
                if (!signedDataIntact(signatureId, diagnosticData)) {
                    return "The document has been modified after signing.";
                }
            }
            return "The document has an invalid signature.";
        }
        return "Signature validation is indeterminate.";
    }

    /**
     * True only for QESIG or QESEAL. A null qualification gives false because `equals` is called
     * on the constants.
     */
    private static boolean qualified(SignatureQualification qualification) {
        logEntry("[DssReportJsonWriter::qualified]");
        return SignatureQualification.QESIG.equals(qualification) || SignatureQualification.QESEAL.equals(qualification);
    }

    /**
     * Reads `isSignatureValid` from the diagnostic signature. Both the integrity override in
     * `checks` and the modification message in `secondaryText` rely on it.
     */
    private static boolean signedDataIntact(String signatureId, DiagnosticData diagnosticData) {
        logEntry("[DssReportJsonWriter::signedDataIntact]");
        return diagnosticData.getSignatureById(signatureId).isSignatureValid();
    }

    /**
     * The wording is fixed regardless of the numbers, for example `1 valid signatures, out of 2`.
     */
    private static String signaturesStatus(SimpleReport simpleReport) {
        logEntry("[DssReportJsonWriter::signaturesStatus]");
        return simpleReport.getValidSignaturesCount() + " valid signatures, out of " + simpleReport.getSignaturesCount();
    }

    /**
     * Matching ignores case, and null or any other text gives `unknown`.
     */
    private static String normalizedFileType(String fileType) {
        logEntry("[DssReportJsonWriter::normalizedFileType]");
        if ("xml".equalsIgnoreCase(fileType)) {
            return "xml";
        }
        if ("pdf".equalsIgnoreCase(fileType)) {
            return "pdf";
        }
        return "unknown";
    }

    /**
     * Treats the total and the plain variants of passed and failed alike. Null and every other
     * indication map to `not_checked`; this mapping is used both for signatures and for
     * timestamps.
     */
    private static String stateFromIndication(Indication indication) {
        logEntry("[DssReportJsonWriter::stateFromIndication]");
        if (Indication.TOTAL_PASSED.equals(indication) || Indication.PASSED.equals(indication)) {
            return "passed";
        }
        if (Indication.TOTAL_FAILED.equals(indication) || Indication.FAILED.equals(indication)) {
            return "failed";
        }
        return "not_checked";
    }

    /**
     * Uses the same grouping as `stateFromIndication`, so `Verified`, `Modified after signing` and
     * `Indeterminate` line up with `passed`, `failed` and `not_checked`.
     */
    private static String documentIntegrityValue(Indication indication) {
        logEntry("[DssReportJsonWriter::documentIntegrityValue]");
        if (Indication.TOTAL_PASSED.equals(indication) || Indication.PASSED.equals(indication)) {
            return "Verified";
        }
        if (Indication.TOTAL_FAILED.equals(indication) || Indication.FAILED.equals(indication)) {
            return "Modified after signing";
        }
        return "Indeterminate";
    }

    /**
     * Returns the first non-null argument in call order, or null when all are null.
     */
    private static Date firstDate(Date... dates) {
        logEntry("[DssReportJsonWriter::firstDate]");
        for (Date date : dates) {
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /**
     * Output has the form year-month-day hour:minute:second followed by `UTC`, using a 24-hour
     * clock. It is fixed to the UTC zone and US locale so it does not depend on the machine's
     * defaults, and a null date gives an empty string.
     */
    private static String formatDate(Date date) {
        logEntry("[DssReportJsonWriter::formatDate]");
        if (date == null) {
            return "";
        }
        // A new formatter is created on each call, so no formatter state is shared between calls.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Null becomes an empty string; any other value uses its `toString`, which for the report
     * enums is the constant's text.
     */
    private static String stringValue(Object value) {
        logEntry("[DssReportJsonWriter::stringValue]");
        return value == null ? "" : value.toString();
    }

    /**
     * Only the text `online`, ignoring case, counts; null and any other mode are treated as
     * offline.
     */
    private static boolean isOnline(String networkMode) {
        logEntry("[DssReportJsonWriter::isOnline]");
        return "online".equalsIgnoreCase(networkMode);
    }

    /**
     * Returns `value` trimmed when it contains non-whitespace. Otherwise it returns `fallback`
     * unchanged, without trimming, or an empty string for null. For example, `"  A "` gives `"A"`,
     * and `"  "` with a null fallback gives `""`.
     */
    private static String firstNonBlank(String value, String fallback) {
        logEntry("[DssReportJsonWriter::firstNonBlank]");
        if (value != null && !value.trim().isEmpty()) {
            return value.trim();
        }
        return fallback == null ? "" : fallback;
    }

    private static String safe(String value) {
        logEntry("[DssReportJsonWriter::safe]");
        return value == null ? "" : value;
    }

    /**
     * Log lines go to standard error, one per call, so they never mix into the JSON string that
     * `write` returns.
     */
    private static void logEntry(String functionName) {
        System.err.println(functionName);
    }

    /**
     * Keeps rendered `"key":value` pairs in insertion order. It does not check for duplicate keys,
     * so putting the same key twice emits it twice.
     */
    private static final class JsonObjectBuilder {
        private final List<String> values = new ArrayList<String>();

        private JsonObjectBuilder() {
            logEntry("[DssReportJsonWriter.JsonObjectBuilder::JsonObjectBuilder]");
        }

        /**
         * A null string value is written as `""`, never as JSON null.
         */
        private void put(String key, String value) {
            logEntry("[DssReportJsonWriter.JsonObjectBuilder::putString]");
            values.add(quote(key) + ":" + quote(value == null ? "" : value));
        }

        /**
         * Numbers are written unquoted, using Java's decimal text.
         */
        private void put(String key, int value) {
            logEntry("[DssReportJsonWriter.JsonObjectBuilder::putInt]");
            values.add(quote(key) + ":" + value);
        }

        /**
         * Written as the unquoted literals `true` or `false`.
         */
        private void put(String key, boolean value) {
            logEntry("[DssReportJsonWriter.JsonObjectBuilder::putBoolean]");
            values.add(quote(key) + ":" + value);
        }

        /**
         * The value is inserted verbatim, so the caller must supply already valid JSON such as the
         * output of another builder's `toJson`.
         */
        private void putRaw(String key, String rawValue) {
            logEntry("[DssReportJsonWriter.JsonObjectBuilder::putRaw]");
            values.add(quote(key) + ":" + rawValue);
        }

        /**
         * An object with no pairs renders as `{}`.
         */
        private String toJson() {
            logEntry("[DssReportJsonWriter.JsonObjectBuilder::toJson]");
            return "{" + String.join(",", values) + "}";
        }
    }

    /**
     * Holds already rendered JSON elements; it offers no method that quotes values.
     */
    private static final class JsonArrayBuilder {
        private final List<String> values = new ArrayList<String>();

        private JsonArrayBuilder() {
            logEntry("[DssReportJsonWriter.JsonArrayBuilder::JsonArrayBuilder]");
        }

        private void addRaw(String rawValue) {
            logEntry("[DssReportJsonWriter.JsonArrayBuilder::addRaw]");
            values.add(rawValue);
        }

        /**
         * An array with no elements renders as `[]`.
         */
        private String toJson() {
            logEntry("[DssReportJsonWriter.JsonArrayBuilder::toJson]");
            return "[" + String.join(",", values) + "]";
        }
    }

    private static String quote(String value) {
        logEntry("[DssReportJsonWriter::quote]");
        StringBuilder escaped = new StringBuilder("\"");
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\f':
                    escaped.append("\\f");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    if (character < 0x20) {
                        escaped.append(String.format("\\u%04x", (int) character));
                    } else {
                        escaped.append(character);
                    }
                    break;
            }
        }
        escaped.append("\"");
        return escaped.toString();
    }
}
