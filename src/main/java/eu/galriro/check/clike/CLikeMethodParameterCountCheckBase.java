package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;

/**
 * Base class for checks which issue a finding if a method has too many parameters.
 */
public abstract class CLikeMethodParameterCountCheckBase extends EntityCheckBase {

	/** Common check base name. */
	public static final String CHECK_BASE_NAME = "Methods should not have too many parameters";

	/** Common check description. */
	public static final String DESCRIPTION = "Methods with many parameters indicate a low cohesion of the method body. In addition, methods with many parameters are less readable and harder to maintain or extend.";

	/** Message for finding when method has too many parameters. */
	private static final String FINDING_MESSAGE = "Method `%s` has %s parameters but no more than %s parameters are allowed";

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Selects methods at any depth, including those of nested types.
		return "//METHOD";
	}

	/**
	 * Checks if a method entity has too many parameters and creates a finding if so.
	 */
	@Override
	protected void processEntity(ShallowEntity methodEntity) throws CheckException {

		// Derived methods are never reported, whatever their parameter count.
		if (isDerivedMethod(methodEntity))
			return;

		int parameterCount = countMethodParameters(methodEntity);

		// The comparison is strict, so reaching the maximum is allowed. With a maximum of 5, a
		// method with 6 parameters gets "has 6 parameters but no more than 5 parameters are
		// allowed".
		if (parameterCount > getMaximumAllowedParameterCount()) {
			createFindingOnFirstLine(
					String.format(FINDING_MESSAGE, methodEntity.getName(), parameterCount,
							getMaximumAllowedParameterCount()), methodEntity);
		}

	}

	/**
	 * Returns the number of method parameters.
	 * 
	 * @param methodEntity
	 *            The method entity
	 */
	private int countMethodParameters(ShallowEntity methodEntity) {
		// The extractor is chosen by the file's language. The parameter count is the size of the
		// list it extracts from the method.
		ITypeInfoExtractor typeInfoExtractor = TypeInfoExtractorFactory
				.getTypeInfoExtractor(context.getLanguage(), null);
		return typeInfoExtractor.extract(methodEntity).size();
	}

	/** Returns the maximum number of parameters until a finding is to be issued. */
	protected abstract int getMaximumAllowedParameterCount();

	/** Returns whether a method entity is a derived method. */
	protected abstract boolean isDerivedMethod(ShallowEntity methodEntity);
}
