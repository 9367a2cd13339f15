/*
 * Builds IS3Client instances either from external credentials and a parsed S3 URI, which may raise
 * StorageException, or from a base URI with a credentials process.
 */
package com.melnevo.index.s3;

import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;

import org.solmerio.engine.persistence.store.StorageException;

/** Factory for {@link IS3Client} instances. */
public interface IS3ClientFactory {

	IS3Client createForUri(IExternalCredentialsProvider credentialsProvider, S3UriParser.ParsedUri parsedUri)
			throws StorageException;

	IS3Client createWithCredentialsProcess(String baseUri, CredentialsProcess credentialsProcess);

}
