package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Check for class members (fields) that must be defined before the methods of a class.
 */

@Check(name = "Order of class members", description = "In a class, member variables should be declared before member methods.", groupName = "Bad practice", languages = {
		ELanguage.GOSU, ELanguage.JAVA, ELanguage.CPP, ELanguage.CS }, defaultEnablement = EFindingEnablement.OFF, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ClassMembersBeforeMethodsCheck extends CheckImplementationBase {

	/**
	 * Determines if constructors from the definition of a class are exempted.
	 */
	@CheckOption(name = "Exemption: constructors", description = "Constructors can be in front of class members")
	private boolean exemptConstructors = false;

	@Override
	public void execute() throws CheckException {
		// Only class types are checked. C++ gets its own handling because its members are split
		// into access sections.
		for (ShallowEntity classEntity : select("//TYPE[subtype('class')]")) {
			if (context.getLanguage().equals(ELanguage.CPP)) {
				checkMemberOrderForCpp(classEntity);
			} else {
				checkMemberOrder(select(classEntity, "./ATTRIBUTE | ./METHOD"));
			}
		}
	}

	/**
	 * Checks that members are defined in the right order. If a method has already been defined, no more attribute
	 * shallow entities are allowed.
	 * 
	 * @param entities
	 *            List of attributes and methods of the current class.
	 */
	private void checkMemberOrder(List<ShallowEntity> entities) throws CheckException {
		boolean methodDefinitionStarted = false;
		for (ShallowEntity entity : entities) {
			// With the exemption on, a constructor neither opens the method section nor gets a
			// finding.
			if (exemptConstructors && entity.getSubtype().equals("constructor")) {
				continue;
			}

			if (!methodDefinitionStarted && entity.getType().equals(EShallowEntityType.METHOD)) {
				// The flag never resets once true. A Java static initializer or C# static
				// constructor keeps it false, so fields after one are still accepted.
				methodDefinitionStarted = checkForStaticInitializer(entity);
			} else if (methodDefinitionStarted && entity.getType().equals(EShallowEntityType.ATTRIBUTE)) {
				// Every attribute after the first method is reported, not only the first such
				// attribute.
				createFinding("`" + entity.getName() + "` should be before any method declaration", entity);
			}
		}
	}

	/**
	 * @return false if the language is Java with a static initializer or C# with a static constructor meaning that a class
	 *         variable is initialized even though a method was already defined.
	 */
	private boolean checkForStaticInitializer(ShallowEntity entity) {
		// Returns whether this method opens the method section. A Java static initializer or C#
		// static constructor does not, so the caller keeps accepting fields after it.
		if (context.getLanguage().equals(ELanguage.JAVA) && entity.getSubtype().equals("static initializer")) {
			return false;
		}
		if (context.getLanguage().equals(ELanguage.CS) && entity.getSubtype().equals("static constructor")) {
			return false;
		}
		return true;
	}

	/**
	 * Checks that members are defined in the right order for each access level separate. If a method has already been
	 * defined, no more attribute shallow entities are allowed.
	 * 
	 * @param classEntity
	 *            The abstract syntax tree of the current class.
	 */
	private void checkMemberOrderForCpp(ShallowEntity classEntity) throws CheckException {
		// Members before the first access specifier form their own section.
		List<ShallowEntity> membersList = new ArrayList<ShallowEntity>();

		for (ShallowEntity child : classEntity.getChildren()) {
			EShallowEntityType type = child.getType();

			// new access level --> old element list will be checked and cleared
			if (type.equals(EShallowEntityType.META) && child.getSubtype().matches("public|protected|private")) {
				checkMemberOrder(membersList);
				membersList.clear();
			} else if (type.equals(EShallowEntityType.ATTRIBUTE) || type.equals(EShallowEntityType.METHOD)) {
				membersList.add(child);
			}
		}
		// Checks the last section, or the whole class when it has no access specifier.
		checkMemberOrder(membersList);
	}
}
