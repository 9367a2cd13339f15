package org.solmerio.engine.service.api.versioning;

import com.melnevo.core.migration.EMelnevoVersion;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for public APIs.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface PublicApi {

    /**
     * @return the Melnevo version since which the API exists
     */
    EMelnevoVersion since();

    /**
     * The Melnevo version since which the API is deprecated. The default value means the API is not deprecated.
     */
    EMelnevoVersion deprecatedSince() default EMelnevoVersion.VERSION_1_0_0;
}
