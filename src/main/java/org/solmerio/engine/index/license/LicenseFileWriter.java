package org.solmerio.engine.index.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.EnumSet;

import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.solmerio.lib.commons.options.AOption;
import org.solmerio.lib.commons.options.CommandLine;
import org.solmerio.lib.commons.options.OptionException;
import org.solmerio.lib.commons.options.OptionRegistry;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Writes a license file including the signature.
 */
public class LicenseFileWriter extends SolmeRioRunnableBase {

	/** The license file to write or extend. */
	private File licenseFile;

	/** The private key file to use for creating the signature. */
	private File privateKeyFile;

	/**
	 * If this parameter is non-null a signed, unlimited license will be generated under the path specified by
	 * <code>-f</code> for the specified licensee string.
	 */
	private String unlimitedLicenseGenerationLicensee;

	/** Performs the signing. */
	/* package */static byte[] getSignature(License license, File privateKeyFile) throws NoSuchAlgorithmException,
			InvalidKeySpecException, IOException, InvalidKeyException, SignatureException {
		Signature signature = LicenseUtil.createSignature();

		// The key file must hold the raw PKCS#8 encoding of the private key, read in full.
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(
				FileSystemUtils.readStreamBinary(new FileInputStream(privateKeyFile)));
		PrivateKey privateKey = LicenseUtil.createKeyFactory().generatePrivate(keySpec);

		signature.initSign(privateKey);
		// This signs the same sorted content that License.verifySignature checks, and both sides
		// take their algorithm from LicenseUtil.
		signature.update(license.getContentForSigning());
		return signature.sign();
	}

	@AOption(shortName = 'f', longName = "license-file", description = "Sets the license file.")
	public void setLicenseFile(String licenseFile) {
		this.licenseFile = new File(licenseFile);
	}

	@AOption(shortName = 'k', longName = "key-file", description = "Sets the private key file.")
	public void setKeyFile(String privateKeyFile) {
		this.privateKeyFile = new File(privateKeyFile);
	}

	@AOption(shortName = 'u', longName = "unlimited", description = "Generate an unlimited signed license file under the path specified with the -f parameter for the licensee specified with this parameter")
	public void setGenerateUnlimitedLicense(String licensee) {
		this.unlimitedLicenseGenerationLicensee = licensee;
	}

	@Override
	protected void doRun() {
		// printErrorAndExit ends the JVM, so nothing below runs with a null file.
		if (licenseFile == null) {
			printErrorAndExit("No license file provided");
		}
		if (privateKeyFile == null) {
			printErrorAndExit("No private key file provided");
		}

		try {
			// When -u is set, the -f file is never read. A new license is built and written
			// instead.
			if (unlimitedLicenseGenerationLicensee != null) {
				generateUnlimitedLicense();
			} else {
				signLicenseFile();
			}
		} catch (IOException | LicenseException | InvalidKeyException | NoSuchAlgorithmException
				| InvalidKeySpecException | SignatureException e) {
			printErrorAndExit(e.toString());
		}
	}

	/**
	 * Generate an unlimited license accepting all languages, repository connectors and issue trackers. The license is
	 * valid from time stamp 0 to the maximal time stamp to be as generous as possible.
	 */
	private void generateUnlimitedLicense() throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, SignatureException, IOException {
		// An existing file is never overwritten when generating.
		if (licenseFile.exists()) {
			printErrorAndExit("File for generating unlimited license already exists. Aborting.");
		}

		// With exclusive bounds in updateExpiration, validFrom 0 and validTo Long.MAX_VALUE make
		// the license valid for any current time after the epoch. The null signature is filled in
		// by writeLicense.
		License license = new License(unlimitedLicenseGenerationLicensee, new Date(0), new Date(Long.MAX_VALUE),
				Integer.MAX_VALUE, new LicensedFeatureCollection<>(IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES),
				new LicensedFeatureCollection<>(EnumSet.allOf(ERepositoryConnector.class)),
				new LicensedFeatureCollection<>(EnumSet.allOf(EIssueTracker.class)), true, true, true, 1, null);

		writeLicense(license);
	}

	/**
	 * Signs a given license and write it to the path of the {@link #licenseFile}.
	 */
	private void writeLicense(License license) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, SignatureException, IOException {
		// The signature must be set before writing, because write() includes it only when
		// non-null.
		license.setSignature(getSignature(license, privateKeyFile));

		try (FileOutputStream fos = new FileOutputStream(licenseFile)) {
			license.write(fos);
		}
	}

	/** Signs the license in the given license file. */
	private void signLicenseFile() throws IOException, LicenseException, FileNotFoundException,
			NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException {

		// read() requires a signature property, so a file without one fails here. An existing
		// signature is replaced by the new one.
		License license = License.read(new FileInputStream(licenseFile), new SimpleLogger(System.err));
		writeLicense(license);
	}

	/** Print error message and exit. */
	private static void printErrorAndExit(String message) {
		System.err.println(message);
		System.exit(1);
	}

	/** Parses the command line options and signs or generates the license file. */
	public static void main(String[] args) {
		LicenseFileWriter licenseFileWriter = new LicenseFileWriter();
		CommandLine commandLine = new CommandLine(new OptionRegistry(licenseFileWriter));
		String[] remainingArgs = new String[0];
		try {
			remainingArgs = commandLine.parse(args);
		} catch (OptionException e) {
			printErrorAndExit(e.getMessage());
		}
		// Only options are accepted; any positional argument aborts.
		if (remainingArgs.length > 0) {
			printErrorAndExit("Unsupported arguments: " + StringUtils.concat(remainingArgs, " "));
		}
		licenseFileWriter.doRun();
	}
}
