/*
 * Reports calls to the stream input/output functions of stdio.h and of wchar.h in C++ statements.
 * The long name set below is handed to the inherited method-call base, and
 * UnwantedStatementsCheckBase limits the search to STATEMENT nodes.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The input/output functions of <stdio.h> and <wchar.h> shall not be used.
 */
@Check(name = "Forbidden Standard I/O-Functions", description = "The standard input and output functions defined in `<stdio.h>` and `<wchar.h>` should not be used.", groupName = "Embedded Software", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
@CheckRuleset(ruleId = "21.6", ruleset = ERuleset.MISRA)
public class ForbiddenStandardIOFunctionsCheck extends UnwantedStatementsCheckBase {

	/** List of all forbidden methods */
	public static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("fopen", "freopen", "fclose",
			"fflush", "setbuf", "setvbuf", "fwide", "fread", "fwrite", "ftell", "fgetpos", "fseek", "fsetpos",
			"rewind", "clearerr", "feof", "ferror", "perror", "remove", "rename", "tmpfile", "tmpnam", "fgetwc",
			"fgetws", "getwc", "getwchar", "fwscanf", "wscanf", "vfwscanf", "vwscanf", "fputwc", "fputws", "putwc",
			"putwchar", "fwprintf", "wprintf", "vfwprintf", "vwprintf", "ungetwc", "fgetc", "fgets", "fprintf", "fputc",
			"fputs", "fread", "fscanf", "fwrite", "getc", "getchar", "gets", "printf", "putc", "putchar", "puts",
			"scanf", "ungetc", "vfprintf", "vfscanf", "vprintf", "vscanf");

	@Override
	protected Set<String> getUnwantedMethods() {
		// Returns the static set itself, so every call to getUnwantedMethods sees the same
		// collection.
		return FORBIDDEN_METHODS;
	}

}
