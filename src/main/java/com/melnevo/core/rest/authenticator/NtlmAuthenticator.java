/*
 * Answers NTLM challenges for OkHttp. When a response carries a WWW-Authenticate header that
 * starts with NTLM, authenticate passes it to the current NTLMScheme and retries the original
 * request with the resulting Authorization header. The scheme lives in a field so one handshake
 * can run over several calls. It is replaced by a fresh one after completion or after a failed
 * challenge. The method is synchronized because every call reads and replaces that one field.
 */
package com.melnevo.core.rest.authenticator;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.http.Header;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;

/**
 * OkHttp {@link Authenticator} that answers NTLM challenges.
 */
public class NtlmAuthenticator implements Authenticator {

	private static final String NTLM_AUTHENTICATION = "NTLM";
	/**
	 * Declared as field here because the NTLM handshake spans several requests.
	 * The scheme is only replaced once it reports completion.
	 */
	private NTLMScheme scheme = new NTLMScheme();
	private final Credentials ntCredentials;

	public NtlmAuthenticator(String userName, String password) {
		// The limit of 2 splits on the first backslash only. For example, "CORP\jdoe" gives domain
		// CORP and user jdoe, while "jdoe" leaves the domain null.
		String[] domainAndUsername = userName.split("\\\\", 2);

		String domain = null;
		String username;
		if (domainAndUsername.length == 2) {
			domain = domainAndUsername[0];
			username = domainAndUsername[1];
		} else {
			username = domainAndUsername[0];
		}

		ntCredentials = new NTCredentials(username, password, null, domain);
	}

	@Override
	public synchronized Request authenticate(Route route, Response response) throws IOException {
		String wwwAuthenticateHeader = response.header("WWW-Authenticate");

		if (wwwAuthenticateHeader == null || !wwwAuthenticateHeader.startsWith(NTLM_AUTHENTICATION)) {
			// the server does not want us to authenticate
			return null;
		}

		try {
			Header header = new BasicHeader("WWW-Authenticate", wwwAuthenticateHeader);
			scheme.processChallenge(header);
			String authenticatedHeader = scheme.authenticate(ntCredentials, null).getValue();

			if (scheme.isComplete()) {
				scheme = new NTLMScheme();
			}

			return response.request().newBuilder().header("Authorization", authenticatedHeader).build();
		} catch (MalformedChallengeException | AuthenticationException e) {
			// Dropping the failed scheme means the next challenge starts a new handshake instead
			// of continuing a broken one.
			scheme = new NTLMScheme();
			throw new IOException(e);
		}
	}
}
