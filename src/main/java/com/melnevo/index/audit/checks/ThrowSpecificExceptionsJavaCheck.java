/*
 * Reports thrown exceptions in Java code unless the thrown class counts as generic or the
 * enclosing method carries a filtered annotation. The configurable annotation set is normalized in
 * initialize, and skipMethod compares each method's annotation names against it. Until initialize
 * has run, the set still holds the '@'-prefixed defaults.
 */
package com.melnevo.index.audit.checks;

import eu.galriro.check.base.ThrowExceptionCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reveals for audit purposes any thrown exception except the generic ones, which
 * are revealed by another check.
 */
@Check(name = "Throw of specific exception in Java", description = ThrowSpecificExceptionsJavaCheck.FINDING_DESCRIPTION, groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ThrowSpecificExceptionsJavaCheck extends ThrowExceptionCheckBase {

	/** {@value} */
	protected static final String FINDING_DESCRIPTION = "Reveals any thrown exception for audit purposes except of generic ones -- these are already revealed by another check.";

	/** Annotations of methods that are skipped by this check. */
	@CheckOption(name = "Throw of specific exception: Method annotation filter", description = "The check will be disabled if the method is annotated with one of these annotations (comma-separated list).")
	private Set<String> filteredMethodAnnotations = CollectionUtils.asHashSet("@Override", "@Test");

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// Every finding gets this fixed text; the tokens are not used.
		return "Throw of specific exception ";
	}

	/** {@inheritDoc} */
	@Override
	public void initialize() {
		// Trims each configured entry and strips a leading '@', so ' @Test' becomes 'Test'.
		// Collecting into a set merges duplicates such as '@Test' and 'Test'. The field is
		// replaced by the normalized set.
		this.filteredMethodAnnotations = this.filteredMethodAnnotations.stream().map(annotationName -> annotationName.trim())
				.map(annotationName -> StringUtils.stripPrefix(annotationName, "@")).collect(Collectors.toSet());
	}

	/** {@inheritDoc} */
	@Override
	public boolean skipMethod(ShallowEntity entity) {

		List<ShallowEntity> annotations = LanguageFeatureParser.JAVA.getAnnotations(entity);

		// A method is skipped as soon as one of its annotation names is in the set. With no
		// annotations the stream is empty, and the method is not skipped.
		if (annotations.stream().map(ShallowEntity::getName).anyMatch(filteredMethodAnnotations::contains)) {
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean createFindingForException(String className) {
		// Returns true, and so a finding, only for names the JAVA parser does not treat as
		// generic.
		return !LanguageFeatureParser.JAVA.isGenericExceptionClass(className);
	}
}
