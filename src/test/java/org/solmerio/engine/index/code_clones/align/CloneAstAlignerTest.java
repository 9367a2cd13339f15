package org.solmerio.engine.index.code_clones.align;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneDetectionResult;
import org.solmerio.engine.index.code_clones.normalization.FastUnifiedNormalization;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Tests the alignment of clones to the block structure of the code. */
class CloneAstAlignerTest {

	/**
	 * Clones of the last method of a class that also take the class's closing brace are cut before that brace (and
	 * the clone class is kept).
	 */
	@Test
	void cutsClosingBraceOfEnclosingBlockAtEnd() {
		TokenElementInfo first = TokenElementInfo.createWithLocalPreprocessing("A.java", ELanguage.JAVA,
				"class A {\n\tint x;\n\tvoid m() {\n\t\ta();\n\t\tb();\n\t}\n}\n");
		TokenElementInfo second = TokenElementInfo.createWithLocalPreprocessing("B.java", ELanguage.JAVA,
				"class B {\n\tvoid m() {\n\t\ta();\n\t\tb();\n\t}\n}\n");
		CloneClass cloneClass = new CloneClass(5);
		cloneClass.add(clone(first, 2));
		cloneClass.add(clone(second, 1));
		CloneDetectionResult result = new CloneDetectionResult();
		result.insertElements(List.of(first, second));
		result.replaceClones(List.of(cloneClass));

		new CloneAstAligner(3).performAlignment(result);

		assertThat(result.getCloneClasses()).hasSize(1);
		assertThat(result.getCloneClasses().get(0).getClones()).extracting(Clone::getUniformPath,
				Clone::getLengthInUnits, clone -> clone.getLocation().getRawStartLine(),
				clone -> clone.getLocation().getRawEndLine()).containsExactly(tuple("A.java", 4, 3, 6),
						tuple("B.java", 4, 2, 5));
	}

	/** Returns the clone of the element's last five units, starting at the given unit. */
	private static Clone clone(TokenElementInfo element, int startUnit) {
		String path = element.getUniformPath();
		Clone clone = new Clone(new TextRegionLocation(path, path, -1, -1, -1, -1), startUnit, 5, 0);
		// subList needs five units from startUnit on; with the given starts they end exactly at
		// the element's end.
		clone.setUnits(FastUnifiedNormalization.getNormalizedUnits(element).subList(startUnit, startUnit + 5));
		return clone;
	}
}
