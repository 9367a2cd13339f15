package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

import eu.galriro.check.framework.typetracker.TypedVariable;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Knows the renamings that explain differences between old and new code: renamed methods and classes (collected from
 * matched regions across commits) and renamed variables (registered while comparing one pair of methods, in nested
 * scopes). A renaming is valid only if it is consistent with the known ones, i.e. each old name is renamed to one new
 * name and each new name stems from one old name.
 */
public class RenameDetector implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separates the name of the type and of the method in the simple names of method regions. */
	private static final char NAME_SEPARATOR = '.';

	/** The known method renamings (old name to new name). */
	private final Map<String, String> methodRenamings = new HashMap<>();

	/** The known class renamings (old name to new name). */
	private final Map<String, String> classRenamings = new HashMap<>();

	/** The variable renamings (old name to new name) of the open scopes, innermost first. */
	private transient Deque<Map<String, String>> variableRenamingScopes;

	/**
	 * Collects the method and class renamings shown by the given matched regions (whose simple names differ from those
	 * of their matches). Returns whether renamings not known before were found.
	 */
	public boolean detectRenames(List<MatchRegion> regions) {
		boolean newRenamingsFound = false;
		for (MatchRegion region : regions) {
			if (!region.isMatched()) {
				continue;
			}
			String oldName = region.getMatch().getSimpleName();
			String newName = region.getSimpleName();
			if (oldName.equals(newName)) {
				continue;
			}
			String oldMethodName = getLastNamePart(oldName);
			String newMethodName = getLastNamePart(newName);
			if (!oldMethodName.equals(newMethodName)) {
				newRenamingsFound |= addRenaming(methodRenamings, oldMethodName, newMethodName);
			}
			String oldClassName = getLastNamePart(getQualifier(oldName));
			String newClassName = getLastNamePart(getQualifier(newName));
			if (!oldClassName.isEmpty() && !newClassName.isEmpty() && !oldClassName.equals(newClassName)) {
				newRenamingsFound |= addRenaming(classRenamings, oldClassName, newClassName);
			}
		}
		return newRenamingsFound;
	}

	/** Adds the renaming if the old name has none yet; returns whether it was added. */
	private static boolean addRenaming(Map<String, String> renamings, String oldName, String newName) {
		if (renamings.containsKey(oldName)) {
			return false;
		}
		renamings.put(oldName, newName);
		return true;
	}

	/** Returns the part of the dotted name after the last dot. */
	private static String getLastNamePart(String name) {
		return name.substring(name.lastIndexOf(NAME_SEPARATOR) + 1);
	}

	/** Returns the part of the dotted name before the last dot (empty if there is none). */
	private static String getQualifier(String name) {
		int index = name.lastIndexOf(NAME_SEPARATOR);
		if (index < 0) {
			return "";
		}
		return name.substring(0, index);
	}

	/** Forgets all variable renamings and opens a new outermost scope (for comparing a new pair of methods). */
	public void reset() {
		variableRenamingScopes = new ArrayDeque<>();
		variableRenamingScopes.push(new HashMap<>());
	}

	/** Opens a nested scope for variable renamings. */
	public void enterScope() {
		getScopes().push(new HashMap<>());
	}

	/** Closes the innermost scope, forgetting its variable renamings. */
	public void exitScope() {
		if (!getScopes().isEmpty()) {
			getScopes().pop();
		}
	}

	/** Returns the open scopes, opening an outermost one if there is none. */
	private Deque<Map<String, String>> getScopes() {
		if (variableRenamingScopes == null) {
			reset();
		}
		return variableRenamingScopes;
	}

	/**
	 * Returns whether renaming the old to the new variable is consistent with the variable renamings of the open
	 * scopes, and registers it in the innermost scope if it is new. Variables of different types are no renaming.
	 */
	public boolean isValidVariableRenaming(TypedVariable oldVariable, TypedVariable newVariable) {
		String oldName = oldVariable.getVariableName();
		String newName = newVariable.getVariableName();
		for (Map<String, String> scope : getScopes()) {
			if (scope.containsKey(oldName)) {
				return scope.get(oldName).equals(newName);
			}
			if (scope.containsValue(newName)) {
				return false;
			}
		}
		if (!Objects.equals(oldVariable.getTypeName(), newVariable.getTypeName())) {
			return false;
		}
		getScopes().peek().put(oldName, newName);
		return true;
	}

	/** Returns whether a renaming of the method with the given old name is known. */
	public boolean existsMethodRenamingRuleFor(String oldMethodName) {
		return methodRenamings.containsKey(oldMethodName);
	}

	/** Returns whether the method with the given old name is known to be renamed to the given new name. */
	public boolean isValidMethodRenaming(String oldMethodName, String newMethodName) {
		return newMethodName.equals(methodRenamings.get(oldMethodName));
	}

	/** Returns whether a renaming of the class with the given old name is known. */
	public boolean existsClassRenamingRuleFor(String oldClassName) {
		return classRenamings.containsKey(oldClassName);
	}

	/** Returns whether the class with the given old name is known to be renamed to the given new name. */
	public boolean isValidClassRenaming(String oldClassName, String newClassName) {
		return newClassName.equals(classRenamings.get(oldClassName));
	}
}
