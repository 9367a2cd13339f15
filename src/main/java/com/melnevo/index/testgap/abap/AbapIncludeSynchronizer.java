package com.melnevo.index.testgap.abap;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.abap.AbapShallowParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Synchronizes changes in the {@link AbapIncludeIndex} with changes in the {@link TokenElementIndex}.
 *
 * Only considers INCLUDE statements. Does not treat any other statement in any way.
 */
@ASolmeRioProcessor(description = "Updates the ABAP include index when source code has changed.")
public class AbapIncludeSynchronizer extends SolmeRioProcessorBase {

	/** Old content index. */
	private TokenElementIndex oldContentIndex;

	/** Content index. */
	private TokenElementIndex contentIndex;

	/** Delta for the content store. */
	private KeyDelta contentDelta;

	/** The index to write to. */
	@ASolmeRioFieldParameter(parameter = AbapIncludeIndex.INDEX_NAME, attribute = "rw-index", description = "Index containing include relations.")
	public AbapIncludeIndex includeIndex;

	/** Lookup for uniform paths. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index", description = "Index for path lookups.")
	public PathLookupIndex lookupIndex;

	/** Store the content store and delta store. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "Index containing element content.")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous content index.") TokenElementIndex oldIndex,
			@ASolmeRioAttribute(name = "r-index", description = "The current content index.") TokenElementIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.oldContentIndex = oldIndex;
		this.contentIndex = newIndex;
		this.contentDelta = delta;
	}

	/** Matches the object name if the file is in a CLAS, or INTF repository path. */
	private static final Pattern CLASS_OR_INTERFACE_PATH = Pattern.compile(".*/(CLAS|INTF)/([^/]+)\\.abap$");

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// for each file being deleted, delete the corresponding include information.
		// note: we always bother to check the old content store for the ABAP language constant because we must make
		// sure the element was an ABAP element before even if it is not ABAP anymore, so that we can actually delete
		// relations.
		for (String path : contentDelta.getDeletedKeysAsStrings()) {
			// The old index is read because the deleted element is no longer in the current index.
			TokenElementInfo element = oldContentIndex.getValue(path);
			if (element.getLanguage() == ELanguage.ABAP) {
				includeIndex.removeIncludes(path);
			}
		}

		// for each file being added, resolve all include relations.
		// note: also update changed files. they could use include statements (removed or added either way) and we could
		// end up with no representation of a relation, making any analysis impossible.
		for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {
			TokenElementInfo element = contentIndex.getValue(path);
			if (element.getLanguage() == ELanguage.ABAP) {
				// Files that no longer are ABAP are not updated here, so include entries written
				// earlier for them remain.
				updateIncludes(element);
			}
		}

		return null;
	}

	/** Updates the includes in the given element. */
	private void updateIncludes(TokenElementInfo element) throws SolmeRioException {
		List<String> includes = new ArrayList<>();
		ShallowEntity.traverse(element.getShallowEntitiesWithoutPreprocessorTokens(),
				e -> addInclude(e, includes));

		Set<String> targets = new HashSet<>();
		for (String name : includes) {
			name = AbapUtils.formatAbapIdentifier(name);
			// An include name that resolves to no path is dropped silently.
			lookupObject(name).ifPresent(targets::add);
		}
		includeIndex.storeIncludes(element.getUniformPath(), targets);
	}

	/**
	 * Adds a single include statement to the global includes list.
	 *
	 * @return whether traversal should continue into this entity's children; false once an include statement was
	 * found
	 */
	private static boolean addInclude(ShallowEntity entity, List<String> includes) {
		// Returning true keeps the traversal going into the children of entities that are not
		// include statements.
		if (hasWrongType(entity)) {
			return true;
		}
		List<IToken> tokens = entity.ownStartTokens();
		// An include statement needs at least one token after the keyword, and that token must not
		// be one of the filter types the parser lists.
		boolean includeStatement = tokens.size() >= 2 &&
				!AbapShallowParser.INCLUDE_FILTER_TOKEN_TYPES.contains(tokens.get(1).getType());
		if (includeStatement) {
			// The name is upper-cased to match how ABAP object names are handled in lookups.
			includes.add(tokens.get(1).getText().toUpperCase());
			return false;
		}
		return true;
	}

	/**
	 * Checks if this statement has the "include" sub type, to make sure we find an include statement and not a full
	 * object header.
	 */
	private static boolean hasWrongType(ShallowEntity entity) {
		EShallowEntityType type = entity.getType();
		if (type != EShallowEntityType.META && type != EShallowEntityType.STATEMENT) {
			// INCLUDE statements we are looking for are either meta entities or statements.
			return true;
		}
		if (!entity.getSubtype().equals("include")) {
			// avoid false positives caused by uppercase object header statements
			return true;
		}
		return false;
	}

	/** Looks up the uniform path for the given ABAP object. */
	private Optional<String> lookupObject(String name) throws StorageException {
		Optional<Pair<String, List<String>>> lookupResult = lookupIndex.lookupPath(name + ".abap");

		List<String> paths = new ArrayList<>();
		if (lookupResult.isPresent()) {
			paths = lookupResult.get().getSecond();
		} else if (AbapUtils.GENERATED_BW_PROGRAM_NAME.matcher(name).matches()) {
			// special exception for generated BW programs from transformation and DTP objects. They have an
			// additional suffix which the user here might not know about
			paths = lookupIndex.lookupSuffix(name + ").abap");
		}
		// Class and interface files are excluded, so an include never resolves to them.
		paths.removeIf(AbapIncludeSynchronizer::isClassOrInterface);

		if (paths.isEmpty()) {
			return Optional.empty();
		}
		if (paths.size() > 1) {
			getLogger().error("Found multiple paths for object '" + name +
					"', although ABAP object names should be unique: " + paths.toString() +
					". File layout seems corrupted. Please issue a support request.");
		}
		// When there are several paths, one of them is still chosen after the error is logged, so
		// processing goes on.
		return Optional.of(CollectionUtils.getAny(paths));
	}

	/** Checks if the given path belongs to a class or interface definition. */
	private static boolean isClassOrInterface(String path) {
		return CLASS_OR_INTERFACE_PATH.matcher(path).matches();
	}
}
