package com.melnevo.index.backup.s3;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses the URIs of backups in an S3 storage. Their form is
 * {@code s3+http[s]://[accessKey:secretKey@]host[:port]/bucket/key}: the scheme without the
 * {@code s3+} prefix, the host and the port give the endpoint, the first path segment is the
 * bucket and the rest of the path is the key of the backup within the bucket.
 */
public final class S3UriParser {

	/** Prefix of the schemes of S3 URIs. */
	private static final String SCHEME_PREFIX = "s3+";

	private S3UriParser() {
		// utility class
	}

	/** Parses the given S3 URI. */
	public static ParsedUri parseUri(URI uri) throws StorageException {
		String scheme = uri.getScheme();
		if (scheme == null || !StringUtils.startsWithIgnoreCase(scheme, SCHEME_PREFIX)) {
			throw new StorageException("Not an S3 URI (expected scheme s3+http or s3+https): " + uri);
		}

		String endpoint;
		try {
			endpoint = new URI(scheme.substring(SCHEME_PREFIX.length()).toLowerCase(), null, uri.getHost(),
					uri.getPort(), null, null, null).toString();
		} catch (URISyntaxException e) {
			throw new StorageException("Invalid S3 endpoint in URI " + uri + ": " + e.getMessage(), e);
		}

		String path = StringUtils.stripPrefix(StringUtils.emptyIfNull(uri.getPath()), "/");
		int bucketEnd = path.indexOf('/');
		if (bucketEnd <= 0 || bucketEnd == path.length() - 1) {
			throw new StorageException("S3 URI must contain a bucket and a key (/bucket/key): " + uri);
		}
		String bucket = path.substring(0, bucketEnd);
		String key = path.substring(bucketEnd + 1);

		String accessKey = null;
		String secretKey = null;
		String userInfo = uri.getUserInfo();
		if (userInfo != null) {
			int separator = userInfo.indexOf(':');
			if (separator < 0) {
				accessKey = userInfo;
			} else {
				accessKey = userInfo.substring(0, separator);
				secretKey = userInfo.substring(separator + 1);
			}
		}
		return new ParsedUri(endpoint, bucket, key, accessKey, secretKey);
	}

	/** The parts of an S3 URI. */
	public static class ParsedUri {

		/** The endpoint (scheme, host and port), e.g. {@code https://s3.example.com:9000}. */
		private final String endpoint;

		/** The bucket. */
		private final String bucket;

		/** The key within the bucket. */
		private final String key;

		/** The access key given in the URI (may be null). */
		private final String accessKey;

		/** The secret key given in the URI (may be null). */
		private final String secretKey;

		/** Constructor. */
		public ParsedUri(String endpoint, String bucket, String key, String accessKey, String secretKey) {
			this.endpoint = endpoint;
			this.bucket = bucket;
			this.key = key;
			this.accessKey = accessKey;
			this.secretKey = secretKey;
		}

		/** Returns the endpoint (scheme, host and port). */
		public String getEndpoint() {
			return endpoint;
		}

		/** Returns the bucket. */
		public String getBucket() {
			return bucket;
		}

		/** Returns the key within the bucket. */
		public String getKey() {
			return key;
		}

		/** Returns the access key given in the URI (may be null). */
		public String getAccessKey() {
			return accessKey;
		}

		/** Returns the secret key given in the URI (may be null). */
		public String getSecretKey() {
			return secretKey;
		}
	}
}
