package com.melnevo.index.metadata;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Marker interface for all data classes representing file metadata.
 */
@IndexValueClass
public interface IFileMetadata extends Serializable {
}
