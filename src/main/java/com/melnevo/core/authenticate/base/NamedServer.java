package com.melnevo.core.authenticate.base;

/** A server description config bean with its name. */
public class NamedServer<ServerDescription extends ServerDescriptionBase> {

    /** Name. */
    private String name;

    /** Description. */
    private ServerDescription serverDescription;

    /** Constructor. */
    public NamedServer(String name, ServerDescription serverDescription) {
        this.name = name;
        this.serverDescription = serverDescription;
    }

    /** Getter. */
    public String getName() {
        return name;
    }

    /** Getter. */
    public ServerDescription getDescription() {
        return serverDescription;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Only the server name is printed, so log messages that include a server show its name and
        // not its settings.
        return name;
    }
}
