package org.solmerio.engine.service.api;

import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.atteo.classindex.processor.ClassIndexProcessor;

/**
 * Annotation processor that writes the class index entries for the JAX-RS
 * annotations {@link Path} and {@link Provider}, which {@link ApiApplication}
 * reads through {@code ClassIndex.getAnnotated(...)}. The JAX-RS annotations
 * carry no {@code @IndexAnnotated}, so the plain {@link ClassIndexProcessor}
 * does not index them. This processor indexes only these two annotations and
 * runs beside the plain one. It must be compiled before the classes it
 * indexes and be on the compiler's processor path.
 */
public class JaxRsClassIndexProcessor extends ClassIndexProcessor {

	/** Constructor. */
	public JaxRsClassIndexProcessor() {
		super(Path.class, Provider.class);
	}
}
