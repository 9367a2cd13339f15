package org.solmerio.engine.index.license;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Tests that the {@link LicenseFileWriter} signs the license it writes with the private key it is given, and that
 * the program's own license check still refuses that license.
 */
class LicenseFileWriterTest {

	@Test
	void signsWithGivenKeyAndProgramCheckRefusesIt(@TempDir Path directory) throws Exception {
		// SHA1withDSA needs a DSA key whose q has 160 bits, which a 1024 bit key has.
		KeyPairGenerator generator = LicenseUtil.getKeyPairAlgorithm();
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		Path keyFile = directory.resolve("private.key");
		// getEncoded gives the PKCS#8 form of the private key, which is the file passed with -k.
		Files.write(keyFile, keyPair.getPrivate().getEncoded());
		Path licenseFile = directory.resolve("melnevo.license");

		LicenseFileWriter.main(
				new String[] { "-f", licenseFile.toString(), "-k", keyFile.toString(), "-u", "Test Licensee" });

		License license;
		try (InputStream input = Files.newInputStream(licenseFile)) {
			license = License.read(input, new SimpleLogger(System.err));
		}
		assertThat(license.getLicensee()).isEqualTo("Test Licensee");

		// The check uses the test's own public key, so it passes only if the writer signed with
		// the given private key. The signature is stored as hex.
		Signature signature = LicenseUtil.createSignature();
		signature.initVerify(keyPair.getPublic());
		signature.update(license.getContentForSigning());
		assertThat(signature.verify(StringUtils.decodeFromHex(license.getSignatureString()))).isTrue();

		// LicenseManager refuses a license whose signature does not verify against the public key the program
		// holds.
		assertThat(license.verifySignature()).isFalse();
	}
}
