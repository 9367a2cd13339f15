/*
 * Checks an option value by parsing it as an entity selection expression and reports a parse
 * failure as a project configuration error.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionExpressionParser;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.IOptionValueValidator;

/**
 * Validator for option values that need to be a valid entity selection
 * expression.
 */
public class EntitySelectionExpressionValidator implements IOptionValueValidator {

	/** {@inheritDoc} */
	@Override
	public void validate(String value) throws ProjectConfigurationException {
		try {
			// The parse result is discarded, because only whether parsing throws matters.
			EntitySelectionExpressionParser.parse(value);
		} catch (ShallowParserException e) {
			// Appends the parser's message and keeps its exception as the cause.
			throw new ProjectConfigurationException("Invalid entity selection expression: "
					+ e.getMessage(), e);
		}
	}

}
