package com.melnevo.index.tests.extractor.xctest;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Builds test cases from Objective-C files. A test case is identified by its uniform path. This builder only
 * considers files using the XCTest framework.
 */
public class XCTestObjectiveCTestCaseExtractionStrategy extends XCTestTestCaseExtractionStrategyBase {

	@Override
	protected ETokenType[] getTestMethodSequence() {
		// Matches "- (void) name {", an instance method that returns void and takes no parameters.
		return new ETokenType[] { ETokenType.MINUS, ETokenType.LPAREN, ETokenType.VOID, ETokenType.RPAREN,
				ETokenType.IDENTIFIER, ETokenType.LBRACE };
	}

	@Override
	protected ShallowEntity getXCTestClass(UnmodifiableList<ShallowEntity> shallowEntities) {
		// Only the first @interface that inherits from XCTestCase is used, so a second test class
		// in the same file is ignored.
		ShallowEntity interfaceEntity = shallowEntities.stream()
				.filter(entity -> entity.getType() == EShallowEntityType.TYPE)
				.filter(entity -> ("@interface".equalsIgnoreCase(entity.getSubtype())))
				.filter(this::classOrInterfaceIsSubtypeOfXCTest).findFirst().orElse(null);

		if (interfaceEntity == null) {
			return null;
		}

		// The second start token is taken as the interface name, the one after "@interface".
		String interfaceName = interfaceEntity.ownStartTokens().get(1).getText();
		// Test methods live in the @implementation block, so the result is the implementation
		// whose name matches the interface, compared ignoring case.
		return shallowEntities.stream().filter(entity -> entity.getType() == EShallowEntityType.TYPE)
				.filter(entity -> ("@implementation".equalsIgnoreCase(entity.getSubtype())))
				// Only implementations with a name token can be matched to the interface
				.filter(entity -> entity.ownStartTokens().size() > 1)
				.filter(entity -> interfaceName.equalsIgnoreCase(entity.ownStartTokens().get(1).getText())).findFirst()
				.orElse(null);
	}

}
