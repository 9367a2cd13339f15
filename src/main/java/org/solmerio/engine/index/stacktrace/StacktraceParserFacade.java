package org.solmerio.engine.index.stacktrace;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.shared.stacktrace.visitor.UniformPathStacktraceVisitor;
import org.solmerio.engine.index.stacktrace.factory.CsStacktraceParserComponentFactory;
import org.solmerio.engine.index.stacktrace.factory.JavaStacktraceParserComponentFactory;
import org.solmerio.engine.index.stacktrace.factory.StacktraceParserComponentFactory;
import org.solmerio.engine.index.stacktrace.parser.StacktraceParser;
import org.solmerio.engine.index.stacktrace.parser.StacktraceParser.StacktraceParserException;
import org.solmerio.engine.index.stacktrace.tokenizer.StacktraceTokenizer;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Tries each supported language in turn and returns the first result that tokenizes, parses and
 * post-processes without a StacktraceParserException.
 */
public class StacktraceParserFacade {

	/**
	 * The supported stacktrace languages. If a new language is added, extend
	 * {@link #chooseStacktraceParserFactory(ELanguage)} accordingly.
	 */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS);

	/**
	 * Parses the given stacktrace (represented by a multi-line string) for the
	 * supported languages to a {@link Stacktrace} object.
	 * 
	 * @throws StacktraceParserException
	 *             is thrown when no parser for a given stacktrace exists. The
	 *             list of supported languages is {@link #SUPPORTED_LANGUAGES}.
	 */
	public static Stacktrace parseStacktracePlainly(String input) throws StacktraceParserException {
		// Identity post-processing, so the parsed stacktrace is returned unchanged.
		return parseStacktrace(input, stacktrace -> {
			return stacktrace;
		});
	}

	/**
	 * Parses the given stacktrace (represented by a multi-line string) for the
	 * supported languages to a {@link Stacktrace} object.
	 * <p>
	 * Sets the {@link UniformPath}s of {@link StackFrame}s correspondingly.
	 * 
	 * @throws StacktraceParserException
	 *             is thrown when no parser for a given stacktrace exists. The
	 *             list of supported languages is {@link #SUPPORTED_LANGUAGES}.
	 */
	public static Stacktrace parseStacktraceWithUniformPath(String input, PathLookupIndex pathLookupIndex)
			throws StacktraceParserException {
		// One visitor, and with it one resolver, is created per call and reused for every frame of
		// the result.
		UniformPathStacktraceVisitor setUniformPathInStacktraceVisitor = new UniformPathStacktraceVisitor(
				pathLookupIndex);
		return parseStacktrace(input, stacktrace -> {
			setUniformPathInStacktraceVisitor.visit(stacktrace);
			return stacktrace;
		});
	}

	/**
	 * Parses the given stacktrace (represented by a multi-line string) for the
	 * supported languages to a {@link Stacktrace} object.
	 * <p>
	 * Applies the given postprocessing onto the parsed {@link Stacktrace}
	 * object.
	 * 
	 * @throws StacktraceParserException
	 *             is thrown when no parser for a given stacktrace exists. The
	 *             list of supported languages is {@link #SUPPORTED_LANGUAGES}.
	 */
	private static Stacktrace parseStacktrace(String input,
			FunctionWithException<Stacktrace, Stacktrace, StacktraceParserException> postProcessing)
			throws StacktraceParserException {
		// Any StacktraceParserException from tokenizing, parsing or post-processing moves on to
		// the next language. The per-language cause is dropped, and only the generic exception
		// below reaches the caller.
		for (ELanguage language : SUPPORTED_LANGUAGES) {
			try {
				StacktraceParserComponentFactory stacktraceParserFactory = chooseStacktraceParserFactory(language);
				StacktraceTokenizer tokenizer = stacktraceParserFactory.getTokenizer();
				StacktraceParser parser = stacktraceParserFactory.getParser();

				List<IStacktraceToken> tokens;
				try {
					tokens = tokenizer.getTokens(input);
				} catch (StacktraceTokenizer.StacktraceTokenizerException e) {
					// The tokenizer failure is wrapped so the outer catch handles it like a parse
					// failure. The message embeds the whole input.
					StacktraceParserException stacktraceParserException = new StacktraceParserException(
							"Could not parse the input string: " + input + ".");
					stacktraceParserException.initCause(e);
					throw stacktraceParserException;
				}
				// If no tokens are produced, this returns an empty Stacktrace and no later
				// language is tried.
				Stacktrace result = parser.parse(tokens);

				// A post-processing failure also falls through, so a later language's result can
				// be returned instead.
				return postProcessing.apply(result);
			} catch (StacktraceParserException e) {
				/* Continue the loop. */
			}
		}

		/* If no known language was able to parse the stacktrace, throw. */
		throw new StacktraceParserException("Stacktraces originating from this language are not yet supported.");
	}

	/** Upon successful invocation, may not return <code>null</code>. */
	private static StacktraceParserComponentFactory chooseStacktraceParserFactory(ELanguage language) {
		switch (language) {
		case JAVA:
			return new JavaStacktraceParserComponentFactory();
		case CS:
			return new CsStacktraceParserComponentFactory();
		default:
			// Not caught by the loop in parseStacktrace. It would propagate if SUPPORTED_LANGUAGES
			// listed a language without a case here.
			throw new IllegalArgumentException("No parser for " + language + " stacktraces is available.");
		}
	}
}
