package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.sourcecode.shallowparser.SolmeRioShallowParserUtils;

/** Base class for all type extractors implemented using the Shallow Parser. */
public abstract class ShallowEntityTypeExtractorBase extends TypeExtractorBase {

	/** The language which this type extractor supports. */
	private final ELanguage language;

	/** Constructor. */
	protected ShallowEntityTypeExtractorBase(ELanguage language) {
		this.language = language;
	}

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content) throws SolmeRioException {
		// Only top-level entities are parsed here, so reaching nested entities is left to the
		// subclass. The uniform path plays no part in this extraction.
		List<ShallowEntity> entities = SolmeRioShallowParserUtils.createParser(language)
				.parseTopLevel(ScannerUtils.getTokens(content, language));
		return extractTypes(entities);
	}

	/** Extract all types from the given shallow <code>entities</code>. */
	protected abstract List<Type> extractTypes(List<ShallowEntity> entities);
}
