package org.solmerio.lib.commons.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every certificate without checking it. Used where HTTPS connections must work
 * without installing the server's certificate; it offers no protection against forged certificates.
 */
public class TrustAllCertificatesManager implements X509TrustManager {

	/** Accepts every client certificate. */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// all certificates are trusted
	}

	/** Accepts every server certificate. */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// all certificates are trusted
	}

	/** Returns no accepted issuers, as no issuer is checked. */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
