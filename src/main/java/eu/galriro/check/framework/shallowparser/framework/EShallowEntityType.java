package eu.galriro.check.framework.shallowparser.framework;

/** The kinds of entities a shallow parser recognizes. */
public enum EShallowEntityType {

	/** Modules, namespaces, packages, programs and the document root. */
	MODULE,

	/** Types: classes, interfaces, structs, enums, ... */
	TYPE,

	/** Methods, functions, constructors, lambdas, processing blocks. */
	METHOD,

	/** Attributes: fields, global variables, enum literals, ... */
	ATTRIBUTE,

	/** Statements, including compound statements such as if or loops. */
	STATEMENT,

	/** Meta information: imports, annotations, labels, directives, ... */
	META
}
