package org.solmerio.engine.architecture.scope;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Parses the content of one <code>.architecture</code> file into an {@link ArchitectureDefinition},
 * reporting any problem of the file as exception.
 */
public class ArchitectureDefinitionParser {

	/** The uniform path of the architecture file. */
	private final String uniformPath;

	/** The XML content of the architecture file. */
	private final String content;

	/** Logger for problems that do not prevent parsing. */
	private final ILogger logger;

	/** Constructor. */
	public ArchitectureDefinitionParser(String uniformPath, String content, ILogger logger) {
		this.uniformPath = uniformPath;
		this.content = content;
		this.logger = logger;
	}

	/** Parses the architecture; its name is the uniform path of the file. */
	public ArchitectureDefinition parse() throws SolmeRioException {
		return new ArchitectureDefinitionReader(logger).read(uniformPath, content);
	}
}
