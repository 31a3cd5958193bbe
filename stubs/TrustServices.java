// Stand-in for the trust services that online validation talks to and for the signer of the
// documents it checks: the EU list of trusted lists, one national trusted list, a certificate
// authority with its CRL, and a time-stamping authority, all made up on this machine and served on
// 127.0.0.1. It is test infrastructure, not part of the validator, and stays out of its jar.
//
// Run from the project root after `mvn package`:
//   java -cp target/dss-validator.jar stubs/TrustServices.java DIR [PORT]
// It writes into DIR the CRL, the signed lotl.xml and tl.xml, oj-keystore.p12 with the lists'
// signer, and the documents unsigned.pdf, good-pades-t.pdf, good-xades-b.xml, revoked-pades-b.pdf,
// good-then-revoked.pdf, revoked-pades-t.pdf and unlisted-tsa-pades-t.pdf, prints the LOTL's URL
// on one line, and serves DIR until stopped.

import com.sun.net.httpserver.HttpServer;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.signature.AbstractSignatureParameters;
import eu.europa.esig.dss.signature.AbstractSignatureService;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.tsp.KeyEntityTSPSource;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;

public final class TrustServices {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final String TSL_TYPE = "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/";

	private static long serial = 1;

	public static void main(final String[] args) throws Exception {
		final File directory = new File(args[0]);
		directory.mkdirs();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", exchange -> {
			final File file = new File(directory, exchange.getRequestURI().getPath().substring(1));
			final byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});

		final String crlUrl = base + "ca.crl";
		final KeyPair caKey = newKey();
		final X500Name caName = new X500Name("CN=Stand-in Root CA,O=Stand-in Trust Services,C=XX");
		final X509Certificate ca = certificate(caName, caKey, caName, caKey, null, crlUrl);
		final KeyPair goodKey = newKey();
		final X509Certificate good = certificate(new X500Name("CN=Good Signer,O=Good Company,C=XX"), goodKey, caName, caKey, ca, crlUrl);
		final KeyPair revokedKey = newKey();
		final X509Certificate revoked = certificate(new X500Name("CN=Revoked Signer,O=Revoked Company,C=XX"), revokedKey, caName, caKey, ca, crlUrl);
		final KeyPair tsaKey = newKey();
		final X509Certificate tsa = certificate(new X500Name("CN=Stand-in TSA,O=Stand-in Trust Services,C=XX"), tsaKey, caName, caKey, ca, crlUrl);
		final KeyPair listKey = newKey();
		final X509Certificate listSigner = certificate(new X500Name("CN=Stand-in List Signer,O=Stand-in Trust Services,C=XX"), listKey, caName, caKey, ca, crlUrl);
		final KeyPair unlistedCaKey = newKey();
		final X500Name unlistedCaName = new X500Name("CN=Unlisted Root CA,O=Unlisted Trust Services,C=XX");
		final X509Certificate unlistedCa = certificate(unlistedCaName, unlistedCaKey, unlistedCaName, unlistedCaKey, null, crlUrl);
		final KeyPair unlistedTsaKey = newKey();
		final X509Certificate unlistedTsa = certificate(new X500Name("CN=Unlisted TSA,O=Unlisted Trust Services,C=XX"), unlistedTsaKey, unlistedCaName, unlistedCaKey, unlistedCa, crlUrl);

		final JcaX509v2CRLBuilder crl = new JcaX509v2CRLBuilder(ca, new Date());
		crl.setNextUpdate(new Date(System.currentTimeMillis() + 30 * DAY));
		crl.addCRLEntry(revoked.getSerialNumber(), new Date(System.currentTimeMillis() - DAY / 24), CRLReason.keyCompromise);
		crl.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca));
		write(directory, "ca.crl", crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())).getEncoded());

		// The LOTL signer's certificate goes into a keystore for --oj-keystore; the LOTL announces it for the trusted list.
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setCertificateEntry("lotl-signer", listSigner);
		try (FileOutputStream output = new FileOutputStream(new File(directory, "oj-keystore.p12"))) {
			keyStore.store(output, "dss-password".toCharArray());
		}
		final XAdESService xadesService = new XAdESService(new CommonCertificateVerifier());
		final XAdESSignatureParameters xadesB = new XAdESSignatureParameters();
		xadesB.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
		xadesB.setSignaturePackaging(SignaturePackaging.ENVELOPED);
		// DSS reads the LOTL's pivots from its SchemeInformationURI, so the LOTL names one (no pivot).
		signList(xadesService, xadesB, directory, "lotl.xml", trustedList("EUlistofthelists", "<tsl:SchemeInformationURI><tsl:URI xml:lang=\"en\">" + base + "oj</tsl:URI></tsl:SchemeInformationURI><tsl:PointersToOtherTSL><tsl:OtherTSLPointer>"
			+ "<tsl:ServiceDigitalIdentities><tsl:ServiceDigitalIdentity>" + digitalId(listSigner) + "</tsl:ServiceDigitalIdentity></tsl:ServiceDigitalIdentities><tsl:TSLLocation>" + base + "tl.xml</tsl:TSLLocation>"
			+ "<tsl:AdditionalInformation><tsl:OtherInformation><tsl:TSLType>" + TSL_TYPE + "EUgeneric</tsl:TSLType></tsl:OtherInformation>"
			+ "<tsl:OtherInformation><tsl:SchemeTerritory>XX</tsl:SchemeTerritory></tsl:OtherInformation>"
			+ "<tsl:OtherInformation><tslx:MimeType xmlns:tslx=\"http://uri.etsi.org/02231/v2/additionaltypes#\">application/vnd.etsi.tsl+xml</tslx:MimeType></tsl:OtherInformation>"
			+ "</tsl:AdditionalInformation></tsl:OtherTSLPointer></tsl:PointersToOtherTSL>", ""), listKey, listSigner, ca);
		signList(xadesService, xadesB, directory, "tl.xml", trustedList("EUgeneric", "", "<tsl:TrustServiceProviderList><tsl:TrustServiceProvider><tsl:TSPInformation><tsl:TSPName><tsl:Name xml:lang=\"en\">Stand-in Trust Services</tsl:Name></tsl:TSPName></tsl:TSPInformation><tsl:TSPServices>"
			+ service("CA/QC", ca) + service("TSA/QTST", ca) + "</tsl:TSPServices></tsl:TrustServiceProvider></tsl:TrustServiceProviderList>"), listKey, listSigner, ca);

		final File unsigned = new File(directory, "unsigned.pdf");
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(unsigned);
		}
		write(directory, "document.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><invoice><amount>100</amount></invoice>".getBytes(StandardCharsets.UTF_8));

		final KeyEntityTSPSource tspSource = new KeyEntityTSPSource(tsaKey.getPrivate(), tsa, List.of(tsa, ca));
		tspSource.setTsaPolicy("1.2.3.4.5");
		final PAdESService padesService = new PAdESService(new CommonCertificateVerifier());
		padesService.setTspSource(tspSource);

		final PAdESSignatureParameters padesT = new PAdESSignatureParameters();
		padesT.setSignatureLevel(SignatureLevel.PAdES_BASELINE_T);
		final DSSDocument goodPdf = sign(padesService, padesT, new FileDocument(unsigned), goodKey, good, ca);
		goodPdf.save(new File(directory, "good-pades-t.pdf").getPath());

		sign(xadesService, xadesB, new FileDocument(new File(directory, "document.xml")), goodKey, good, ca)
			.save(new File(directory, "good-xades-b.xml").getPath());

		final PAdESSignatureParameters padesB = new PAdESSignatureParameters();
		padesB.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
		sign(padesService, padesB, new FileDocument(unsigned), revokedKey, revoked, ca).save(new File(directory, "revoked-pades-b.pdf").getPath());
		sign(padesService, padesB, goodPdf, revokedKey, revoked, ca).save(new File(directory, "good-then-revoked.pdf").getPath());
		// Revoked an hour before, so the content timestamp proves the signing came after the revocation.
		final PAdESSignatureParameters padesRevoked = new PAdESSignatureParameters();
		padesRevoked.setSignatureLevel(SignatureLevel.PAdES_BASELINE_T);
		padesRevoked.setDigestAlgorithm(DigestAlgorithm.SHA256);
		padesRevoked.getContentTimestampParameters().setDigestAlgorithm(DigestAlgorithm.SHA256);
		padesRevoked.setContentTimestamps(List.of(padesService.getContentTimestamp(new FileDocument(unsigned), padesRevoked)));
		sign(padesService, padesRevoked, new FileDocument(unsigned), revokedKey, revoked, ca).save(new File(directory, "revoked-pades-t.pdf").getPath());
		final KeyEntityTSPSource unlistedTspSource = new KeyEntityTSPSource(unlistedTsaKey.getPrivate(), unlistedTsa, List.of(unlistedTsa, unlistedCa));
		unlistedTspSource.setTsaPolicy("1.2.3.4.5");
		padesService.setTspSource(unlistedTspSource);
		sign(padesService, padesT, new FileDocument(unsigned), goodKey, good, ca).save(new File(directory, "unlisted-tsa-pades-t.pdf").getPath());

		server.start();
		System.out.println(base + "lotl.xml");
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static DSSDocument sign(final AbstractSignatureService service, final AbstractSignatureParameters parameters, final DSSDocument document,
			final KeyPair key, final X509Certificate signer, final X509Certificate ca) throws Exception {
		parameters.setSigningCertificate(new CertificateToken(signer));
		parameters.setCertificateChain(new CertificateToken(ca));
		parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
		final ToBeSigned dataToSign = service.getDataToSign(document, parameters);
		final Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key.getPrivate());
		signature.update(dataToSign.getBytes());
		return service.signDocument(document, parameters, new SignatureValue(parameters.getSignatureAlgorithm(), signature.sign()));
	}

	private static KeyPair newKey() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A CA certificate when issuerCertificate is null, else an end-entity one; the TSA's name makes it a time-stamping certificate. */
	private static X509Certificate certificate(final X500Name subject, final KeyPair subjectKey, final X500Name issuer, final KeyPair issuerKey,
			final X509Certificate issuerCertificate, final String crlUrl) throws Exception {
		final long now = System.currentTimeMillis();
		final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial++), new Date(now - DAY), new Date(now + 365 * DAY), subject, subjectKey.getPublic());
		final JcaX509ExtensionUtils extensions = new JcaX509ExtensionUtils();
		builder.addExtension(Extension.subjectKeyIdentifier, false, extensions.createSubjectKeyIdentifier(subjectKey.getPublic()));
		if (issuerCertificate == null) {
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else {
			builder.addExtension(Extension.authorityKeyIdentifier, false, extensions.createAuthorityKeyIdentifier(issuerCertificate));
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(
				new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null)}));
			if (subject.toString().contains("TSA")) {
				builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
			} else {
				builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			}
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate())));
	}

	/** A list of version 6 of the given type, with the LOTL's pointers or the trusted list's providers. */
	private static String trustedList(final String type, final String pointers, final String providers) {
		final Instant now = Instant.now();
		// TSLSequenceNumber is always 1 here, unlike published trusted lists, whose number grows
		// with each new issue.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<tsl:TrustServiceStatusList xmlns:tsl=\"http://uri.etsi.org/02231/v2#\" Id=\"TSL\" TSLTag=\"http://uri.etsi.org/19612/TSLTag\"><tsl:SchemeInformation>"
			+ "<tsl:TSLVersionIdentifier>6</tsl:TSLVersionIdentifier><tsl:TSLSequenceNumber>1</tsl:TSLSequenceNumber>"
			+ "<tsl:TSLType>" + TSL_TYPE + type + "</tsl:TSLType>"
			+ "<tsl:SchemeOperatorName><tsl:Name xml:lang=\"en\">Stand-in Trust Services</tsl:Name></tsl:SchemeOperatorName>"
			+ "<tsl:SchemeTerritory>" + ("EUgeneric".equals(type) ? "XX" : "EU") + "</tsl:SchemeTerritory>"
			+ pointers
			+ "<tsl:ListIssueDateTime>" + now + "</tsl:ListIssueDateTime>"
			+ "<tsl:NextUpdate><tsl:dateTime>" + now.plusSeconds(180 * DAY / 1000) + "</tsl:dateTime></tsl:NextUpdate>"
			+ "</tsl:SchemeInformation>" + providers + "</tsl:TrustServiceStatusList>";
	}

	private static String service(final String type, final X509Certificate certificate) throws Exception {
		return "<tsl:TSPService><tsl:ServiceInformation>"
			+ "<tsl:ServiceTypeIdentifier>http://uri.etsi.org/TrstSvc/Svctype/" + type + "</tsl:ServiceTypeIdentifier>"
			+ "<tsl:ServiceName><tsl:Name xml:lang=\"en\">Stand-in " + type + "</tsl:Name></tsl:ServiceName>"
			+ "<tsl:ServiceDigitalIdentity>" + digitalId(certificate) + "</tsl:ServiceDigitalIdentity>"
			+ "<tsl:ServiceStatus>http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted</tsl:ServiceStatus>"
			+ "<tsl:StatusStartingTime>" + Instant.ofEpochMilli(certificate.getNotBefore().getTime()) + "</tsl:StatusStartingTime>"
			+ "</tsl:ServiceInformation></tsl:TSPService>";
	}

	private static String digitalId(final X509Certificate certificate) throws Exception {
		return "<tsl:DigitalId><tsl:X509Certificate>" + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "</tsl:X509Certificate></tsl:DigitalId>";
	}

	/** Signs the list with an enveloped XAdES signature, as a trusted list is signed. */
	private static void signList(final XAdESService service, final XAdESSignatureParameters parameters, final File directory, final String name, final String list,
			final KeyPair key, final X509Certificate signer, final X509Certificate ca) throws Exception {
		sign(service, parameters, new InMemoryDocument(list.getBytes(StandardCharsets.UTF_8)), key, signer, ca).save(new File(directory, name).getPath());
	}

	private static void write(final File directory, final String name, final byte[] content) throws Exception {
		Files.write(new File(directory, name).toPath(), content);
	}
}
