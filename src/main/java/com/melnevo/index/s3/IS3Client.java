/*
 * Declares the S3 operations the index needs: reading, writing, deleting and listing objects by
 * bucket and key, plus checks of credentials and read access. Every operation reports failure as
 * S3Exception.
 */
package com.melnevo.index.s3;

import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Stream;

public interface IS3Client {

	InputStream getObjectContent(String bucketName, String fullPath) throws S3Exception;

	void writeObjectToFile(String bucketName, String fullPath, File targetFile) throws S3Exception;

	S3ObjectMetadata getObjectMetadata(String bucketName, String fullPath) throws S3Exception;

	void putObject(String bucketName, String fullPath, InputStream content, S3ObjectMetadata metadata)
			throws S3Exception;

	/** Puts an object into S3 at the given path. */
	void putObject(String bucketName, String fullPath, String content) throws S3Exception;

	void deleteObject(String bucketName, String fullPath) throws S3Exception;

	/**
	 * Lists every object under the path, following continuation tokens across pages.
	 */
	List<S3ObjectSummary> getAllObjectSummaries(String bucket, String path) throws S3Exception;

	/**
	 * Uses the previously known paths to split the key space into ranges, so the ranges can be
	 * listed in parallel.
	 */
	List<S3ObjectSummary> getAllObjectSummariesOptimizedByKnownPaths(String bucket, String prefix,
																	 SimpleArtifactStoreClientBase.ItemQueryResultData previouslyKnownPaths)
			throws S3Exception;

	void validateCredentials() throws S3Exception;

	List<S3ObjectSummary> listObjects(String bucket, String prefix) throws S3Exception;

	/**
	 * Probes read access under the prefix without returning any results.
	 */
	void validateRead(String bucket, String prefix) throws S3Exception;

	/** Returns a stream to initiate multipart uploads to S3. */
	OutputStream initiateMultipartUpload(String containerId, String targetKey) throws S3Exception;

	void deleteObjects(String containerId, Stream<String> keys) throws S3Exception;
}
