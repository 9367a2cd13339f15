/*
 * Holds ready-made closing sentences for ABAP security finding descriptions, each a Markdown link
 * to one help page under a shared base URL, built once when the class is initialized.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

class AbapSecurityFindingDescriptionLinks {

	/**
	 * Every link below is this base plus a page name, so changing it moves all seven links at
	 * once.
	 */
	private static final String BASE_URL = "https://help.sap.com/doc/abapdocu_751_index_htm/7.51/en-US/";

	static final String SQL_INJECTION_LINK = buildMarkupLinkSentence("SAP help page on SQL injection",
			BASE_URL + "abensql_inj_dyn_tokens_scrty.htm");

	static final String DYNAMIC_CALLS_LINK = buildMarkupLinkSentence("SAP help page on dynamic calls",
			BASE_URL + "abendyn_call_scrty.htm");

	static final String DIRECTORY_TRAVERSAL_LINK = buildMarkupLinkSentence("SAP help page on directory traversal",
			BASE_URL + "abendyn_file_scrty.htm");

	static final String SYSTEM_COMMAND_INJECTION_LINK = buildMarkupLinkSentence(
			"SAP help page on system command injection",
			BASE_URL + "abensys_comm_injections_scrty.htm");

	static final String CROSS_SITE_SCRIPTING_LINK = buildMarkupLinkSentence("SAP help page on cross site scripting",
			BASE_URL + "abenxss_scrty.htm");

	static final String ABAP_COMMAND_INJECTION_LINK = buildMarkupLinkSentence("SAP help page on ABAP command injection",
			BASE_URL + "abengeneric_prog_scrty.htm");

	static final String GENERAL_SECURITY_LINK = buildMarkupLinkSentence(
			"SAP help page on security risks caused by input from outside",
			BASE_URL + "abendynamic_programming_scrty.htm");

	/**
	 * Puts the text in brackets and the URL in parentheses right after it, so each constant ends
	 * with one Markdown link, as in "For further information see [text](url)."
	 */
	private static final String buildMarkupLinkSentence(String linkText, String linkURL) {
		return "For further information see [" + linkText + "](" + linkURL + ").";
	}
}
