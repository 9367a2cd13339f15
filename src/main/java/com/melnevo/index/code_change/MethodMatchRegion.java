package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A {@link MatchRegion} of a method, anchored at its {@link ShallowEntity}. Its content covers the statements of the
 * method body; the signature is covered by the parameter hash.
 */
public class MethodMatchRegion extends MatchRegion {

	private static final long serialVersionUID = 1L;

	/** Separates the name parts in method call patterns. */
	private static final String METHOD_CALL_PATTERN_SEPARATOR = "#";

	/** Hash of the tokens of the method's signature (its own start tokens). */
	private final String parameterHash;

	/** The qualified name parts of the method and its number of parameters, separated by '#'. */
	private final String methodCallPattern;

	/** Whether the method's entity has children (an abstract or interface method has none). */
	private final boolean hasChildren;

	/**
	 * Creates the region of the given method entity of the given file.
	 *
	 * @param lastChangeTimestamp
	 *            timestamp of the last change of the region.
	 * @param pathToEntity
	 *            the ordinals of the entity and its ancestors among their siblings, to find it again.
	 * @param originPath
	 *            the path of the file before it was renamed in the analyzed commit, or {@code null}.
	 */
	public MethodMatchRegion(long lastChangeTimestamp, TokenElementInfo element, ShallowEntity entity,
			int[] pathToEntity, String originPath, ISolmeRioLogger logger) {
		super(lastChangeTimestamp, element.getUniformPath(), entity.getStartOffset(), entity.getEndOffset(),
				createName(entity), originPath, element.getLanguage(),
				new MethodMatchRegionContent(entity, pathToEntity, element.getLanguage()));
		this.parameterHash = hashTokens(entity.ownStartTokens());
		this.hasChildren = !entity.getChildren().isEmpty();
		List<TypedVariable> parameters = TypeInfoExtractorFactory.getTypeInfoExtractor(element.getLanguage(), logger)
				.extract(entity);
		this.methodCallPattern = entity.getName().replace("::", METHOD_CALL_PATTERN_SEPARATOR).replace(".",
				METHOD_CALL_PATTERN_SEPARATOR) + METHOD_CALL_PATTERN_SEPARATOR + parameters.size();
	}

	/** Returns the names of the enclosing entities and the method, separated by dots. */
	private static String createName(ShallowEntity entity) {
		List<String> names = new ArrayList<>();
		for (ShallowEntity current = entity; current != null; current = current.getParent()) {
			if (current.getName() != null) {
				names.add(0, current.getName());
			}
		}
		return String.join(".", names);
	}

	/** Returns the MD5 hash of the texts and types of the given tokens. */
	private static String hashTokens(List<IToken> tokens) {
		MessageDigest md5 = Digester.getMD5();
		for (IToken token : tokens) {
			md5.update(StringUtils.stringToBytes(token.getText()));
			md5.update(StringUtils.stringToBytes(token.getType().name()));
		}
		return Digester.createMD5Digest(md5.digest());
	}

	/** Returns the content, or {@code null} if it is not loaded. */
	@Override
	public MethodMatchRegionContent getContent() {
		return (MethodMatchRegionContent) super.getContent();
	}

	/** Returns the method this one is matched to, or {@code null}. */
	@Override
	public MethodMatchRegion getMatch() {
		return (MethodMatchRegion) super.getMatch();
	}

	/** Returns whether the method's entity has children (statements); abstract or interface methods have none. */
	public boolean hasChildren() {
		return hasChildren;
	}

	/** Returns the hash of the method's signature. */
	public String getParameterHash() {
		return parameterHash;
	}

	/**
	 * Returns the qualified name parts of the method (e.g. namespace, class and method name) and its number of
	 * parameters, separated by '#' (e.g. {@code ns#Foo#bar#2}).
	 */
	public String getMethodCallPattern() {
		return methodCallPattern;
	}

	/** Returns the parameters of the method. The content with the entity must be loaded. */
	public List<TypedVariable> getParameters() {
		return TypeInfoExtractorFactory.getTypeInfoExtractor(getLanguage(), null).extract(getContent().getEntity());
	}
}
