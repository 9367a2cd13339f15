package com.melnevo.ide.commons.model;

/**
 * Encapsulates a IDE specific project.
 */
public interface IIDEProject {

    /**
     * Returns the root folder of the project.
     */
    IPhysicalResource getRootDirectory();

    /**
     * Returns an untyped handle to the underlying IDE project object.
     */
    Object getProject();
}
