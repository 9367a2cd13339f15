/*
 * Selects every field entity whose modifiers include `volatile` through an XPath query over the
 * shallow parse tree. The base class then hands each match to processEntity, which raises one
 * finding per field. No filtering happens after selection, so every matched field is reported, in
 * Java and C# alike.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * This check reports each field marked with the {@code volatile} keyword.
 */
@Check(name = "Avoid using `volatile`", description = "Marking fields as `volatile` can be tricky as it "
		+ "requires a deep understanding of the underlying principles. Instead, you can e.g. use a lock, "
		+ "the `synchronized` keyword (Java), or the `[MethodImpl(MethodImplOptions.Synchronized)]` attribute (C#), "
		+ "respectively.", languages={ELanguage.JAVA, ELanguage.CS}, defaultEnablement=EFindingEnablement.OFF, groupName="Bad practice", parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class AvoidVolatileFieldsCheck extends EntityCheckBase {
	/**{@inheritDoc}*/
	@Override
	protected String getXPathSelectionString() {
		// ATTRIBUTE is the field entity type, and the modifiers predicate keeps non-volatile
		// fields from ever reaching processEntity.
		return "//ATTRIBUTE[modifiers('volatile')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// The finding covers the whole field entity, e.g. "Avoid marking `counter` as `volatile`".
		createFinding("Avoid marking `" + entity.getName() + "` as `volatile`", entity);
	}
}
