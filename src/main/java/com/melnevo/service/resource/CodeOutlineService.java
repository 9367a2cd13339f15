package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Stack;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.resource.ArchitectureAwareResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service that renders a code outline of a single file.
 */
@ASolmeRioService(id = "code-outline", scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Renders a code outline of a single file.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<OutlineElement>", description = "Returns the code outline for the uniform path given after the slash.")
public class CodeOutlineService extends ArchitectureAwareResourceServiceBase {

	/** The types that we render. */
	private static final EnumSet<EShallowEntityType> RENDERED_ENTITY_TYPES = EnumSet
			.of(EShallowEntityType.ATTRIBUTE, EShallowEntityType.METHOD,
					EShallowEntityType.TYPE);

	@Override
	protected List<OutlineElement> processQuery(HttpQuery query,
			List<String> architectureFreeSourcePaths,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException {
		String uniformPath = query.getTarget();
		TokenElementIndex tokenElementIndex = openProjectIndex(
				TokenElementIndex.class, "content",
				historyAccessOption);
		TokenElementInfo info = tokenElementIndex.getValue(uniformPath);
		// A path missing at the requested time is logged and yields an empty outline rather than
		// an error.
		if (info == null) {
			getLogger().error(
					"Requested code outline for path not existent at the given time: "
							+ uniformPath);
			return Collections.emptyList();
		}
		return createOutline(info.getShallowEntitiesWithoutPreprocessorTokens());
	}

	/**
	 * Creates an hierarchical tree of outline elements that represent the input
	 * shallow entities.
	 */
	private static List<OutlineElement> createOutline(
			List<ShallowEntity> shallowEntities) {
		OutlineElementCreator creator = new OutlineElementCreator();
		ShallowEntity.traverse(shallowEntities, creator);
		return creator.getElements();
	}

	/**
	 * Visitor implementation that creates the outline elements.
	 */
	static class OutlineElementCreator implements IShallowEntityVisitor {

		/**
		 * Stack with children collected since last rendered entity. Whenever a new
		 * rendered entity is encountered, a list for its children is pushed. Once all
		 * children have been visited, this list is popped again and a new
		 * {@link OutlineElement} is created and added to the now topmost list.
		 */
		private final Stack<List<OutlineElement>> children = new Stack<>();

		/** Constructor. */
		public OutlineElementCreator() {
			// add toplevel list, which is returned by getElements().
			children.push(new ArrayList<>());
		}

		/**
		 * Always returns true so nested entities are visited even below entities that are not
		 * rendered; their rendered descendants attach to the nearest rendered ancestor, or to the
		 * top-level list.
		 */
		public boolean visit(ShallowEntity entity) {
			if (shouldCreateOutlineElement(entity)) {
				children.push(new ArrayList<>());
			}
			return true;
		}

		public void endVisit(ShallowEntity entity) {
			// Uses the same test as visit, so every push there is matched by exactly one pop here
			// and the constructor's list stays at the bottom.
			if (shouldCreateOutlineElement(entity)) {
				OutlineElement element = new OutlineElement(entity.getStartLine(),
						entity.getName(), entity.getType().name(), children.pop());
				children.peek().add(element);
			}
		}

		/** Checks if a outline element should be created for the given entity. */
		private static boolean shouldCreateOutlineElement(ShallowEntity entity) {
			// Unnamed entities are skipped even when their type would be rendered.
			if (StringUtils.isEmpty(entity.getName())) {
				return false;
			}
			return RENDERED_ENTITY_TYPES.contains(entity.getType());
		}

		/** Returns result after traversal is complete. */
		public List<OutlineElement> getElements() {
			// Valid only after traversal; each push in visit has then been popped again.
			CCSMAssert.isFalse(children.isEmpty(),
					"Algorithmic error: stack must never be empty at this point. "
							+ "The list we pushed in the constructor should never have been popped off.");
			return children.peek();
		}

	}

	/**
	 * An element of the hierarchical code outline.
	 */
	static class OutlineElement {

		/**
		 * All sub elements. There may be many elements of the same type and name in
		 * this list and must be displayed accordingly.
		 */
		@JsonProperty("children")
		private final List<OutlineElement> children;

		/** The line number where this entity starts. */
		@JsonProperty("lineNumber")
		private final int lineNumber;

		/** The name of the entity without the type. */
		@JsonProperty("name")
		private final String name;

		/** The {@link EShallowEntityType} as string. */
		@JsonProperty("type")
		private final String type;

		/** Constructor. */
		public OutlineElement(int lineNumber, String name, String type,
				List<OutlineElement> children) {
			this.lineNumber = lineNumber;
			this.name = name;
			this.type = type;
			this.children = children;
		}

		/**
		 * Render as human-readable string.
		 */
		@Override
		public String toString() {
			return outlineElementToString(this, 0);
		}

		/**
		 * Renders an {@link OutlineElement} recursively starting with the given
		 * indentation.
		 */
		private static String outlineElementToString(OutlineElement element,
				int indentation) {
			StringBuilder builder = new StringBuilder();
			builder.append(StringUtils.fillString(indentation, ' ')).append(element.type).append(" ")
					.append(element.name).append(" on line ").append(element.lineNumber)
					.append("\n");
			// Children are indented two spaces more than their parent; for example a method inside
			// a type at level 0 is printed with two leading spaces.
			for (OutlineElement child : element.children) {
				builder.append(outlineElementToString(child, indentation + 2));
			}
			return builder.toString();
		}
	}
}
