package org.solmerio.engine.index.repository.filesystem.svn;

import java.io.Serializable;
import java.util.Objects;

import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * Simple container storing crucial data describing an SVN external repository.
 */
public class ExternalRepositoryInfo implements Serializable,
		Comparable<ExternalRepositoryInfo> {

	/** Default UID. */
	private static final long serialVersionUID = 1L;

	/** The url to the (external) repository. */
	private final String url;

	/** Path within the (external) repository. */
	private final String pathInRepository;

	/** Revision the external was found in. */
	private final Long revision;

	/** Timestamp of the external. */
	private final Long timestamp;

	/** State of the external. */
	private boolean hasBeenAnalyzed = false;

	/** Ctor. */
	public ExternalRepositoryInfo(String url, String pathInRepository,
			long revision, long timestamp) {
		this.url = url;
		this.pathInRepository = pathInRepository;
		// The primitive arguments are boxed, so the Long fields are never null when built through
		// these constructors.
		this.revision = revision;
		this.timestamp = timestamp;
	}

	/** Ctor. */
	public ExternalRepositoryInfo(String url, String path, SVNLogEntry entry) {
		// The revision timestamp is taken from the log entry date in milliseconds.
		this(url, path, entry.getRevision(), entry.getDate().getTime());
	}

	/** Returns the url to the (external) repository. */
	public String getUrl() {
		return url;
	}

	/** Returns the path within the (external) repository. */
	public String getPath() {
		return pathInRepository;
	}

	/** Returns the revision the external was found in. */
	public Long getRevision() {
		return revision;
	}

	/** Returns the timestamp of the external. */
	public Long getTimestamp() {
		return timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(ExternalRepositoryInfo o) {
		// Ordering uses only timestamp, then revision. Two instances that differ only in url or
		// path compare as 0 although equals returns false, so a sorted set keeps only one of them.
		if (o.timestamp.equals(this.timestamp)) {
			return this.revision.compareTo(o.revision);
		}

		return this.timestamp.compareTo(o.timestamp);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// hashCode uses the same four fields as equals. hasBeenAnalyzed is left out, so setting it
		// changes neither hash nor equality.
		return Objects.hash(timestamp, revision, pathInRepository, url);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExternalRepositoryInfo other = (ExternalRepositoryInfo) obj;
		if (!Objects.equals(pathInRepository, other.pathInRepository))
			return false;
		if (!Objects.equals(revision, other.revision))
			return false;
		if (!Objects.equals(timestamp, other.timestamp))
			return false;
		if (!Objects.equals(url, other.url))
			return false;
		return true;
	}

	/** @return Returns the state of the external. */
	public boolean hasBeenAnalyzed() {
		return hasBeenAnalyzed;
	}

	/** Sets the state analyzed of the external to true. */
	public void setHasBeenAnalyzed() {
		// The flag can only be set, never reset.
		this.hasBeenAnalyzed = true;
	}
}
