package org.solmerio.engine.service.api.authentication;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation denotes that an api route requires no login at all, meaning not
 * even an anonymous login is needed. For these methods, only non-sensitive information should
 * be fetched and it should be ensured, that no content can easily be spoofed.
 */

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ARequiresNoLogin {

    /**
     * Describes why no login is required, e.g. because this api path is a
     * login form/page which redirects to a referer page after authentication.
     */
    String description() default "The API requires no login";
}
