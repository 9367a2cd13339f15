package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

/**
 * Checks that <code>hashCode</code> and <code>equals</code> go together.
 */
public abstract class HashCodeAndEqualsCheckBase extends EntityCheckBase {

	/**
	 * @return The name of the hashCode method.
	 */
	protected abstract String getHashCodeName();

	/**
	 * @return The name of the equals method.
	 */
	protected abstract String getEqualsName();

	@Override
	protected String getXPathSelectionString() {
		// select class definitions
		return "//TYPE";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		ShallowEntity equalsEntity = getMethodEntity(entity, getEqualsName(), 1);
		ShallowEntity hashCodeEntity = getMethodEntity(entity, getHashCodeName(), 0);

		// A class with both methods, or with neither, gets no finding; the finding is placed on
		// the method that is present.
		if (equalsEntity != null && hashCodeEntity == null) {
			createFindingOnFirstLine(
					"`" + getEqualsName() + "()` but not `" + getHashCodeName() + "()` implemented in class `"
							+ entity.getName() + "`",
					equalsEntity);
		} else if (equalsEntity == null && hashCodeEntity != null) {
			createFindingOnFirstLine(
					"`" + getHashCodeName() + "()` but not `" + getEqualsName() + "()` implemented in class `"
							+ entity.getName() + "`",
					hashCodeEntity);
		}
	}

	/** Returns X-Path string for selecting a method with a particular name. */
	protected String getMethodSelector(String name) {
		return "METHOD[subtype('method') and name-matches('" + name + "')]";
	}

	/** Returns a method entity with the given name and parameterCount. */
	protected ShallowEntity getMethodEntity(ShallowEntity type, String name, int parameterCount)
			throws CheckException {
		String methodSelector = getMethodSelector(name);

		for (ShallowEntity methodEntity : select(type, methodSelector)) {
			// Overloads are told apart by the number of parameters, so equals with one parameter
			// and hashCode with none are the only ones paired.
			if (ShallowParsingUtils.extractParameterNameTokens(methodEntity).size() == parameterCount) {
				return methodEntity;
			}
		}

		return null;
	}
}
