package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Base class for checks that detect unused and duplicated imports. Subclasses implement the following
 * methods:
 * <ul>
 * <li>{@link #getSimpleNameFromImport(ShallowEntity)}: obtains the simple name of the imported type</li>
 * <li>{@link #getFullyQualifiedNameFromImport(ShallowEntity)}: gets the full name of the imported type</li>
 * <li>{@link #processEntity(ShallowEntity, ListMap)}: processes an entity and marks the types it uses.</li>
 * <li>{@link #isImportStatement(ShallowEntity)}: gives a predicate to check whether an entity is an import statement.</li>
 * <li>{@link #processComment(IToken, ListMap)}: finds usage based on comment content</li>
 * </ul>
 */
public abstract class UnusedImportsCheckBase extends CheckImplementationBase {

    /**
     * Runs in three passes: collect the imports, then remove every name that code or comments use,
     * then report whatever is left. Usage passes must come after collection, since they can only
     * remove keys that already exist.
     */
    @Override
    public void execute() throws CheckException {
        // Candidates for "unused"; useType removes entries by simple name, so every import sharing
        // that simple name counts as used together.
        ListMap<String, ShallowEntity> importsBySimpleNames = new ListMap<>();
        // Used only to spot a repeat of the same fully qualified name; entries are never removed
        // from it.
        ListMap<String, ShallowEntity> importsByFullNames = new ListMap<>();
        // Second and later imports of an already seen full name. These are reported as duplicated
        // even if the type is used, because usage passes never touch this map.
        ListMap<String, ShallowEntity> duplicates = new ListMap<>();

        // Only top-level META children are considered, so imports nested inside other entities are
        // not collected.
        context.getRootEntity(ECodeViewOption.UNFILTERED_PREPROCESSED).getChildren().stream()
                .filter(entity -> entity.getType() == EShallowEntityType.META && isImportStatement(entity))
                .forEach(entity -> recordImport(entity, importsBySimpleNames, importsByFullNames, duplicates));

        // Exactly the complement of the filter above, so every top-level child is either recorded
        // as an import or scanned for usage, never both.
        context.getRootEntity(ECodeViewOption.UNFILTERED_PREPROCESSED).getChildren().stream()
                .filter(entity -> entity.getType() != EShallowEntityType.META || !isImportStatement(entity))
                .forEach(entity -> processEntity(entity, importsBySimpleNames));

        // Comment tokens are scanned separately because the entity pass does not look at comment
        // text.
        context.getTokens(ECodeViewOption.UNFILTERED_PREPROCESSED).stream()
                .filter(token -> token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT)
                .forEach(token -> processComment(token, importsBySimpleNames));

        createFindings(importsBySimpleNames, duplicates);
    }

    /**
     * Process an entity, looking into entity name, parameter list types,
     * return type, etc. for types.
     */
    protected abstract void processEntity(ShallowEntity entity, ListMap<String, ShallowEntity> importsBySimpleNames);

    /**
     * Whether the given entity represents an import statement (i.e. type = EShallowEntityType.META,
     * subtype = notation for import (e.g. "Import" in java or "using" in c#)).
     */
    protected abstract boolean isImportStatement(ShallowEntity entity);

    /**
     * The first import of a full name goes into both maps; any later one with the same full name
     * goes only to duplicates, keeping one "unused" candidate per full name.
     */
    private void recordImport(ShallowEntity entity, ListMap<String, ShallowEntity> importsBySimpleNames, ListMap<String, ShallowEntity> importsByFullNames, ListMap<String, ShallowEntity> duplicates) {
        String unqualifiedTypeName = getSimpleNameFromImport(entity);
        String fullTypeName = getFullyQualifiedNameFromImport(entity);
        // A null simple name drops the import entirely, so it is reported neither as unused nor as
        // duplicated.
        if (unqualifiedTypeName != null) {
            if (!importsByFullNames.getKeys().contains(fullTypeName)) {
                importsBySimpleNames.add(unqualifiedTypeName, entity);
                importsByFullNames.add(fullTypeName, entity);
            } else {
                duplicates.add(unqualifiedTypeName, entity);
            }
        }
    }

    /**
     * Process a token of type COMMENT. This can be used to find JavaDoc comments and look for class usages there.
     * @param token the token object with TokenType COMMENT.
     * @param imports the imports to adapt
     */
    protected abstract void processComment(IToken token, ListMap<String, ShallowEntity> imports);

    /**
     * Indicate that a type is used. Removes the given type name from the list of unused types.
     */
    protected void useType(String typeName, ListMap<String, ShallowEntity> imports) {
        // Removing the whole collection for the key marks all imports with this simple name as
        // used at once; unknown names are assumed to be a no-op for ListMap.
        imports.removeCollection(typeName);
    }

    /**
     * Creates the finding for all remaining imports.
     */
    private void createFindings(ListMap<String, ShallowEntity> imports, ListMap<String, ShallowEntity> duplicates) throws CheckException {
        // Each import in either map yields its own finding, so a duplicate import can produce a
        // "Duplicated" finding while its first copy yields an "Unused" one.
        createFindings(imports, "Unused");
        createFindings(duplicates, "Duplicated");
    }

    private void createFindings(ListMap<String, ShallowEntity> map, String description) throws CheckException {
        for (String typeName : map.getKeys()) {
            for (ShallowEntity entity : map.getCollection(typeName)) {
                // The message uses the fully qualified name, so two imports with the same simple
                // name stay distinguishable in findings.
                createFindingOnUnfilteredCode(description + " import: `" + getFullyQualifiedNameFromImport(entity) + "`", entity);

            }
        }
    }

    /**
     * Gets the simple name of an imported type. Imports for which this returns null are ignored.
     */
    protected abstract String getSimpleNameFromImport(ShallowEntity entity);

    /**
     * Gets the fully qualified name of an imported type. This is used for deciding whether two
     * imports refer to the same type.
     */
    protected abstract String getFullyQualifiedNameFromImport(ShallowEntity entity);

}
