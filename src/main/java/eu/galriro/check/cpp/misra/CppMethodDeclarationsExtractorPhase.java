/*
 * Collects every METHOD entity at any depth of a C++ file's shallow-parse tree, whatever its
 * subtype, and wraps each with the file path as a FunctionDeclaration. A wrapper's value is the
 * entity's name, and it computes its parameters and location from the entity each time they are
 * asked for. getLocationOfParameter turns one parameter's token list into a text region for other
 * callers.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

public class CppMethodDeclarationsExtractorPhase
		implements IGlobalExtractionPhase<CppMethodDeclarationsExtractorPhase.FunctionDeclaration, ShallowEntity> {

	public List<FunctionDeclaration> extract(ITokenElementContext fileContext) throws CheckException {
		List<FunctionDeclaration> externDeclarations = new ArrayList<>();
		// The "//METHOD" path selects at every depth, so methods nested inside classes or
		// namespaces are included as well.
		List<ShallowEntity> declarations = CheckImplementationBase.select(
				fileContext.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED), "//METHOD");
		for (ShallowEntity declaration : declarations) {
			externDeclarations.add(new FunctionDeclaration(fileContext.getUniformPath(), declaration));
		}
		return externDeclarations;
	}

	public boolean needsAccessUniformPathByValue() {
		return true;
	}

	public Set<ELanguage> getLanguages() {
		return Collections.singleton(ELanguage.CPP);
	}

	/**
	 * Copies each parameter token list from the C++ feature parser into a new ArrayList, so
	 * callers get mutable lists of their own. The parser runs again on every call.
	 */
	private static ArrayList<ArrayList<IToken>> extractParameters(ShallowEntity entity) {
		ArrayList<ArrayList<IToken>> parameters = new ArrayList<>();
		List<List<IToken>> splitParameterTokens = LanguageFeatureParser.CPP.getSplitParameterTokens(entity);
		for (List<IToken> parameter : splitParameterTokens) {
			parameters.add(new ArrayList<>(parameter));
		}
		return parameters;
	}

	/**
	 * The value argument is ignored; the reported name always comes from the entity itself.
	 */
	@Override
	public FunctionDeclaration createValue(String uniformPath, String value, ShallowEntity entity) {
		return new FunctionDeclaration(uniformPath, entity);
	}

	/** Utility method for determining the location of a parameter of a declaration. */
	public static CheckTextRegionLocation getLocationOfParameter(String uniformPath, List<IToken> parameter) {
		// The parameter list must be non-empty, or get(0) throws. One is added to token line
		// numbers, and both offsets are token start offsets.
		int startOffset = parameter.get(0).getOffset();
		int endOffset = CollectionUtils.getLast(parameter).getOffset();
		int startLine = parameter.get(0).getLineNumber() + 1;
		int endLine = CollectionUtils.getLast(parameter).getLineNumber() + 1;
		return new CheckTextRegionLocation(uniformPath, startOffset, endOffset, startLine, endLine);
	}

	/**
	 * Represents a C++ function declaration
	 */
	public class FunctionDeclaration implements IExtractedValue<ShallowEntity> {

		private final String uniformPath;

		private final ShallowEntity declaration;

		/**
		 * Private constructor; as an inner class, instances are created only through the enclosing
		 * phase.
		 */
		private FunctionDeclaration(String uniformPath, ShallowEntity declaration) {
			this.uniformPath = uniformPath;
			this.declaration = declaration;
		}

		public String getUniformPath() {
			return uniformPath;
		}

		public String getValue() {
			return declaration.getName();
		}

		@Override
		public ShallowEntity getAdditionalInformation() {
			return declaration;
		}

		public ArrayList<ArrayList<IToken>> getParameters() {
			return extractParameters(declaration);
		}

		/**
		 * Lines are taken from the entity unchanged, unlike getLocationOfParameter, which adds one
		 * to token line numbers.
		 */
		public CheckTextRegionLocation getLocation() {
			return new CheckTextRegionLocation(uniformPath, declaration.getStartOffset(), declaration.getEndOffset(),
					declaration.getStartLine(),
					declaration.getEndLine());
		}
	}

}
