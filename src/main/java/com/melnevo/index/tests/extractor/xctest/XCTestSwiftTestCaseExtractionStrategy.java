/*
 * Supplies the Swift rules for XCTest extraction. A test method's signature must start with func,
 * a name, empty parentheses and an opening brace. The test class is the first top-level type of
 * subtype "class" that inherits from XCTestCase.
 */
package com.melnevo.index.tests.extractor.xctest;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Builds test cases from Swift files. A test case is identified by its uniform path. This builder only considers files
 * using the XCTest framework.
 */
public class XCTestSwiftTestCaseExtractionStrategy extends XCTestTestCaseExtractionStrategyBase {

	@Override
	protected ETokenType[] getTestMethodSequence() {
		// The base class matches this sequence from the first signature token. Any token between
		// ")" and "{", such as a return type, breaks the match, and so do parameters.
		return new ETokenType[] { ETokenType.FUNC, ETokenType.IDENTIFIER, ETokenType.LPAREN, ETokenType.RPAREN,
				ETokenType.LBRACE };
	}

	@Override
	protected ShallowEntity getXCTestClass(UnmodifiableList<ShallowEntity> shallowEntities) {
		// Only top-level types are listed, so a nested XCTestCase class is never chosen; the first
		// matching class wins.
		List<ShallowEntity> typeShallowEntities = ShallowEntityTraversalUtils.listEntitiesOfTypeNonRecursive(shallowEntities, EShallowEntityType.TYPE);
		for (ShallowEntity typeShallowEntity : typeShallowEntities) {
			if (("class".equalsIgnoreCase(typeShallowEntity.getSubtype()) && classOrInterfaceIsSubtypeOfXCTest(typeShallowEntity))) {
				return typeShallowEntity;
			}
		}

		return null;
	}

}
