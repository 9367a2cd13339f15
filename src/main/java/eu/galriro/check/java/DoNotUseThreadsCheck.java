package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This check defines a rule for java that :
 * 
 * * Flags classes extending Thread * Flags classes implementing Runnable *
 * Flags Interfaces extending Runnable * Flags statements using the start method
 * of objects that extend Thread
 * 
 * According to the J2EE specification, a J2EE component must not do the
 * following:
 * 
 * Manage threads - threads should be managed by the container
 * 
 */
@Check(name = "Using threads is forbidden for Java EE containers", description = DoNotUseThreadsCheck.DESCRIPTION, groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class DoNotUseThreadsCheck extends CheckImplementationBase {

	/** finding message */
	protected static final String FINDING_MESSAGE = "Using threads is forbidden for Java EE containers";

	/** description */
	protected static final String DESCRIPTION = "The J2EE specification explicitly forbids the use of threads for "
			+ "Java EE containers. " + "This rule raises a finding when: \n"
			+ "* a class inherits from `Thread`.\n* a class implements `Runnable`.\n* an interface extends "
			+ "`Runnable`.\n* the `start` method is called of an object that inherits from `Thread`.\n\n" + "*"
			+ "Incorrect examples*\n\n"
			+ "```java\nThread thread = new Thread(); thread.start(); // unexpected, executes `*Thread.start()`"
			+ "\nclass MyThreadedClass extends Thread { } // unexpected, inherits from `Thread`\n"
			+ "class MyRunnableClass implements Runnable { } // unexpected, implements "
			+ "`Runnable`\ninterface MyThreadedInterface extends Runnable { } // unexpected, extends "
			+ "`Runnable`\n```\n\n*Correct examples*\n\n"
			+ "```java\nclass MySequentialClass { } \ninterface MySequentialInterface { } \n```\n";

	/** Token pattern to match "extends"/"implements" followed later in the header by Thread or Runnable, not as a type argument */
	private static final TokenPattern USE_THREAD_PATTERN = new TokenPattern()
			.alternative(ETokenType.EXTENDS, ETokenType.IMPLEMENTS)
			.skipTo(new TokenPattern().notPrecededBy(ETokenType.LT).regex("\\bThread\\b|\\bRunnable\\b")
					.notFollowedBy(ETokenType.GT));

	/** Filter to extract entities based on their subtype */
	private static final String CLASS_OR_INTERFACE_PATH = "//TYPE[subtype('class') | subtype('interface')]";

	/** Filter to extract statements of any sort */
	private static final String STATEMENT_PATH = "//STATEMENT";

	/**
	 * Token sequence to recognise statements using the start method of a
	 * Thread object
	 */
	private static final ETokenType[] RECOGNITION_SEQUENCE = { ETokenType.IDENTIFIER, ETokenType.DOT,
			ETokenType.IDENTIFIER, ETokenType.LPAREN };

	/** Offset of member name to reach <code>start</code> token */
	private static final int MEMBER_NAME_OFFSET = 2;

	@Override
	public void execute() throws CheckException {
		// Classes and interfaces are handled first, then every statement anywhere in the file; the
		// two passes are independent and may both report on the same type.
		for (ShallowEntity entity : select(CLASS_OR_INTERFACE_PATH)) {
			processClassEntity(entity);
		}
		for (ShallowEntity entity : select(STATEMENT_PATH)) {
			processStatementEntity(entity);
		}
	}

	/** Process classes or interfaces */
	private void processClassEntity(ShallowEntity entity) throws CheckException {

		UnmodifiableList<IToken> tokens = entity.ownStartTokens();

		// Only the entity's own start tokens are scanned, so the header up to the body is searched
		// and members are not. The regex matches on word boundaries, so "MyThread" is not hit but
		// a qualified "java.lang.Thread" is; only the first match matters, at most one finding per
		// type.
		TokenPatternMatch match = USE_THREAD_PATTERN.findFirstMatch(tokens);
		if (match == null) {
			// neither "extends Thread" nor "implements Runnable"
			return;
		}

		String message = "`" + entity.getName() + "`";
		// Any subtype other than "class" reaching here is an interface, since the selection path
		// admits only those two.
		if (entity.getSubtype().equals("class")) {
			message += " should neither inherit from `Thread` nor implement `Runnable`";
		} else {
			message += " should not extend `Runnable`";
		}

		// The finding is anchored on the first identifier of the header, which is normally the
		// type name after the keyword.
		createFinding(message, tokens.get(TokenStreamUtils.firstTokenOfType(tokens, ETokenType.IDENTIFIER)));

	}

	/** Process other statements */
	private void processStatementEntity(ShallowEntity entity) throws CheckException {
		// Type lookup is scoped to this statement, so only variables visible at this point
		// resolve.
		ScopedTypeLookup typeLookup = context.getTypeResolution(ECodeViewOption.FILTERED).getTypeLookup(entity);

		UnmodifiableList<IToken> tokens = entity.ownStartTokens();

		// Each hit is the index of an "identifier . identifier (" run, such as "thread.start(".
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, RECOGNITION_SEQUENCE);
		for (Integer index : indices) {
			String variableName = tokens.get(index).getText();
			// Offset 2 skips the dot to reach the called member's name.
			String memberName = tokens.get(index + MEMBER_NAME_OFFSET).getText();

			// The variable must be known to the lookup, otherwise getTypeInfo is not consulted.
			// The suffix test also accepts any type whose name ends in "Thread". A statement with
			// several matching calls gets one finding per call.
			if (memberName.equals("start") && typeLookup.containsVariable(variableName)
					&& typeLookup.getTypeInfo(variableName).getTypeName().endsWith("Thread")) {
				createFindingOnFirstLine("Thread.start() should not be used", entity);
			}
		}

	}

}
