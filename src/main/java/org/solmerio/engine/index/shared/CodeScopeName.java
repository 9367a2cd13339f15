/*
 * Wraps a code scope name string in a value type whose constructor rejects bad names, so every
 * instance holds a checked name. Jackson writes it as the bare string through toString and reads
 * it back through getInstance, which runs the same checks.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * @see CodeScope
 */
@IndexValueClass(containedInBackup = true)
@Schema(type = "string", extensions = @Extension(name = "x-Melnevo", properties = {
		@ExtensionProperty(name = "type", value = "CodeScopeName"),
		@ExtensionProperty(name = "import", value = "ts/commons/CodeScopeName") }))
public record CodeScopeName(@NonNull String name) implements Serializable {
	@Serial
	private static final long serialVersionUID = 1L;

	/** The default {@link CodeScopeName} for ecosystems that don't use them. */
	public static final CodeScopeName DEFAULT = new CodeScopeName("default");

	/**
	 * @see CodeScopeName
	 */
	public CodeScopeName {
		// Guava's checkArgument throws IllegalArgumentException carrying the given message when
		// the condition is false.
		Preconditions.checkArgument(!StringUtils.isEmpty(name), "Code scope name must not be empty or null");
		// For example, "a,b" or "x/y" fails here or on the next check, while "default" passes all
		// three.
		Preconditions.checkArgument(!name.contains(","), "Code scope name must not contain ','");
		Preconditions.checkArgument(!name.contains("/"), "Code scope name must not contain '/'");
	}

	// Returning the raw name makes DEFAULT serialize to JSON as "default" rather than as an
	// object.
	@Override
	@JsonValue
	public @NonNull String toString() {
		return name;
	}

	/** Construct a {@link CodeScopeName} from a given string */
	@JsonCreator
	static CodeScopeName getInstance(@NonNull String codeScopeName) {
		// Deserialized strings pass through the canonical constructor, so invalid JSON input fails
		// with the same IllegalArgumentException.
		return new CodeScopeName(codeScopeName);
	}

}
