/*
 * Lists the qualified names of the types declared at top level in a Kotlin file. The content is
 * scanned and parsed into top-level entities. The first META entity with subtype "package"
 * supplies a name prefix, and that prefix is put in front of the name of each TYPE entity.
 */
package org.solmerio.engine.index.dependencies.kotlin;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.sourcecode.shallowparser.SolmeRioShallowParserUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Type extractor for Kotlin source files. */
public class KotlinTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content) throws SolmeRioException {
		List<IToken> tokens = ScannerUtils.getTokens(content, ELanguage.KOTLIN);
		List<ShallowEntity> entities = SolmeRioShallowParserUtils.createParser(ELanguage.KOTLIN).parseTopLevel(tokens);

		// Only the first package declaration counts, and a trailing dot is added; without one the
		// prefix is empty and names stay unqualified, so "package a.b" with class C gives "a.b.C".
		String packageNamePrefix = entities.stream().filter(entity -> entity.getType() == EShallowEntityType.META
				&& "package".equals(entity.getSubtype())).map(ShallowEntity::getName).findFirst().map(s -> s + ".")
				.orElse("");

		// Only the top-level entity list is filtered, so types nested inside other entities are
		// not listed.
		List<String> typeNames = CollectionUtils.filterAndMap(entities, entity -> entity.getType() == EShallowEntityType.TYPE,
				entity -> packageNamePrefix + entity.getName());

		return toTypes(typeNames);
	}

}
