package org.solmerio.engine.index.shared;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Git supported protocols
 */
public enum EGitProtocol {

    /** The file git protocol. */
    FILE("file", "//"),

    /** The http git protocol. */
    HTTP("http", "//"),

    /** The https git protocol. */
    HTTPS("https", "//"),

    /** The Ssh git protocol. */
    SSH("ssh", "//git@"),

    /** The git git protocol. */
    GIT("git", "//");

    /** The git protocol. */
    private final String protocol;

    /** The prefix of the protocol. */
    private final String prefix;

    /** Constructor. */
    EGitProtocol(String scmProtocol, String protocolSuffix) {
        protocol = scmProtocol;
        prefix = scmProtocol + ":" + protocolSuffix;
    }

    /** Returns the protocol depending on the url. */
    public static Optional<EGitProtocol> fromUrl(String url) {
        URI location;
        try {
            // A URL whose scheme matches no constant gives an empty Optional, assuming
            // valueOfIgnoreCase returns null for it, and a URL that cannot be parsed gives an
            // empty Optional as well.
            location = UrlUtils.convertUriFromUrl(url);
            return Optional
                    .ofNullable(EnumUtils.valueOfIgnoreCase(EGitProtocol.class, location.getScheme()));
        } catch (URISyntaxException e) {
            return Optional.empty();
        }
    }

    /** Returns the scm specific protocol. */
    public String getProtocol() {
        return protocol;
    }

    /** Returns the scm specific url prefix prolong with the protocol suffix. */
    public String getUrlPrefix() {
        return prefix;
    }

    /** Removes the scm specific url prefix and protocol suffix. */
    public String stripUrlPrefix(String url) {
        // Removes the prefix only when it matches exactly, so for SSH a URL without the "git@"
        // user part keeps its whole prefix.
        return StringUtils.stripPrefix(url, getUrlPrefix());
    }

}
