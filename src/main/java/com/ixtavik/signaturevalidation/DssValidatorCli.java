/*
 * Validates one signed file with the DSS library and prints a JSON report on stdout. main parses
 * the flags into CliArguments, validate builds a certificate verifier and runs
 * SignedDocumentValidator on the file, and DssReportJsonWriter turns the resulting Reports into
 * text. In online mode the verifier trusts the certificates from the European list of trusted
 * lists, fetched through a file cache, and makes network CRL, OCSP and AIA lookups. In offline
 * mode those lookups go through a loader that fetches nothing. Every method prints its name to
 * stderr on entry, so stdout carries only the report.
 */
package com.ixtavik.signaturevalidation;

import eu.europa.esig.dss.enumerations.ValidationLevel;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.http.commons.FileCacheDataLoader;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.spi.client.http.DSSCacheFileLoader;
import eu.europa.esig.dss.spi.client.http.IgnoreDataLoader;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.spi.x509.aia.DefaultAIASource;
import eu.europa.esig.dss.tsl.function.OfficialJournalSchemeInformationURI;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.tsl.sha2.Sha2FileCacheDataLoader;
import eu.europa.esig.dss.tsl.source.LOTLSource;
import eu.europa.esig.dss.tsl.sync.ExpirationAndSignatureCheckStrategy;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class DssValidatorCli {
	/**
	 * Used only when neither the flag nor the environment variable gives a non-blank value; the
	 * two defaults below follow the same rule through firstNonBlank.
	 */
	private static final String DEFAULT_LOTL_URL = "https://ec.europa.eu/tools/lotl/eu-lotl.xml";
	private static final String DEFAULT_OJ_URL = "https://eur-lex.europa.eu/eli/C/2026/1944/oj";
	private static final String DEFAULT_OJ_KEYSTORE_PASSWORD = "dss-password";

	private DssValidatorCli() {
		logEntry("[DssValidatorCli::DssValidatorCli]");
	}

	/**
	 * Exits with 0 after printing the report and with 2 on any Throwable, including argument
	 * errors; the message and stack trace go to stderr.
	 */
	public static void main(final String[] args) {
		logEntry("[DssValidatorCli::main]");
		try {
			final CliArguments cliArguments = CliArguments.parse(args);
			final Reports reports = validate(cliArguments);
			final String json = DssReportJsonWriter.write(
				cliArguments.inputFile,
				cliArguments.fileType,
				cliArguments.networkMode,
				reports
			);
			System.out.println(json);
			System.exit(0);
		} catch (final Throwable exception) {
			logEntry("[DssValidatorCli::mainException]");
			System.err.println("[DssValidatorCli::main] " + exception.getMessage());
			exception.printStackTrace(System.err);
			System.exit(2);
		}
	}

	private static Reports validate(final CliArguments cliArguments) {
		logEntry("[DssValidatorCli::validate]");
		final CommonCertificateVerifier certificateVerifier = buildCertificateVerifier(cliArguments);
		// fromDocument picks a validator that supports the file's signature format, and
		// ARCHIVAL_DATA is the highest of DSS's validation levels.
		final SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new FileDocument(cliArguments.inputFile));
		validator.setCertificateVerifier(certificateVerifier);
		validator.setValidationLevel(ValidationLevel.ARCHIVAL_DATA);
		return validator.validateDocument();
	}

	/**
	 * In online mode one CommonsDataLoader, with its timeouts, is shared by trusted-list download,
	 * CRL, OCSP and AIA. In offline mode no trusted certificate source is set at all.
	 */
	private static CommonCertificateVerifier buildCertificateVerifier(final CliArguments cliArguments) {
		logEntry("[DssValidatorCli::buildCertificateVerifier]");
		final CommonCertificateVerifier certificateVerifier = new CommonCertificateVerifier();
		// True only for "online" in any letter case, so "ONLINE" goes online while any other
		// value, such as "on", falls to offline.
		if (cliArguments.isOnline()) {
			final CommonsDataLoader dataLoader = dataLoader();
			final TrustedListsCertificateSource trustedListCertificateSource = loadTrustedLists(cliArguments, dataLoader);
			certificateVerifier.setTrustedCertSources(trustedListCertificateSource);
			certificateVerifier.setCrlSource(new OnlineCRLSource(dataLoader));
			certificateVerifier.setOcspSource(new OnlineOCSPSource(dataLoader));
			certificateVerifier.setAIASource(new DefaultAIASource(dataLoader));
		} else {
			// IgnoreDataLoader fetches nothing, so these sources make no network calls.
			final IgnoreDataLoader offlineDataLoader = new IgnoreDataLoader();
			certificateVerifier.setCrlSource(new OnlineCRLSource(offlineDataLoader));
			certificateVerifier.setOcspSource(new OnlineOCSPSource(offlineDataLoader));
			certificateVerifier.setAIASource(new DefaultAIASource(offlineDataLoader));
		}
		return certificateVerifier;
	}

	private static TrustedListsCertificateSource loadTrustedLists(final CliArguments cliArguments, final CommonsDataLoader dataLoader) {
		logEntry("[DssValidatorCli::loadTrustedLists]");
		final TrustedListsCertificateSource trustedListCertificateSource = new TrustedListsCertificateSource();
		final TLValidationJob validationJob = new TLValidationJob();
		validationJob.setTrustedListCertificateSource(trustedListCertificateSource);
		final ExpirationAndSignatureCheckStrategy synchronizationStrategy = new ExpirationAndSignatureCheckStrategy();
		// Expired lists are still used, so an out-of-date trusted list or LOTL does not empty the
		// trusted source.
		synchronizationStrategy.setAcceptExpiredTrustedList(true);
		synchronizationStrategy.setAcceptExpiredListOfTrustedLists(true);
		validationJob.setSynchronizationStrategy(synchronizationStrategy);
		// Both loaders share the cache directory: the offline one reads cached files only, while
		// the online one downloads and updates them.
		validationJob.setOfflineDataLoader(offlineLoader(cliArguments.cacheDirectory));
		validationJob.setOnlineDataLoader(onlineLoader(cliArguments.cacheDirectory, dataLoader));
		validationJob.setListOfTrustedListSources(europeanLOTL(cliArguments));
		// onlineRefresh downloads the LOTL and every trusted list it names, then fills
		// trustedListCertificateSource before this method returns. Lists whose signature fails
		// validation are left out of the source; expired lists are still loaded.
		validationJob.onlineRefresh();
		return trustedListCertificateSource;
	}

	private static LOTLSource europeanLOTL(final CliArguments cliArguments) {
		logEntry("[DssValidatorCli::europeanLOTL]");
		final LOTLSource lotlSource = new LOTLSource();
		lotlSource.setUrl(firstNonBlank(cliArguments.lotlUrl, DEFAULT_LOTL_URL));
		lotlSource.setCertificateSource(officialJournalCertificateSource(cliArguments));
		// LOTL signing certificates must be announced at this Official Journal address; the
		// keystore set above holds the certificates used to check the LOTL signature.
		lotlSource.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI(firstNonBlank(cliArguments.ojUrl, DEFAULT_OJ_URL)));
		// Pivot support lets the job follow pivot LOTLs to pick up changed signing certificates,
		// and only trusted lists of versions 5 and 6 are accepted.
		lotlSource.setPivotSupport(true);
		lotlSource.setTLVersions(Arrays.asList(5, 6));
		return lotlSource;
	}

	/**
	 * Reached only in online mode, so a missing keystore file fails online runs and never offline
	 * ones.
	 */
	private static KeyStoreCertificateSource officialJournalCertificateSource(final CliArguments cliArguments) {
		logEntry("[DssValidatorCli::officialJournalCertificateSource]");
		final File keyStoreFile = cliArguments.ojKeyStoreFile;
		// isFile is false both for a missing path and for a directory.
		if (!keyStoreFile.isFile()) {
			throw new IllegalStateException("Bundled DSS Official Journal keystore is missing: " + keyStoreFile);
		}
		try {
			return new KeyStoreCertificateSource(
				keyStoreFile,
				"PKCS12",
				firstNonBlank(cliArguments.ojKeyStorePassword, DEFAULT_OJ_KEYSTORE_PASSWORD).toCharArray()
			);
		} catch (final IOException exception) {
			throw new IllegalStateException("Bundled DSS Official Journal keystore could not be loaded: " + keyStoreFile, exception);
		}
	}

	private static DSSCacheFileLoader offlineLoader(final File cacheDirectory) {
		logEntry("[DssValidatorCli::offlineLoader]");
		final FileCacheDataLoader offlineFileLoader = new FileCacheDataLoader();
		// A negative expiration time keeps cached files without age-based expiry.
		offlineFileLoader.setCacheExpirationTime(-1);
		offlineFileLoader.setDataLoader(new IgnoreDataLoader());
		offlineFileLoader.setFileCacheDirectory(cacheDirectory);
		return offlineFileLoader;
	}

	private static DSSCacheFileLoader onlineLoader(final File cacheDirectory, final CommonsDataLoader dataLoader) {
		logEntry("[DssValidatorCli::onlineLoader]");
		final FileCacheDataLoader onlineFileLoader = new FileCacheDataLoader();
		onlineFileLoader.setCacheExpirationTime(-1);
		onlineFileLoader.setDataLoader(dataLoader);
		onlineFileLoader.setFileCacheDirectory(cacheDirectory);
		// The SHA-2 wrapper decides when the cached copy is refreshed from the network, using
		// daily checks and the published digest.
		return Sha2FileCacheDataLoader.initSha2DailyUpdateDataLoader(onlineFileLoader);
	}

	private static CommonsDataLoader dataLoader() {
		logEntry("[DssValidatorCli::dataLoader]");
		final CommonsDataLoader dataLoader = new CommonsDataLoader();
		// DSS timeouts are in milliseconds: 15 s to connect or obtain a connection, and 30 s for
		// the response and the socket.
		dataLoader.setTimeoutConnection(15000);
		dataLoader.setTimeoutConnectionRequest(15000);
		dataLoader.setTimeoutResponse(30000);
		dataLoader.setTimeoutSocket(30000);
		return dataLoader;
	}

	/**
	 * Trims the value, and a null or whitespace-only value yields the fallback: "  x " returns "x"
	 * and "   " returns fallback.
	 */
	private static String firstNonBlank(final String value, final String fallback) {
		logEntry("[DssValidatorCli::firstNonBlank]");
		if (value == null || value.trim().isEmpty()) {
			return fallback;
		}
		return value.trim();
	}

	/**
	 * parse calls this before it reads the flags, so the default directory is created even when
	 * --cache-dir points elsewhere.
	 */
	private static File defaultCacheDirectory() {
		logEntry("[DssValidatorCli::defaultCacheDirectory]");
		final String userHome = System.getProperty("user.home", ".");
		final File baseDirectory;
		// Any os.name containing "mac", in any case, selects the Library path; every other system
		// uses a dot-directory under the home.
		if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
			baseDirectory = new File(userHome, "Library/Application Support/Ixtavik QES Connect/dss-validator");
		} else {
			baseDirectory = new File(userHome, ".ixtavik-qes-connect/dss-validator");
		}
		if (!baseDirectory.exists() && !baseDirectory.mkdirs()) {
			throw new IllegalStateException("Unable to create DSS validator cache directory: " + baseDirectory);
		}
		return baseDirectory;
	}

	private static File validatorHome() {
		logEntry("[DssValidatorCli::validatorHome]");
		// If the system property is unset or blank, the home is the absolute current working
		// directory.
		final String configuredHome = System.getProperty("ixtavik.dss.validator.home", "").trim();
		if (!configuredHome.isEmpty()) {
			return new File(configuredHome);
		}
		return new File(".").getAbsoluteFile();
	}

	/**
	 * Goes to stderr so that stdout holds only the JSON report.
	 */
	private static void logEntry(final String functionName) {
		System.err.println(functionName);
	}

	/**
	 * Immutable result of parse; the fields are read directly by the outer class.
	 */
	private static final class CliArguments {
		private final File inputFile;
		private final String fileType;
		private final String networkMode;
		private final File cacheDirectory;
		private final File ojKeyStoreFile;
		private final String ojKeyStorePassword;
		private final String lotlUrl;
		private final String ojUrl;

		private CliArguments(
			final File inputFile,
			final String fileType,
			final String networkMode,
			final File cacheDirectory,
			final File ojKeyStoreFile,
			final String ojKeyStorePassword,
			final String lotlUrl,
			final String ojUrl
		) {
			logEntry("[DssValidatorCli.CliArguments::CliArguments]");
			this.inputFile = inputFile;
			this.fileType = fileType;
			this.networkMode = networkMode;
			this.cacheDirectory = cacheDirectory;
			this.ojKeyStoreFile = ojKeyStoreFile;
			this.ojKeyStorePassword = ojKeyStorePassword;
			this.lotlUrl = lotlUrl;
			this.ojUrl = ojUrl;
		}

		private static CliArguments parse(final String[] args) {
			logEntry("[DssValidatorCli.CliArguments::parse]");
			File inputFile = null;
			String fileType = "unknown";
			String networkMode = "offline";
			File cacheDirectory = defaultCacheDirectory();
			File ojKeyStoreFile = new File(validatorHome(), "resources/oj-keystore.p12");
			// The environment variables are read first and a matching flag overwrites them; a
			// value still blank after that falls back to the defaults in the outer class.
			String ojKeyStorePassword = System.getenv("IXTAVIK_DSS_OJ_KEYSTORE_PASSWORD");
			String lotlUrl = System.getenv("IXTAVIK_DSS_LOTL_URL");
			String ojUrl = System.getenv("IXTAVIK_DSS_OJ_URL");

			// Every flag takes exactly one value, which ++index consumes so the loop skips it. A
			// value beginning with "--" is still taken literally: "--input --network" sets the
			// input path to "--network".
			for (int index = 0; index < args.length; index = index + 1) {
				final String argument = args[index];
				switch (argument) {
					case "--input":
						inputFile = new File(requireValue(args, ++index, argument));
						break;
					case "--file-type":
						fileType = requireValue(args, ++index, argument);
						break;
					case "--network":
						networkMode = requireValue(args, ++index, argument);
						break;
					case "--cache-dir":
						cacheDirectory = new File(requireValue(args, ++index, argument));
						break;
					case "--oj-keystore":
						ojKeyStoreFile = new File(requireValue(args, ++index, argument));
						break;
					case "--oj-keystore-password":
						ojKeyStorePassword = requireValue(args, ++index, argument);
						break;
					case "--lotl-url":
						lotlUrl = requireValue(args, ++index, argument);
						break;
					case "--oj-url":
						ojUrl = requireValue(args, ++index, argument);
						break;
					case "--output":
						// The value is accepted but ignored; the report is written to stdout.
						requireValue(args, ++index, argument);
						break;
					default:
						throw new IllegalArgumentException("Unknown argument: " + argument);
				}
			}

			// The input must name an existing regular file; a directory or a missing path is
			// rejected with the same message.
			if (inputFile == null || !inputFile.isFile()) {
				throw new IllegalArgumentException("Input file is required");
			}
			// The cache directory is created up front, so an unwritable location fails here before
			// any validation starts.
			if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
				throw new IllegalStateException("Unable to create DSS validator cache directory: " + cacheDirectory);
			}
			return new CliArguments(inputFile, fileType, networkMode, cacheDirectory, ojKeyStoreFile, ojKeyStorePassword, lotlUrl, ojUrl);
		}

		private boolean isOnline() {
			logEntry("[DssValidatorCli.CliArguments::isOnline]");
			return "online".equalsIgnoreCase(networkMode);
		}

		/**
		 * index is the position already advanced past the flag, so a flag given as the last
		 * argument fails with "Missing value".
		 */
		private static String requireValue(final String[] args, final int index, final String argumentName) {
			logEntry("[DssValidatorCli.CliArguments::requireValue]");
			if (index >= args.length) {
				throw new IllegalArgumentException("Missing value for " + argumentName);
			}
			return args[index];
		}
	}
}
