package com.melnevo.index.configuration;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.XMLMigrator;
import com.melnevo.index.migration.GlobalOptionDeletionMigration;
import com.melnevo.index.migration.GlobalOptionMigrationBase;
import com.melnevo.index.migration.MigrateVersion19BranchCoverage;
import com.melnevo.index.migration.MigrateVersion27BranchCoverage;
import com.melnevo.index.migration.MigrateVersion28PythonCommentAnalysis;
import com.melnevo.index.migration.MigrateVersion30SimulinkMetrics;
import com.melnevo.index.migration.MigrationVersion49ReviewAnalysisGroups;
import com.melnevo.index.migration.PythonCompatibilityGroupMigration;
import com.melnevo.index.migration.ToolDeletionMigrator;
import com.melnevo.index.migration.finding.FindingDeletion;
import com.melnevo.index.migration.finding.FindingMigrationDescription;
import com.melnevo.index.migration.finding.FindingRelocation;
import com.melnevo.index.migration.finding.FindingReplacement;
import com.melnevo.index.migration.finding.OptionDeletion;
import com.melnevo.index.migration.finding.OptionReplacement;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.analysis.comments.CommentCompletenessAnalyzerBase;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.lib.commons.string.IRegexReplacement;
import org.solmerio.lib.commons.string.RegexReplacement;
import org.solmerio.lib.commons.string.RegexReplacementProcessor;
import org.solmerio.lib.commons.string.StringUtils;

/** Contains all versions of analysis profiles */
public enum EAnalysisProfileVersion implements IXmlFileVersion<AnalysisProfile> {
	VERSION_1_0_0 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The first version has no predecessor, so migrating into it is always an error.
			throw new MigrationException("Can not migrate very first version!");
		}
	},
	ANALYSIS_PROFILE_VERSION_2 {
		@Override
		public String migrate(String xml) {
			// There is no migration necessary currently.
			return xml;
		}
	},

	/** This version adapts to the new classes in eu.galriro.check.framework */
	ANALYSIS_PROFILE_VERSION_3 {
		@Override
		public String migrate(String xml) {
			// The argument is a regex, so the dots match any character. Every occurrence of the
			// old package prefix is rewritten, including in longer class names.
			return xml.replaceAll("org.solmerio.lib.scanner", "eu.galriro.check.framework.scanner");
		}
	},

	/**
	 * Moves certain FindBugs findings to other analysis groups and renames some FindBugs findings.
	 */
	ANALYSIS_PROFILE_VERSION_4 {
		@Override
		public String migrate(String xml) {
			// The moves have to run before the regex renames, because moveFinding looks findings
			// up by their names before renaming.
			xml = moveFinding(xml, "Primitive value is unboxed and coerced for ternary operator",
					"Performance (Findbugs)");
			xml = moveFinding(xml, "compareTo()/compare() returns Integer.MIN_VALUE", "Bad practice (Findbugs)");

			// The new configuration uses different names for some findings that are essentially the same.
			return new RegexReplacementProcessor(VERSION4_FINDBUGS_REPLACEMENTS).process(xml);
		}
	},

	/** Removes the old PC lint analyzer. */
	ANALYSIS_PROFILE_VERSION_5 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new ToolDeletionMigrator("PC_LINT", VERSION5_PC_LINT_GROUPS).migrate(xml);
		}
	},

	/** Updates the analysis profiles for the PMD update. */
	ANALYSIS_PROFILE_VERSION_6 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(VERSION6_PMD_REPLACEMENTS).migrate(xml);
		}
	},

	/** Renames the finding "Avoid unused private fields" to its C# variant. */
	ANALYSIS_PROFILE_VERSION_7 {
		@Override
		public String migrate(String xml) {
			return new RegexReplacementProcessor(Arrays.asList(
					new RegexReplacement("<string>Avoid unused private fields</string>",
							"<string>Avoid unused private fields (C#)</string>"))).process(xml);

		}
	},

	/** Renames the star import and the GetHashCode/Equals findings and moves them to new groups. */
	ANALYSIS_PROFILE_VERSION_8 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new FindingReplacement("Star import", "Java checks (built-in)", "No star imports", "Bad practice"),
					new FindingReplacement("GetHashCode() and Equals()", "C# checks (built-in)",
							"Override GetHashCode on overriding Equals", "Correctness")).migrate(xml);
		}
	},

	/**
	 * Removes the "Missing braces for block statements" rule from profiles that only use ABAP or Python.
	 */
	ANALYSIS_PROFILE_VERSION_9 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return deleteMissingBracesFinding(xml, "Code formatting",
					EnumSet.of(ELanguage.ABAP, ELanguage.PYTHON));
		}
	},

	/**
	 * Profiles that use none of the languages supported by the comment completeness analysis shall not include the
	 * analysis groups of that analysis.
	 */
	ANALYSIS_PROFILE_VERSION_10 {
		@Override
		public String migrate(String xml) throws MigrationException {
			List<ELanguage> languages = getLanguagesInUse(xml);
			// If at least one language the comment completeness analysis supports is in use, the
			// profile is left unchanged.
			if (languages.stream().anyMatch(CommentCompletenessAnalyzerBase.SUPPORTED_LANGUAGES::contains)) {
				return xml;
			}

			// The groups are removed only when none of the profile's languages is supported.
			xml = ToolDeletionMigrator.removeAnalysisGroups(xml, "Comment completeness");

			return xml;
		}
	},
	/**
	 * Moves the finding "Override GetHashCode on overriding Equals" to the finding group "Correctness".
	 */
	ANALYSIS_PROFILE_VERSION_11 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new FindingReplacement("Override GetHashCode on overriding Equals",
					"Bad practice", "Override GetHashCode on overriding Equals", "Correctness")
			).migrate(xml);
		}
	},

	/**
	 * Corrects the finding group for some findings and removes the "C# checks (built-in)" group.
	 */
	ANALYSIS_PROFILE_VERSION_12 {
		@Override
		public String migrate(String xml) throws MigrationException {
			String migrated = new XMLMigrator(
					new FindingReplacement("Missing virtual destructor",
							"C++ checks (built-in)", "Missing virtual destructor", "Correctness"),
					new FindingReplacement("Public class attribute",
							"Java checks (built-in)", "Public class attribute", "Bad practice",
							new OptionReplacement("Annotation filter for public fields",
									"Java checks (built-in)", "Annotation filter for public fields", "Bad practice")),
					new FindingReplacement("Multiple top-level classes",
							"Java checks (built-in)", "Multiple top-level classes", "Bad practice"),
					new FindingReplacement("hashCode() and equals()",
							"Java checks (built-in)", "hashCode() and equals()", "Bad practice"),
					new FindingReplacement("Usage of the var keyword",
							"C# checks (built-in)", "Usage of the var keyword", "Bad practice")
			).migrate(xml);

			// The built-in C# group is removed only after the replacements above have moved its
			// findings into other groups; reversing the order would delete those findings.
			migrated = ToolDeletionMigrator.removeAnalysisGroups(migrated, "C# checks (built-in)");
			return migrated;
		}
	},

	/**
	 * Removes the groups "Group 1" and "Group 2".
	 */
	ANALYSIS_PROFILE_VERSION_13 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return ToolDeletionMigrator.removeAnalysisGroups(xml, "Group 1", "Group 2");
		}
	},

	/**
	 * Renames the option "Comment completeness assessment" to "Comment Completeness Assessment".
	 */
	ANALYSIS_PROFILE_VERSION_14 {
		@Override
		public String migrate(String xml) throws MigrationException {
			OptionReplacement replacement = new OptionReplacement("Comment completeness assessment",
					"Comment completeness", "Comment Completeness Assessment", "Comment completeness");
			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/**
	 * Replaces the "Test Coverage" option with "Line Coverage".
	 */
	ANALYSIS_PROFILE_VERSION_15 {
		@Override
		public String migrate(String xml) throws MigrationException {
			OptionReplacement replacement = new OptionReplacement("Test Coverage", "Test Coverage", "Line Coverage",
																	"Test Coverage");
			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/** Moves the C++ findings "Usage of goto" and "Exception not caught by reference" to "Bad practice". */
	ANALYSIS_PROFILE_VERSION_16 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement gotoReplacement = new FindingReplacement("Usage of goto", "C++ checks (built-in)",
					"Usage of goto", "Bad practice");
			FindingReplacement exceptionNotCaughtByRefereneReplacement = new FindingReplacement(
					"Exception not caught by reference", "C++ checks (built-in)",
					"Exception not caught by reference", "Bad practice");
			return new XMLMigrator(gotoReplacement,
					exceptionNotCaughtByRefereneReplacement).migrate(xml);
		}
	},

	/**
	 * Corrects the finding groups of several C++ findings and removes the "C++ checks (built-in)" group.
	 */
	ANALYSIS_PROFILE_VERSION_17 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement publicClassAttributeReplacement = new FindingReplacement("Public class attribute",
					"C++ checks (built-in)", "Public class attribute (C++)", "Bad practice");
			FindingReplacement topLevelClassReplacement = new FindingReplacement(
					Arrays.asList(new FindingMigrationDescription("Multiple classes in one file", "C++ checks (built-in)")),
					Arrays.asList(
							new FindingMigrationDescription("Top-level class name (C++)", "Bad practice"),
							new FindingMigrationDescription("Multiple classes in one file (C++)", "Bad practice")));
			FindingReplacement missingHeaderProtectionReplacement = new FindingReplacement("Missing header protection",
					"C++ checks (built-in)", "Missing header protection", "Correctness");
			String migrated = new XMLMigrator(publicClassAttributeReplacement,
					topLevelClassReplacement, missingHeaderProtectionReplacement).migrate(xml);

			// Removing the group last keeps the three findings above, which were moved out of it
			// first.
			return ToolDeletionMigrator.removeAnalysisGroups(migrated, "C++ checks (built-in)");
		}
	},

	/**
	 * Renames the "Unwanted methods" option and the "Unwanted method calls" finding to their Java variants.
	 */
	ANALYSIS_PROFILE_VERSION_18 {
		@Override
		public String migrate(String xml) throws MigrationException {
			OptionReplacement firstReplacement = new OptionReplacement("Unwanted methods", "Bad practice",
					"Java Unwanted Methods", "Bad practice");
			FindingReplacement secondReplacement = new FindingReplacement("Unwanted method calls", "Bad practice",
					"Java Unwanted Method Calls", "Bad practice");
			return new XMLMigrator(firstReplacement, secondReplacement).migrate(xml);
		}
	},

	/**
	 * Migrates the branch coverage rules.
	 */
	ANALYSIS_PROFILE_VERSION_19 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new MigrateVersion19BranchCoverage().migrate(xml);
		}
	},

	/**
	 * Renames the finding "Don't throw Throwable, Error or RuntimeException" to "Throw of generic exception".
	 */
	ANALYSIS_PROFILE_VERSION_20 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement replacement = new FindingReplacement("Don't throw Throwable, Error or RuntimeException",
					"Bad practice", "Throw of generic exception", "Bad practice");
			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/**
	 * Renames the finding about inverted conditions in assert statements to "Avoid inverted conditions".
	 */
	ANALYSIS_PROFILE_VERSION_21 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement replacement = new FindingReplacement(
					"Use assertFalse instead of assertTrue with inverted condition (and vice versa)!",
					"Bad practice", "Avoid inverted conditions", "Bad practice");
			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/**
	 * Findings regarding exception handling are now summarized in the group "Exception Handling".
	 */
	ANALYSIS_PROFILE_VERSION_22 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement replacement1 = new FindingReplacement("Catch of generic exception", "Bad practice",
					"Catch of generic exception", "Exception Handling");
			FindingReplacement replacement2 = new FindingReplacement("Throw of generic exception", "Bad practice",
					"Throw of generic exception", "Exception Handling");
			FindingReplacement replacement3 = new FindingReplacement("Custom exception class", "Bad practice",
					"Custom exception class", "Exception Handling");

			return new XMLMigrator(replacement1, replacement2, replacement3).migrate(xml);
		}
	},

	/**
	 * Renames the Java logger finding and fixes the typos in the SQLScript sub-query finding.
	 */
	ANALYSIS_PROFILE_VERSION_23 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement loggerFindingJavaReplacement = new FindingReplacement(
					"Logger was specified with a different class", "Bad practice",
					"Specify new Logger instances with current class", "Bad practice");
			FindingReplacement loggerFindingSqlReplacement = new FindingReplacement(
					"Search for sub-queries wihtout parantheses.", "Bad Practice (SQLScript)",
					"Search for sub-queries without parentheses.", "Bad Practice (SQLScript)");
			return new XMLMigrator(loggerFindingJavaReplacement, loggerFindingSqlReplacement).migrate(xml);
		}
	},

	/**
	 * Several findings were renamed to sentence case, and the typo in "Suspicous Statements" and its option was
	 * fixed.
	 */
	ANALYSIS_PROFILE_VERSION_24 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement[] replacements = {
					new FindingReplacement("Suspicous Statements", "Security", "Suspicious Statements", "Security",
							new OptionReplacement("Suspicous Statements - List of Statements", "Security",
									"Suspicious Statements - List of Statements", "Security")),
					new FindingReplacement("Bad Assignments", "Bad practice", "Bad assignments", "Bad practice"),
					new FindingReplacement("Inner Type Visiblity", "Bad practice", "Inner type visiblity", "Bad practice"),
					new FindingReplacement("Java Unwanted Method Calls", "Bad practice", "Java unwanted method calls", "Bad practice"),
					new FindingReplacement("Multiple Assignments", "Bad practice", "Multiple assignments", "Bad practice"),
					new FindingReplacement("Too Many Constructors", "Bad practice", "Too many constructors", "Bad practice"),
					new FindingReplacement("Too Many Imports", "Bad practice", "Too many imports", "Bad practice"),
					new FindingReplacement("Number of Method Parameters", "Bad practice", "Number of method parameters",
							"Bad practice"),
					new FindingReplacement("Too Many Methods", "Bad practice", "Too many methods", "Bad practice"),
					new FindingReplacement("Package Name Mismatch", "Bad practice", "Package name mismatch", "Bad practice"),
					new FindingReplacement("Same Package Import", "Bad practice", "Same package import", "Bad practice"),
					new FindingReplacement("Java Unwanted Imports", "Bad practice", "Java unwanted imports", "Bad practice"),
					new FindingReplacement("Internet Explorer Compatibility Check", "Cross-Browser Compatibility",
							"Internet Explorer compatibility check", "Cross-Browser Compatibility"),
					new FindingReplacement("Javascript Unwanted Method Calls", "Bad practice",
							"Javascript unwanted method calls", "Bad practice"),
					new FindingReplacement("Use Consistent Form for String Literals", "Bad practice",
							"Use consistent form for String literals", "Bad practice"),
					new FindingReplacement("Unclosed Cursors", "IFS Checks", "Unclosed cursors", "IFS Checks"),
					new FindingReplacement("Unclosed Cursors", "Bad practice", "Unclosed cursors", "Bad practice")
			};
			// The two "Unclosed cursors" entries cover the same finding stored in two different
			// groups.
			return new XMLMigrator(replacements).migrate(xml);
		}
	},

	/**
	 * We changed the group for the "Avoid ignoring JUnit tests" finding to "Test Conventions"
	 */
	ANALYSIS_PROFILE_VERSION_25 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement replacement = new FindingReplacement("Avoid ignoring JUnit tests", "Bad practice",
					"Avoid ignoring JUnit tests", "Test Conventions");
			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/**
	 * A rule Number of method parameters was renamed Methods should not have too many parameters (Java). Its option
	 * Maximum number of parameters was renamed accordingly.
	 */
	ANALYSIS_PROFILE_VERSION_26 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement replacement1 = new FindingReplacement("Number of method parameters", "Bad practice",
					"Methods should not have too many parameters (Java)", "Bad practice");
			OptionReplacement replacement2 = new OptionReplacement("Maximum number of parameters", "Bad practice",
					"Methods should not have too many parameters (Java): max. parameters", "Bad practice");
			return new XMLMigrator(replacement1, replacement2).migrate(xml);
		}
	},

	/** Migrates the branch coverage rules. */
	ANALYSIS_PROFILE_VERSION_27 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new MigrateVersion27BranchCoverage().migrate(xml);
		}
	},

	/** Renames an option of the unused variable rule and migrates the Python comment analysis. */
	ANALYSIS_PROFILE_VERSION_28 {
		@Override
		public String migrate(String xml) throws MigrationException {
			OptionReplacement replacement = new OptionReplacement(
					"Report findings for potentially unused parameters",
					"Unused variable or parameter", "Only analyze parameters of static and private methods",
					"Unused variable or parameter");
			// The option rename has to run first; the Python comment migration works on its
			// output.
			String firstStage = new XMLMigrator(replacement).migrate(xml);

			return new MigrateVersion28PythonCommentAnalysis().migrate(firstStage);
		}
	},

	/**
	 * We moved two findings related to asserts in tests to the group "Test Conventions".
	 */
	ANALYSIS_PROFILE_VERSION_29 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement replacement1 = new FindingReplacement("Avoid inverted conditions", "Bad practice",
					"Avoid inverted conditions", "Test Conventions");
			FindingReplacement replacement2 = new FindingReplacement(
					"Never check for more than one condition in assert statements",
					"Bad practice", "Never check for more than one condition in assert statements",
					"Test Conventions");
			return new XMLMigrator(replacement1, replacement2).migrate(xml);
		}
	},

	/** The rule "Namespaces should no be imported as a whole" had a typo in the name which we fixed. */
	ANALYSIS_PROFILE_VERSION_30 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement replacement = new FindingReplacement("Namespaces should no be imported as a whole",
					"Bad practice", "Namespaces should not be imported as a whole", "Bad practice");

			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/** The rules for the TSLint integration have been moved between groups or deleted. */
	ANALYSIS_PROFILE_VERSION_31 {
		@Override
		public String migrate(String xml) throws MigrationException {
			OptionDeletion deprecatedRule1 = new OptionDeletion("label-undefined", "TSLint errors (JavaScript)");
			OptionDeletion deprecatedRule2 = new OptionDeletion("no-constructor-vars", "TSLint errors (JavaScript)");
			OptionDeletion deprecatedRule3 = new OptionDeletion("no-duplicate-key", "TSLint errors (JavaScript)");
			OptionDeletion deprecatedRule4 = new OptionDeletion("no-unreachable", "TSLint errors (JavaScript)");
			OptionDeletion deprecatedRule5 = new OptionDeletion("use-strict", "TSLint best practice (JavaScript)");

			OptionReplacement movedRule1 = new OptionReplacement("no-empty", "TSLint errors (JavaScript)",
					"no-empty", "TSLint best practice (JavaScript)");
			OptionReplacement movedRule2 = new OptionReplacement("no-unused-variable", "TSLint errors (JavaScript)",
					"no-unused-variable", "TSLint best practice (JavaScript)");
			OptionReplacement movedRule3 = new OptionReplacement("no-use-before-declare", "TSLint errors (JavaScript)",
					"no-use-before-declare", "TSLint best practice (JavaScript)");
			// This moves "semicolon" to the best practice group, keeping its name.
			OptionReplacement movedRule4 = new OptionReplacement("semicolon", "TSLint stylistic (JavaScript)",
					"semicolon", "TSLint best practice (JavaScript)");
			OptionReplacement movedRule5 = new OptionReplacement("no-null-keyword", "TSLint best practice (JavaScript)",
					"no-null-keyword", "TSLint stylistic (JavaScript)");

			OptionReplacement editRule1 = new OptionReplacement("ban", "TSLint best practice (JavaScript)",
					"ban", "TSLint errors (JavaScript)");
			OptionReplacement editRule2 = new OptionReplacement("forin", "TSLint best practice (JavaScript)",
					"forin", "TSLint errors (JavaScript)");
			OptionReplacement editRule3 = new OptionReplacement("no-any", "TSLint best practice (JavaScript)",
					"no-any", "TSLint errors (JavaScript)");
			OptionReplacement editRule4 = new OptionReplacement("no-string-literal", "TSLint best practice (JavaScript)",
					"no-string-literal", "TSLint errors (JavaScript)");
			OptionReplacement editRule5 = new OptionReplacement("radix", "TSLint best practice (JavaScript)",
					"radix", "TSLint errors (JavaScript)");
			OptionReplacement editRule6 = new OptionReplacement("triple-equals", "TSLint best practice (JavaScript)",
					"triple-equals", "TSLint errors (JavaScript)");
			return new XMLMigrator(deprecatedRule1, deprecatedRule2, deprecatedRule3, deprecatedRule4, deprecatedRule5,
					movedRule1, movedRule2, movedRule3, movedRule4, movedRule5,
					editRule1, editRule2, editRule3, editRule4, editRule5, editRule6).migrate(xml);
		}
	},

	/** Migrates the Simulink metrics. */
	ANALYSIS_PROFILE_VERSION_32 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new MigrateVersion30SimulinkMetrics()).migrate(xml);
		}
	},

	/** Relocates the finding "Missing braces for block statements" for the given languages.
	 */
	ANALYSIS_PROFILE_VERSION_33 {
		@Override
		public String migrate(String xml) throws MigrationException {
			EnumSet<ELanguage> languages = EnumSet.of(ELanguage.ADA, ELanguage.CPP, ELanguage.CS, ELanguage.JAVA,
					ELanguage.JAVASCRIPT, ELanguage.XTEND, ELanguage.SWIFT, ELanguage.RUST, ELanguage.PHP,
					ELanguage.OPEN_CL, ELanguage.GOSU, ELanguage.GROOVY, ELanguage.DELPHI, ELanguage.COBOL,
					ELanguage.OSCRIPT);
			FindingRelocation replacement = new FindingRelocation("Missing braces for block statements",
					"Code formatting", "Formatting", "Code Anomalies", languages);

			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/**
	 * The findings "Throw of generic exception" and "Custom exception class" have a new Key (in parenthesis the old
	 * Key)
	 * "Throw of generic exception in Java" ("Throw of generic exception")
	 * "Custom Exception Definition" ("Custom exception class")
	 */
	ANALYSIS_PROFILE_VERSION_34 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement catchMigrationReplacement = new FindingReplacement("Throw of generic exception", "Exception Handling",
					"Throw of generic exception in Java", "Exception Handling");
			FindingReplacement throwMigrationReplacement = new FindingReplacement("Custom exception class", "Exception Handling",
					"Custom Exception Definition", "Exception Handling");

			return new XMLMigrator(catchMigrationReplacement, throwMigrationReplacement).migrate(xml);
		}
	},

	/**
	 * We renamed the finding "Annotation in JUnit 4 test class missing" and its test class name pattern option, which
	 * now match the naming of "Annotation in JUnit test class missing"
	 */
	ANALYSIS_PROFILE_VERSION_35{
		@Override
		public String migrate(String xml) throws MigrationException {

			FindingReplacement findingMigrationReplacement = new FindingReplacement("Annotation in JUnit 4 test class missing", "Test Conventions",
					"Annotation in JUnit test class missing", "Test Conventions");
			OptionReplacement optionMigrationReplacement = new OptionReplacement("Annotation in JUnit 4 test class missing: Test class name pattern",
					"Test Conventions",
					"Annotation in JUnit test class missing: Test class name pattern",
					"Test Conventions");

			return new XMLMigrator(findingMigrationReplacement, optionMigrationReplacement).migrate(xml);
		}
	},

	/**
	 * We updated the finding name for "Avoid ignoring JUnit tests", which now is "Avoid ignored or disabled JUnit tests"
	 */
	ANALYSIS_PROFILE_VERSION_36{
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new FindingReplacement("Avoid ignoring JUnit tests", "Test Conventions",
					"Avoid ignored or disabled JUnit tests", "Test Conventions")).migrate(xml);
		}
	},

	/**
	 * We renamed the Finding option "Switch/case without default" to "Switch statement without default case"
	 */
	ANALYSIS_PROFILE_VERSION_37{
		@Override
		public String migrate(String xml) throws MigrationException {
			String groupName = "Bad practice";
			IXmlMigration findingOptionMigrationReplacement = new OptionReplacement(
					"Switch/case without default", groupName,
					"Switch statement without default case",
					groupName);

			return new XMLMigrator(findingOptionMigrationReplacement).migrate(xml);
		}
	},

	/**
	 * We removed the Finding option "Parameter-Name Pattern" of the Simulink naming conventions group.
	 */
	ANALYSIS_PROFILE_VERSION_38 {
		@Override
		public String migrate(String xml) throws MigrationException {

			String name = "Parameter-Name Pattern";
			String groupName = "Nordex Simulink Naming Conventions";
			IXmlMigration findingOptionDeletionReplacement = new OptionDeletion(name, groupName);
			return new XMLMigrator(findingOptionDeletionReplacement).migrate(xml);
		}
	},

	/**
	 * The finding "Unused imports" is now called "Unused/Duplicated imports"
	 */
	ANALYSIS_PROFILE_VERSION_39{
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new FindingReplacement("Unused imports", "Bad practice",
					"Unused/Duplicated imports", "Bad practice")).migrate(xml);
		}
	},

	/**
	 * Profiles that use the language MAGIK are dropped by returning null.
	 */
	ANALYSIS_PROFILE_VERSION_40{
		@Override
		public String migrate(String xml) {
			Matcher matcher = LANGUAGE_PATTERN.matcher(xml);
			// A profile without a languages block is kept as is, unlike in getLanguagesInUse,
			// which throws.
			if (matcher.find()) {
				String languagesString = matcher.group(0);
				if (languagesString.contains("MAGIK")) {
					// Returning null instead of XML means the profile is dropped; it is not
					// migrated any further.
					return null;
				}
			}
			return xml;
		}
	},

	/**
	 * Removes the finding "Missing braces for block statements" from the category "Formatting" for profiles that only
	 * use COBOL.
	 */
	ANALYSIS_PROFILE_VERSION_41{
		@Override
		public String migrate(String xml) throws MigrationException {
			return deleteMissingBracesFinding(xml, "Formatting", EnumSet.of(ELanguage.COBOL));
		}
	},

	/**
	 * Fixes a typo in the key of an option of the finding "Missing AUTHORITY-CHECK in reports/programs".
	 */
	ANALYSIS_PROFILE_VERSION_42{
		@Override
		public String migrate(String xml) throws MigrationException {

			OptionReplacement findingOptionMigrationReplacement = new OptionReplacement(
					"Missing AUTHORITY-CHECK in reports/programs - Alternative authority check statemetns", "Security",
					"Missing AUTHORITY-CHECK in reports/programs - Alternative authority check statements", "Security");

			return new XMLMigrator(findingOptionMigrationReplacement).migrate(xml);
		}
	},

	/**
	 * The finding "Inner type visiblity" is now called "Inner type visibility"
	 */
	ANALYSIS_PROFILE_VERSION_43 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new FindingReplacement("Inner type visiblity", "Bad practice",
					"Inner type visibility", "Bad practice")).migrate(xml);
		}
	},

	/**
	 * The findings "Switch statements have to contain at least two switch-clauses" and "Switch statements have to be well formed."
	 * have a new Key (in parenthesis the old Key)
	 * "Switch statement with single possible execution path" ("Switch statements have to contain at least two switch-clauses")
	 * "Switch statements should not contain unexpected constructs" ("Switch statements have to be well formed.")
	 */
	ANALYSIS_PROFILE_VERSION_44{
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new FindingReplacement("Switch statements have to contain at least two switch-clauses",
					"Bad practice", "Switch statement with single possible execution path", "Bad practice"),
					new FindingReplacement("Switch statements have to be well formed.",
							"Bad practice", "Switch statements should not contain unexpected constructs", "Bad practice"))
					.migrate(xml);
		}
	},

	/**
	 * The bar thresholds have no decimal point anymore. Thus, we remove the decimal point in nested JSON from existing
	 * analysis profiles.
	 */
	ANALYSIS_PROFILE_VERSION_45{
		@Override
		public String migrate(String xml) {

			// The thresholds sit in JSON stored inside XML, so quotes are escaped as "&quot;". For
			// example, yellowThreshold&quot;:5.0 becomes yellowThreshold&quot;:5. Only a fraction
			// of exactly ".0" is removed.
			return xml.replaceAll("yellowThreshold\\&quot;:(\\d*)\\.0", "yellowThreshold&quot;:$1")
					.replaceAll("redThreshold\\&quot;:(\\d*)\\.0", "redThreshold&quot;:$1");
		}
	},

	/**
	 * The rules regarding unnecessary imports has been renamed. The JavaScript and Java specific rules are now called consistently: Unused/duplicated imports (...)
	 */
	ANALYSIS_PROFILE_VERSION_46{
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new FindingReplacement("Unused/Duplicated imports",
					"Bad practice", "Unused/duplicated imports (Java)", "Bad practice"),
					new FindingReplacement("Unused/Duplicated Imports",
							"Bad practice", "Unused/duplicated imports (JavaScript)", "Bad practice")).migrate(xml);
		}
	},

	/**
	 * The option "C/C++ predefined macros" is renamed to "Predefined Preprocessor Macros". Its entries of the form
	 * NAME=VALUE, separated by commas or line breaks, become one line each in the form
	 * #define NAME VALUE
	 */
	ANALYSIS_PROFILE_VERSION_47{
		@Override
		public String migrate(String xml) throws MigrationException {

			GlobalOptionMigrationBase optionMigrationReplacement = new GlobalOptionMigrationBase(
					"C/C++ predefined macros") {
				@Override
				protected String transformOptionName() {
					return "Predefined Preprocessor Macros";
				}

				@Override
				protected String transformOptionValue(String textContent) {
					List<String> resultLines = new ArrayList<>();
					for (String line : StringUtils.splitLinesAsList(textContent)) {
						// Entries can be separated by both commas and line breaks, so each line is
						// split again. For example, "A=1,B" gives two lines, "#define A 1" and
						// "#define B". An empty line or a trailing comma gives a bare "#define ".
						for (String entryInLine : line.split(",")) {
							resultLines.add(migrateOptionEntry(entryInLine));
						}
					}
					return StringUtils.concat(resultLines, "\n");
				}

				private String migrateOptionEntry(String entryInLine) {
					// The limit of 2 keeps any further '=' inside the value. For example, "A=B=C"
					// gives "#define A B=C" and "FOO" gives "#define FOO".
					String[] parts = entryInLine.trim().split("=", 2);
					if (parts.length < 2) {
						return "#define " + parts[0].trim();
					} else {
						return "#define " + parts[0].trim() + " " + parts[1].trim();
					}
				}
			};

			return new XMLMigrator(optionMigrationReplacement).migrate(xml);
		}
	},

	/**
	 * The finding Calling euqals()/toString() on array is now called Calling equals()/toString() on array
	 */
	ANALYSIS_PROFILE_VERSION_48{
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new FindingReplacement("Calling euqals()/toString() on array",
					"Correctness", "Calling equals()/toString() on array", "Correctness")).migrate(xml);
		}
	},

	/**
	 * The global option "Enable Simulink support" has been removed.
	 */
	ANALYSIS_PROFILE_VERSION_49{
		@Override
		public String migrate(String xml) throws MigrationException {

			return new XMLMigrator(new GlobalOptionDeletionMigration("Enable Simulink support")).migrate(xml);
		}
	},

	/**
	 * Several rules and one option were renamed, mostly by removing a trailing period or fixing a typo.
	 */
	ANALYSIS_PROFILE_VERSION_50{
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new FindingReplacement("Methods should not have arrays as arguments.",
							"Bad practice", "Methods should not have arrays as arguments","Bad practice"),
					new FindingReplacement("All declarations shall have the same function signature",
							"Bad practice", "All declarations should have the same function signature", "Bad practice"),
					new FindingReplacement("Assembler Encapsulation",
							"Bad practice", "Assembler encapsulation", "Bad practice"),
					new FindingReplacement("Function types shall be in prototype form",
							"Bad practice", "Function types should be in prototype form", "Bad practice"),
					new FindingReplacement("Multiple Declarations of Extern Objects/Functions",
							"Bad practice", "Multiple declarations of extern objects/functions", "Bad practice"),
					new FindingReplacement("`sizeof()` operands shall not have potential side effects",
							"Bad practice", "`sizeof()` operands should not have potential side effects", "Bad practice"),
					new FindingReplacement("Use of enclosing braces, partial array initialization, multiple initialization of array elements.",
							"Bad practice", "Use of enclosing braces, partial array initialization, multiple initialization of array elements", "Bad practice"),
					new FindingReplacement("The standard header file `setjmp.h` shall not be used",
							"Bad practice", "The standard header file `setjmp.h` should not be used", "Bad practice"),
					new FindingReplacement("The standard header file `signal.h` shall not be used",
							"Bad practice", "The standard header file `signal.h` should not be used", "Bad practice"),
					new FindingReplacement("Forbidded system calls",
							"Bad practice", "Forbidden system calls", "Bad practice"),
					new FindingReplacement("Every line starting with '#' has to be valid preprocessing directive.",
							"Bad practice", "Every line starting with '#' has to be a valid preprocessing directive", "Bad practice"),
					new FindingReplacement("Switch clauses have to be directly enclosed by a body of switch statement.",
							"Bad practice", "Switch clauses have to be directly enclosed by a body of switch statement", "Bad practice"),
					new FindingReplacement("Switch statement should have a default label as last switch label.",
							"Readability", "Switch statement should have a default label as last switch label", "Readability"),
					new FindingReplacement("Throw of generic exception in CS.",
							"Exception Handling", "Throw of generic exception in CS", "Exception Handling"),
					new FindingReplacement("Prefix of input paramters",
							"HANA View Identifier Prefix", "Prefix of input parameters", "HANA View Identifier Prefix"),
					new OptionReplacement("Prefix of input paramters - required prefix",
							"HANA View Identifier Prefix", "Prefix of input parameters - required prefix",
							"HANA View Identifier Prefix"),
					new FindingReplacement("The name of the first function defined in a file should be the same as the filename.",
							"Statement conventions", "The name of the first function defined in a file should be the same as the filename",
							"Statement conventions"),
					new FindingReplacement("Avoid use of eval when possible.",
							"Statement conventions", "Avoid use of eval when possible", "Statement conventions"),
					new FindingReplacement("Complex conditional expressions should be avoided.",
							"Statement conventions", "Complex conditional expressions should be avoided", "Statement conventions"),
					new FindingReplacement("The conditional expression if 0 should be avoided.",
							"Statement conventions", "The conditional expression if 0 should be avoided", "Statement conventions"),
					new FindingReplacement("A switch statement should include the otherwise condition.",
							"Statement conventions", "A switch statement should include the otherwise condition", "Statement conventions"),
					new FindingReplacement("Search for sub-queries without parentheses.",
							"Bad Practice (SQLScript)", "Search for sub-queries without parentheses", "Bad Practice (SQLScript)")
			).migrate(xml);
		}
	},

	/**
	 * Migrates the review analysis groups.
	 */
	ANALYSIS_PROFILE_VERSION_51{
		@Override
		public String migrate(String xml) throws MigrationException {

			return new XMLMigrator(new MigrationVersion49ReviewAnalysisGroups()).migrate(xml);
		}
	},

	/**
	 * Renames three findings of the group "Correctness (Findbugs)".
	 */
	ANALYSIS_PROFILE_VERSION_52{
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new FindingReplacement(
							"Check for sign of bitwise operation",
							"Correctness (Findbugs)",
							"Check for sign of bitwise operation involving negative number",
							"Correctness (Findbugs)"
					),
					new FindingReplacement(
							"Unexpected/undesired warning from FindBugs",
							"Correctness (Findbugs)",
							"Unexpected/undesired warning from SpotBugs",
							"Correctness (Findbugs)"
					),
					new FindingReplacement(
							"Missing expected or desired warning from FindBugs",
							"Correctness (Findbugs)",
							"Missing expected or desired warning from SpotBugs",
							"Correctness (Findbugs)"
					)
			).migrate(xml);
		}
	},

	/**
	 * Finding "Whitespace anomalies" is renamed to "Consistent whitespace usage"
	 */
	ANALYSIS_PROFILE_VERSION_53{
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement replacement = new FindingReplacement("Whitespace anomalies",
					"Formatting", "Consistent whitespace usage", "Formatting");

			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/**
	 * The findings "SET EXTENDED CHECK OFF must not be used" and "SET EXTENDED CHECK OFF must not be used - also report
	 * SET EXTENDED CHECK ON" are moved from the group "Findings Surpression" to "Findings Suppression".
	 */
	ANALYSIS_PROFILE_VERSION_54{
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new FindingReplacement("SET EXTENDED CHECK OFF must not be used",
					"Findings Surpression", "SET EXTENDED CHECK OFF must not be used", "Findings Suppression"),
					new FindingReplacement("SET EXTENDED CHECK OFF must not be used - also report SET EXTENDED CHECK ON",
							"Findings Surpression", "SET EXTENDED CHECK OFF must not be used - also report SET EXTENDED CHECK ON",
							"Findings Suppression")).migrate(xml);
		}
	},

	/**
	 * Migrates findings from the `Python compatibility` group.
	 */
	ANALYSIS_PROFILE_VERSION_55{
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new PythonCompatibilityGroupMigration()).migrate(xml);
		}
	};

	/**
	 * Pattern to find language entries inside a profile.
	 */
	public static final Pattern LANGUAGE_PATTERN = Pattern.compile("<languages.*?>.*</languages>", Pattern.DOTALL);

	/** Replacements for renamed FindBugs findings in version 4. */
	private static final List<IRegexReplacement> VERSION4_FINDBUGS_REPLACEMENTS = Arrays.asList(
			new RegexReplacement("<string>Nonconstant string passed to execute method on an SQL statement</string>",
					"<string>Nonconstant string passed to execute or addBatch method on an SQL statement</string>"),

			new RegexReplacement("<string>Invocation of toString on an array</string>",
					"<string>Invocation of toString on an unnamed array</string>"),
			new RegexReplacement("32 bit int shifted by an amount not in the range 0..31",
					"32 bit int shifted by an amount not in the range -31..31"),
			new RegexReplacement("<string>integral value cast to double and then passed to Math.ceil</string>",
					"<string>Integral value cast to double and then passed to Math.ceil</string>"),
			new RegexReplacement("<string>Bad comparison of nonnegative value with negative constant</string>",
					"<string>Bad comparison of nonnegative value with negative constant or zero</string>"),
			new RegexReplacement("<string>Nonnull field is not initialized</string>",
					"<string>Non-null field is not initialized</string>"),
			new RegexReplacement("<string>Method call passes null to a nonnull parameter</string>",
					"<string>Method call passes null to a non-null parameter</string>"),
			new RegexReplacement("<string>Method may return null, but is declared @NonNull</string>",
					"<string>Method may return null, but is declared @Nonnull</string>"),
			new RegexReplacement("<string>Method call passes null for nonnull parameter</string>",
					"<string>Method call passes null for non-null parameter</string>"),
			new RegexReplacement("<string>Non-virtual method call passes null for nonnull parameter</string>",
					"<string>Non-virtual method call passes null for non-null parameter</string>"),
			new RegexReplacement("<string>Store of null value into field annotated NonNull</string>",
					"<string>Store of null value into field annotated @Nonnull</string>"),

			new RegexReplacement("<string>&quot;.&quot; used for regular expression</string>",
					"<string>&quot;.&quot; or &quot;|&quot; used for regular expression</string>"),
			new RegexReplacement(
					"<string>Ambiguous invocation of either an inherited or outer method</string>",
					"<string>Potentially ambiguous invocation of either an inherited or outer method</string>"),
			new RegexReplacement("<string>integral division result cast to double or float</string>",
					"<string>Integral division result cast to double or float</string>"),
			new RegexReplacement("<string>Parameter must be nonnull but is marked as nullable</string>",
					"<string>Parameter must be non-null but is marked as nullable</string>"),
			new RegexReplacement(
					"<string>Method discards result of readLine after checking if it is nonnull</string>",
					"<string>Method discards result of readLine after checking if it is non-null</string>"),
			new RegexReplacement("<string>private readResolve method not inherited by subclasses</string>",
					"<string>Private readResolve method not inherited by subclasses</string>")

	);

	/** The PC-lint analysis groups that are deleted in version 5 */
	private static final List<String> VERSION5_PC_LINT_GROUPS = Arrays.asList("PC-lint syntax errors (C)",
			"PC-lint syntax errors (C++)", "PC-lint internal errors (C)", "PC-lint internal errors (C++)",
			"PC-lint fatal errors (C)", "PC-lint fatal errors (C++)", "PC-lint warnings (C)",
			"PC-lint warnings (C++)", "PC-lint informational (C)", "PC-lint informational (C++)",
			"PC-lint notes (C)", "PC-lint notes (C++)");

	/** The replacements for the PMD rules in version 6 */
	private static final FindingReplacement[] VERSION6_PMD_REPLACEMENTS = new FindingReplacement[] {
			new FindingReplacement("Unused imports", "Java unused code", "Unused imports", "Bad practice"),
			new FindingReplacement(
					Arrays.asList(new FindingMigrationDescription("Unused private elements", "Java unused code")),
					Arrays.asList(
							new FindingMigrationDescription("Avoid unused private fields (Java)", "Unused code"),
							new FindingMigrationDescription("Avoid unused private methods", "Unused code"))),
			new FindingReplacement("Field could be final", "Java checks (built-in)", "Field could be final (Java)",
					"Bad practice") };

	/** The most recent version of this enumeration. */
	public static final EAnalysisProfileVersion CURRENT_VERSION = values()[values().length - 1];

	/**
	 * If the given profile uses only the given languages, removes the {@code Missing braces for block statements} rule
	 * of the given group from the saved rule configuration.
	 */
	private static String deleteMissingBracesFinding(String xml, String groupName, EnumSet<ELanguage> languages)
			throws MigrationException {
		List<ELanguage> analysisProfileLanguages = getLanguagesInUse(xml);
		// Any language outside the given set keeps the rule. For example, with languages {ABAP,
		// PYTHON}, a profile using ABAP and JAVA is returned unchanged, while one using only
		// PYTHON loses the rule.
		if (analysisProfileLanguages.stream().anyMatch(EnumSet.complementOf(languages)::contains)) {
			return xml;
		}

		String migratedXML = new XMLMigrator(new FindingDeletion("Missing braces for block statements", groupName))
				.migrate(xml);
		return migratedXML;
	}

	/**
	 * Returns the languages used in the given {@link AnalysisProfile}.
	 */
	private static List<ELanguage> getLanguagesInUse(String analysisProfileXml) throws MigrationException {
		Matcher matcher = LANGUAGE_PATTERN.matcher(analysisProfileXml);
		List<ELanguage> usedLanguages = new ArrayList<>();
		// Only the first languages block counts, but the greedy ".*" runs to the last closing
		// languages tag, so all text between them is scanned.
		if (matcher.find()) {
			String languagesString = matcher.group(0);
			// The names between the tags are compared exactly, so a name contained in another (for
			// example "C" inside "CPP" or "COBOL") is not reported as used.
			List<String> languageNames = Arrays.asList(languagesString.replaceAll("<[^>]*>", "").trim().split("[,\\s]+"));
			for (ELanguage language : ELanguage.values()) {
				if (languageNames.contains(language.name())) {
					usedLanguages.add(language);
				}
			}
			return usedLanguages;
		}

		// Having no languages block is treated as a corrupt profile; callers such as versions 9,
		// 10 and 41 then fail instead of silently skipping their step.
		throw new MigrationException("Could not find languages in use in the given profile: " + analysisProfileXml);
	}

	/**
	 * Moves the given finding from its analysis group to the designated analysis group.
	 * If either entry doesn't exist, the finding remains unchanged.
	 *
	 * @param xml               representation of the analysis profile.
	 * @param findingName       name of the finding to be moved
	 * @param newAnalysisGroup  analysis group in which the finding should be placed in.
	 * @return the profile with the moved finding.
	 */
	private static String moveFinding(String xml, String findingName, String newAnalysisGroup) {
		// Move <entry>…</entry> before the corresponding </options> tag.
		// Find the given rule entry in the xml.
		Matcher entryMatcher = Pattern
				.compile("<entry>\\s*<string>" + Pattern.quote(findingName) + "</string>.*?</entry>", Pattern.DOTALL)
				.matcher(xml);
		// Only the first entry whose first string equals the finding name is moved; if it is
		// absent the profile is returned unchanged.
		if (!entryMatcher.find()) {
			return xml;
		}
		StringBuffer stringBuffer = new StringBuffer();
		String ruleEntry = entryMatcher.group();
		// Replacing the match with "" removes the entry from its old group; the buffer then holds
		// the whole profile without it.
		entryMatcher.appendReplacement(stringBuffer, "");
		entryMatcher.appendTail(stringBuffer);

		// Find the given analysis group in the xml.
		Matcher groupEndMatcher = Pattern
				.compile("</options>\\s*<name>" + Pattern.quote(newAnalysisGroup)
						+ "</name>\\s*</[a-z.]*.AnalysisGroup>")
				.matcher(stringBuffer.toString());
		// When the target group does not exist, the original profile is returned, so the finding
		// is left in place.
		if (!groupEndMatcher.find()) {
			return xml;
		}

		// Append the finding before the group "</options>".
		stringBuffer.setLength(0);
		// The whole rule entry is re-inserted before the matched group end; quoteReplacement keeps
		// any '$' or '\' in the entry literal, and "$0" re-emits the matched
		// "</options>…AnalysisGroup>" text unchanged after it.
		String replacement = Matcher.quoteReplacement(ruleEntry) + "$0";
		groupEndMatcher.appendReplacement(stringBuffer, replacement);
		groupEndMatcher.appendTail(stringBuffer);
		return stringBuffer.toString();
	}

}
