package com.melnevo.index.backup.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * The {@link IBackupTarget} for backups stored in an S3 storage.
 */
public class S3BackupTarget extends ReadCachedBackupTargetBase {

	/** The S3 client used to connect to the S3 storage. */
	private final AmazonS3Client client;

	/** The name of the S3 bucket where the backup is located. */
	private final String bucket;

	/** The full path of the backup (without the bucket name). */
	private final String key;

	/** Constructor. */
	public S3BackupTarget(URI backupLocationUri, ExternalCredentialsIndex externalCredentialsIndex)
			throws StorageException {
		// The URI carries endpoint, bucket, key and optionally inline access and secret keys.
		S3UriParser.ParsedUri parsedUri = S3UriParser.parseUri(backupLocationUri);

		client = new AmazonS3Client(createCredentials(parsedUri, externalCredentialsIndex))
				.withEndpoint(parsedUri.getEndpoint());
		// Path-style access puts the bucket in the URL path rather than the host name, so
		// endpoints without per-bucket DNS names still work.
		client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).disableChunkedEncoding().build());
		bucket = parsedUri.getBucket();
		key = parsedUri.getKey();
	}

	private static AWSCredentials createCredentials(S3UriParser.ParsedUri parsedUri,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		// Inline keys from the URI win; both must be present, a lone access or secret key is
		// ignored.
		if (parsedUri.getAccessKey() != null && parsedUri.getSecretKey() != null) {
			return new BasicAWSCredentials(parsedUri.getAccessKey(), parsedUri.getSecretKey());
		}

		ExternalCredentials externalCredentials = externalCredentialsIndex
				.getExternalCredentials(parsedUri.getEndpoint());
		// The stored credentials are only used when their URI equals the endpoint exactly;
		// otherwise the request goes out unsigned.
		if (externalCredentials != null && parsedUri.getEndpoint().equals(externalCredentials.uri)) {
			return new BasicAWSCredentials(externalCredentials.username, externalCredentials.password);
		} else {
			return new AnonymousAWSCredentials();
		}
	}

	/**
	 * Returns an output stream which writes its data into an S3 bucket. The
	 * implementation uses S3's multipart upload which can upload streams.
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		// Creating this stream already starts the multipart upload on S3, so each call to this
		// method opens a new upload.
		S3MultiPartOutputStream s3MultiPartStream = new S3MultiPartOutputStream();

		// Each uploaded part is at most one full buffer of 5 MiB
		int bufferSize = 5 * 1024 * 1024;
		return new FilterOutputStream(new BufferedOutputStream(s3MultiPartStream, bufferSize)) {

			/**
			 * Ignored, so that data is only uploaded when the buffer is full or the stream
			 * is closed.
			 */
			@Override
			public void flush() {
				// Intentionally empty
			}

			/**
			 * Flushes the buffer and closes the internal S3 stream with our
			 * MultiPartUpload.
			 */
			@Override
			public void close() throws IOException {
				// Closing out after the flush completes the multipart upload; the flush pushes the
				// last partly filled buffer as the final part.
				try (OutputStream ostream = out) {
					out.flush();
				}
			}
		};
	}

	/**
	 * An {@link OutputStream} that uploads its data to an S3 bucket. The
	 * implementation uses S3's multipart upload, which can handle streams.
	 */
	private final class S3MultiPartOutputStream extends OutputStream {

		/** The ID of the S3 multi part upload. */
		private final String uploadId;

		/** The list of <code>ETags</code> for all uploaded parts. */
		private final List<PartETag> eTags = new ArrayList<>();

		/** The index of the next part to be uploaded. */
		private int currentPart = 1;

		/** Constructor. Initializes the S3 multipart upload request. */
		private S3MultiPartOutputStream() throws IOException {
			try {
				InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket, key)
						.withObjectMetadata(createObjectMetadata());

				InitiateMultipartUploadResult result = client.initiateMultipartUpload(request);
				uploadId = result.getUploadId();

			} catch (AmazonClientException e) {
				throw new IOException(e);
			}
		}

		/** Creates the metadata for the S3 object. */
		private ObjectMetadata createObjectMetadata() {
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentType("application/zip");
			return metadata;
		}

		/** {@inheritDoc} */
		@SuppressWarnings("unused")
		@Override
		public void write(int b) {
			// BufferedOutputStream hands its whole buffer to write(byte[], int, int), so single
			// bytes should never reach here.
			CCSMAssert.fail("Expecting BufferedOutputStream to only call write(byte[], int, int)");
		}

		/**
		 * Uploads a byte buffer as a new part to the S3 multi part upload.
		 * 
		 * @param b   The byte buffer.
		 * @param off The start offset.
		 * @param len The number of bytes to upload.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			try {
				// Every buffer becomes its own part, with part numbers counting up from 1 in call
				// order, and each part is marked as the last one.
				UploadPartRequest request = new UploadPartRequest().withBucketName(bucket).withKey(key)
						.withUploadId(uploadId).withPartNumber(currentPart).withPartSize(len)
						.withInputStream(new ByteArrayInputStream(b, off, len)).withLastPart(true);

				UploadPartResult result = client.uploadPart(request);
				// The ETags are kept in upload order because completing the upload needs every
				// part's tag.
				eTags.add(result.getPartETag());
				currentPart++;
			} catch (AmazonClientException e) {
				throw new IOException(e);
			}
		}

		/** Completes the S3 multi part upload. */
		@Override
		public void close() throws IOException {
			try {
				// Completion sends every ETag collected so far; if no part was written the list is
				// empty.
				CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest(bucket, key, uploadId,
						eTags);

				client.completeMultipartUpload(request);
			} catch (AmazonClientException e) {
				throw new IOException(e);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupFile() {
		client.deleteObject(bucket, key);
	}

	/** {@inheritDoc} */
	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		// Only one listObjects call is made, so at most one result page of keys under the prefix
		// is seen; other instances' backups are filtered out.
		return client.listObjects(bucket, backupLocationInfo.getBackupIdentifierPrefix()).getObjectSummaries().stream()
				.map(summary -> new BackupInfo(summary.getKey(), summary.getLastModified().getTime()))
				.filter(backupLocationInfo::isBackupsOfCurrentMelnevoInstance)
				.collect(Collectors.toList());
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos, ILogger logger) {
		List<DeleteObjectsRequest.KeyVersion> backupKeysToDelete = CollectionUtils.map(backupInfos,
				backupInfo -> new DeleteObjectsRequest.KeyVersion(backupInfo.getBackupIdentifier()));
		// All keys are removed in a single batch request; the logger is not used.
		client.deleteObjects(new DeleteObjectsRequest(bucket).withKeys(backupKeysToDelete));
	}

	/**
	 * Downloads the whole backup object into the given file for the read cache of the base class.
	 */
	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		try {
			GetObjectRequest request = new GetObjectRequest(bucket, key);
			// The S3 client writes the object body straight into temporaryFile.
			client.getObject(request, temporaryFile);
		} catch (AmazonClientException e) {
			throw new IOException(e);
		}
	}
}
