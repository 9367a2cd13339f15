package eu.galriro.check.framework.scanner;

import java.util.EnumSet;

/** Commonly used sets of languages for which rules can be run. */
public class LanguageGroups {

	/** C and all derivatives. */
	public static final EnumSet<ELanguage> C_AND_DERIVATIVES = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);

	/** C and C++ but not any derivatives. */
	public static final EnumSet<ELanguage> C_AND_CPP = EnumSet.of(ELanguage.C, ELanguage.CPP);

	/** Objective-C and Objective-C++. */
	public static final EnumSet<ELanguage> OBJECTIVE_C_AND_OBJECTIVE_CPP = EnumSet.of(ELanguage.OBJECTIVE_C,
			ELanguage.OBJECTIVE_CPP);

	/** C++ and Objective-C++. */
	public static final EnumSet<ELanguage> CPP_AND_OBJECTIVE_CPP = EnumSet.of(ELanguage.CPP, ELanguage.OBJECTIVE_CPP);

	/** All JVM languages (that we support). */
	public static final EnumSet<ELanguage> JVM_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.KOTLIN,
			ELanguage.GROOVY, ELanguage.XTEND);

}
