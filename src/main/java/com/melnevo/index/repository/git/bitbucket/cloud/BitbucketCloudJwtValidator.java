package com.melnevo.index.repository.git.bitbucket.cloud;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.reader.JwtIssuerValidator;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Checks the JWTs Bitbucket Cloud signs its requests to the installed app with. The issuer of such a token is the
 * client key of an app installation; the token is signed with the shared secret of that installation, both as stored
 * in the {@link BitbucketCloudInstallationIndex}.
 */
public class BitbucketCloudJwtValidator implements JwtIssuerValidator, JwtIssuerSharedSecretService {

	/** The index of the app installations. */
	private final BitbucketCloudInstallationIndex installationIndex;

	/** Constructor. */
	public BitbucketCloudJwtValidator(BitbucketCloudInstallationIndex installationIndex) {
		this.installationIndex = installationIndex;
	}

	/** Returns whether an installation with the issuer as client key exists. */
	@Override
	public boolean isValid(String issuer) {
		try {
			return installationIndex.getBitbucketInstallationForClientKey(issuer).isPresent();
		} catch (StorageException e) {
			return false;
		}
	}

	/** Returns the shared secret of the installation with the issuer as client key. */
	@Override
	public String getSharedSecret(String issuer) throws JwtIssuerLacksSharedSecretException, JwtUnknownIssuerException {
		Optional<BitbucketInstallation> installation;
		try {
			installation = installationIndex.getBitbucketInstallationForClientKey(issuer);
		} catch (StorageException e) {
			throw new JwtUnknownIssuerException("Could not read the installation of issuer " + issuer + ": "
					+ e.getMessage());
		}
		if (installation.isEmpty()) {
			throw new JwtUnknownIssuerException("No Bitbucket Cloud installation for issuer " + issuer);
		}
		String secret = installation.get().getSharedSecret();
		if (StringUtils.isEmpty(secret)) {
			throw new JwtIssuerLacksSharedSecretException("The installation of issuer " + issuer + " has no shared secret");
		}
		return secret;
	}
}
