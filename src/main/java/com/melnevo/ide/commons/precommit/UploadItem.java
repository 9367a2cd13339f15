package com.melnevo.ide.commons.precommit;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Objects;

/**
 * A resource item that will be uploaded to Melnevo.
 */
public final class UploadItem {

	/** The type of change. */
	public enum EChange {
		ADDED,
		MODIFIED,
		REMOVED,
	}

	/** The type of change. */
	private final EChange change;

	/** A reference to the project resource that will be uploaded to Melnevo. */
	private final ResourceReference resource;

	/** The size of this upload. */
	private final long uploadSize;

	/** A reference to the remote resource the project resource will be uploaded to. */
	private final RemoteResourceReference remoteResource;

	public UploadItem(EChange change, ResourceReference resource, long uploadSize,
					  RemoteResourceReference remoteResource) {
		this.change = Objects.requireNonNull(change);
		this.resource = Objects.requireNonNull(resource);
		// The size is not validated, so negative or zero values are kept as given.
		this.uploadSize = uploadSize;
		this.remoteResource = Objects.requireNonNull(remoteResource);
	}

	public EChange getChange() {
		return change;
	}

	public ResourceReference getResource() {
		return resource;
	}

	public long getUploadSize() {
		return uploadSize;
	}

	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	public boolean isRemoved() {
		return change == EChange.REMOVED;
	}

	public boolean isUpdated() {
		// ADDED and MODIFIED both count as updated. REMOVED is the only other value, so every item
		// is exactly one of removed or updated.
		return (change == EChange.ADDED) || (change == EChange.MODIFIED);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		UploadItem that = (UploadItem) other;
		// The size takes part in equality, so the same resource with a different size is a
		// different item, even inside a set.
		return Objects.equals(change, that.change) &&
				Objects.equals(resource, that.resource) &&
				uploadSize == that.uploadSize &&
				Objects.equals(remoteResource, that.remoteResource);
	}

	@Override
	public int hashCode() {
		return Objects.hash(change, resource, uploadSize, remoteResource);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
