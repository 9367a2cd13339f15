// Stand-in for the Atlassian JWT library (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.jwt.core.reader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.reader.JwtClaimVerifier;
import com.atlassian.jwt.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.reader.JwtIssuerValidator;
import com.atlassian.jwt.reader.JwtReader;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Reads HMAC-signed (HS256/384/512) tokens, verified with the JDK's HMAC and the issuer's shared secret. */
public class NimbusJwtReaderFactory implements JwtReaderFactory {

	/** Tolerated clock difference for "exp" and "nbf", in seconds. */
	private static final long LEEWAY_SECONDS = 30;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final JwtIssuerValidator issuerValidator;

	private final JwtIssuerSharedSecretService secretService;

	/** Constructor. */
	public NimbusJwtReaderFactory(JwtIssuerValidator issuerValidator, JwtIssuerSharedSecretService secretService) {
		this.issuerValidator = issuerValidator;
		this.secretService = secretService;
	}

	@Override
	public JwtReader getReader(String jwt)
			throws JwtParseException, JwtUnknownIssuerException, JwtIssuerLacksSharedSecretException {
		String issuer = readIssuer(decodeJson(split(jwt)[1]));
		if (!issuerValidator.isValid(issuer)) {
			throw new JwtUnknownIssuerException("Unknown JWT issuer: " + issuer);
		}
		String secret = secretService.getSharedSecret(issuer);
		return (token, requiredClaims) -> verify(token, secret, requiredClaims);
	}

	/** Verifies the token with the secret and returns it. */
	private static Jwt verify(String jwt, String secret, Map<String, ? extends JwtClaimVerifier> requiredClaims)
			throws JwtParseException, JwtVerificationException {
		String[] parts = split(jwt);
		JsonNode header = decodeJson(parts[0]);
		JsonNode payload = decodeJson(parts[1]);
		String algorithm = switch (header.path("alg").asText()) {
			case "HS256" -> "HmacSHA256";
			case "HS384" -> "HmacSHA384";
			case "HS512" -> "HmacSHA512";
			default -> throw new JwtVerificationException("Unsupported JWT algorithm: " + header.path("alg").asText());
		};
		byte[] expected;
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm));
			expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		} catch (GeneralSecurityException e) {
			throw new JwtVerificationException("Cannot compute JWT signature: " + e.getMessage());
		}
		if (!MessageDigest.isEqual(expected, decode(parts[2]))) {
			throw new JwtVerificationException("JWT signature does not match.");
		}
		long now = System.currentTimeMillis() / 1000;
		if (payload.has("exp") && now > payload.get("exp").asLong() + LEEWAY_SECONDS) {
			throw new JwtVerificationException("JWT has expired.");
		}
		if (payload.has("nbf") && now < payload.get("nbf").asLong() - LEEWAY_SECONDS) {
			throw new JwtVerificationException("JWT is not valid yet.");
		}
		for (Map.Entry<String, ? extends JwtClaimVerifier> claim : requiredClaims.entrySet()) {
			JsonNode value = payload.get(claim.getKey());
			if (value == null) {
				throw new JwtVerificationException("JWT lacks required claim " + claim.getKey());
			}
			claim.getValue().verify(value.isValueNode() ? value.asText() : value.toString());
		}
		String issuer = readIssuer(payload);
		return () -> issuer;
	}

	/** Splits the token into header, payload and signature. */
	private static String[] split(String jwt) throws JwtParseException {
		String[] parts = jwt.split("\\.", -1);
		if (parts.length != 3) {
			throw new JwtParseException("JWT must consist of three dot-separated parts.");
		}
		return parts;
	}

	/** Decodes one base64url part. */
	private static byte[] decode(String part) throws JwtParseException {
		try {
			return Base64.getUrlDecoder().decode(part);
		} catch (IllegalArgumentException e) {
			throw new JwtParseException("Invalid base64url in JWT: " + e.getMessage());
		}
	}

	/** Decodes one base64url part holding a JSON object. */
	private static JsonNode decodeJson(String part) throws JwtParseException {
		try {
			JsonNode node = MAPPER.readTree(decode(part));
			if (node == null || !node.isObject()) {
				throw new JwtParseException("JWT part is not a JSON object.");
			}
			return node;
		} catch (IOException e) {
			throw new JwtParseException("Invalid JSON in JWT: " + e.getMessage());
		}
	}

	/** Returns the "iss" claim. */
	private static String readIssuer(JsonNode payload) throws JwtParseException {
		JsonNode issuer = payload.get("iss");
		if (issuer == null || !issuer.isTextual()) {
			throw new JwtParseException("JWT lacks the issuer claim.");
		}
		return issuer.asText();
	}
}
