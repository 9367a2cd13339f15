package com.melnevo.ide.commons.mappings.util;

/**
 * Lists different errors that can occur while mapping a resource to Melnevo.
 */
public enum EMappingFailure {

    /**
     * The resource is outside of the root set explicitly in Melnevo. Note, if
     * the resource is outside of the IDE project, the same error is registered.
     */
    RESOURCE_OUTSIDE_MAPPING_ROOT,

    /**
     * No Melnevo servers are configured.
     */
    NO_SERVERS_CONFIGURED,

    /**
     * The mapping root has not been configured in Melnevo (i.e. a Melnevo
     * project and prefix mapping has not been set).
     */
    MAPPING_ROOT_NOT_CONFIGURED,

    /**
     * There is no Melnevo server configured to communicate with for this
     * resource.
     */
    NO_MELNEVO_SERVER,

    /**
     * There is no Melnevo project configured for this resource.
     */
    NO_MELNEVO_PROJECT,

    /**
     * The configured Melnevo server in the plugin properties is not available.
     */
    MELNEVO_SERVER_UNKNOWN,

    /**
     * There is a mapping configured for the root of the IDE project, but this
     * specific resource is not contained by it.
     */
    NO_MAPPING_FOUND
}
