package com.melnevo.ide.commons.model;

import java.util.Optional;

/**
 * Represents a physical file system resource (file or folder).
 */
public interface IPhysicalResource {

    /**
     * Returns the absolute path to this resource.
     */
    String getPath();

    /**
     * Returns the filename or foldername of this resource.
     */
    String getName();

    /**
     * If this resource is contained in an IDE project, this method returns a
     * reference to it.
     */
    Optional<IIDEProject> getIDEProject();

    /**
     * Returns whether this resource represents a folder or a file.
     */
    boolean isFolder();

    /**
     * Returns an IDE independent reference to this resource.
     */
    ResourceReference toReference();
}
