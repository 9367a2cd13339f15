package eu.galriro.check.framework.scanner;

import eu.galriro.check.framework.matcher.ITokenMatcher;

import java.util.EnumSet;

/**
 * The types of the tokens produced by the scanners of all languages. Each type
 * belongs to a {@link ETokenClass}. A type is also a {@link ITokenMatcher} that
 * matches the tokens of this type.
 */
public enum ETokenType implements ITokenMatcher {

	// Keywords.
	/** Keyword {@code abstract}. */
	ABSTRACT(ETokenClass.KEYWORD),

	/** Keyword {@code algorithm}. */
	ALGORITHM(ETokenClass.KEYWORD),

	/** Keyword {@code algorithm_block}. */
	ALGORITHM_BLOCK(ETokenClass.KEYWORD),

	/** Keyword {@code aliases}. */
	ALIASES(ETokenClass.KEYWORD),

	/** Keyword {@code as}. */
	AS(ETokenClass.KEYWORD),

	/** Keyword {@code assert}. */
	ASSERT(ETokenClass.KEYWORD),

	/** Keyword {@code assign}. */
	ASSIGN(ETokenClass.KEYWORD),

	/** Keyword {@code assigned}. */
	ASSIGNED(ETokenClass.KEYWORD),

	/** Keyword {@code authority-check}. */
	AUTHORITY_CHECK(ETokenClass.KEYWORD),

	/** Keyword {@code auto}. */
	AUTO(ETokenClass.KEYWORD),

	/** Keyword {@code badi}. */
	BADI(ETokenClass.KEYWORD),

	/** Keyword {@code bool}. */
	BOOL(ETokenClass.KEYWORD),

	/** Keyword {@code bound}. */
	BOUND(ETokenClass.KEYWORD),

	/** Keyword {@code break}. */
	BREAK(ETokenClass.KEYWORD),

	/** Keyword {@code by}. */
	BY(ETokenClass.KEYWORD),

	/** Keyword {@code byte}. */
	BYTE(ETokenClass.KEYWORD),

	/** Keyword {@code call}. */
	CALL(ETokenClass.KEYWORD),

	/** Keyword {@code case}. */
	CASE(ETokenClass.KEYWORD),

	/** Keyword {@code cast}. */
	CAST(ETokenClass.KEYWORD),

	/** Keyword {@code catch}. */
	CATCH(ETokenClass.KEYWORD),

	/** Keyword {@code changing}. */
	CHANGING(ETokenClass.KEYWORD),

	/** Keyword {@code char}. */
	CHAR(ETokenClass.KEYWORD),

	/** Keyword {@code char16_t}. */
	CHAR16_T(ETokenClass.KEYWORD),

	/** Keyword {@code char32_t}. */
	CHAR32_T(ETokenClass.KEYWORD),

	/** Keyword {@code check}. */
	CHECK(ETokenClass.KEYWORD),

	/** Keyword {@code class}. */
	CLASS(ETokenClass.KEYWORD),

	/** Keyword {@code class-data}. */
	CLASS_DATA(ETokenClass.KEYWORD),

	/** Keyword {@code class} in a class literal such as {@code Foo.class}. */
	CLASS_LITERAL(ETokenClass.KEYWORD),

	/** Keyword {@code clear}. */
	CLEAR(ETokenClass.KEYWORD),

	/** Keyword {@code client}. */
	CLIENT(ETokenClass.KEYWORD),

	/** Keyword {@code close}. */
	CLOSE(ETokenClass.KEYWORD),

	/** Keyword {@code commit}. */
	COMMIT(ETokenClass.KEYWORD),

	/** Keyword {@code comp}. */
	COMP(ETokenClass.KEYWORD),

	/** Keyword {@code const}. */
	CONST(ETokenClass.KEYWORD),

	/** Keyword {@code continue}. */
	CONTINUE(ETokenClass.KEYWORD),

	/** Keyword {@code create}. */
	CREATE(ETokenClass.KEYWORD),

	/** Keyword {@code cursor}. */
	CURSOR(ETokenClass.KEYWORD),

	/** Keyword {@code customer-function}. */
	CUSTOMER_FUNCTION(ETokenClass.KEYWORD),

	/** Keyword {@code data}. */
	DATA(ETokenClass.KEYWORD),

	/** Keyword {@code database}. */
	DATABASE(ETokenClass.KEYWORD),

	/** Keyword {@code dataset}. */
	DATASET(ETokenClass.KEYWORD),

	/** Keyword {@code decimal}. */
	DECIMAL(ETokenClass.KEYWORD),

	/** Keyword {@code decltype}. */
	DECLTYPE(ETokenClass.KEYWORD),

	/** Keyword {@code delegate}. */
	DELEGATE(ETokenClass.KEYWORD),

	/** Keyword {@code delete}. */
	DELETE(ETokenClass.KEYWORD),

	/** Keyword {@code dialog}. */
	DIALOG(ETokenClass.KEYWORD),

	/** Keyword {@code division}. */
	DIVISION(ETokenClass.KEYWORD),

	/** Keyword {@code do}. */
	DO(ETokenClass.KEYWORD),

	/** Keyword {@code double}. */
	DOUBLE(ETokenClass.KEYWORD),

	/** Keyword {@code dynamic}. */
	DYNAMIC(ETokenClass.KEYWORD),

	/** Keyword {@code elif}. */
	ELIF(ETokenClass.KEYWORD),

	/** Keyword {@code else}. */
	ELSE(ETokenClass.KEYWORD),

	/** Keyword {@code elseif}. */
	ELSEIF(ETokenClass.KEYWORD),

	/** Keyword {@code end}. */
	END(ETokenClass.KEYWORD),

	/** Keyword {@code endexec}. */
	ENDEXEC(ETokenClass.KEYWORD),

	/** Keyword {@code end-of-page}. */
	END_OF_PAGE(ETokenClass.KEYWORD),

	/** Keyword {@code end-of-selection}. */
	END_OF_SELECTION(ETokenClass.KEYWORD),

	/** Keyword {@code enum}. */
	ENUM(ETokenClass.KEYWORD),

	/** Keyword {@code escape}. */
	ESCAPE(ETokenClass.KEYWORD),

	/** Keyword {@code event}. */
	EVENT(ETokenClass.KEYWORD),

	/** Keyword {@code except}. */
	EXCEPT(ETokenClass.KEYWORD),

	/** Keyword {@code exception}. */
	EXCEPTION(ETokenClass.KEYWORD),

	/** Keyword {@code exec}. */
	EXEC(ETokenClass.KEYWORD),

	/** Keyword {@code exit}. */
	EXIT(ETokenClass.KEYWORD),

	/** Keyword {@code exporting}. */
	EXPORTING(ETokenClass.KEYWORD),

	/** Keyword {@code extended}. */
	EXTENDED(ETokenClass.KEYWORD),

	/** Keyword {@code extends}. */
	EXTENDS(ETokenClass.KEYWORD),

	/** Keyword {@code extern}. */
	EXTERN(ETokenClass.KEYWORD),

	/** Keyword {@code fetch}. */
	FETCH(ETokenClass.KEYWORD),

	/** Keyword {@code field}. */
	FIELD(ETokenClass.KEYWORD),

	/** Keyword {@code filter}. */
	FILTER(ETokenClass.KEYWORD),

	/** Keyword {@code final}. */
	FINAL(ETokenClass.KEYWORD),

	/** Keyword {@code float}. */
	FLOAT(ETokenClass.KEYWORD),

	/** Keyword {@code for}. */
	FOR(ETokenClass.KEYWORD),

	/** Keyword {@code friend}. */
	FRIEND(ETokenClass.KEYWORD),

	/** Keyword {@code from}. */
	FROM(ETokenClass.KEYWORD),

	/** Keyword {@code func}. */
	FUNC(ETokenClass.KEYWORD),

	/** Keyword {@code function}. */
	FUNCTION(ETokenClass.KEYWORD),

	/** Keyword {@code function_block}. */
	FUNCTION_BLOCK(ETokenClass.KEYWORD),

	/** Keyword {@code generate}. */
	GENERATE(ETokenClass.KEYWORD),

	/** Keyword {@code get}. */
	GET(ETokenClass.KEYWORD),

	/** Keyword {@code go}. */
	GO(ETokenClass.KEYWORD),

	/** Keyword {@code goto}. */
	GOTO(ETokenClass.KEYWORD),

	/** Keyword {@code group}. */
	GROUP(ETokenClass.KEYWORD),

	/** Keyword {@code having}. */
	HAVING(ETokenClass.KEYWORD),

	/** Keyword {@code id}. */
	ID(ETokenClass.KEYWORD),

	/** Keyword {@code if}. */
	IF(ETokenClass.KEYWORD),

	/** Keyword {@code implements}. */
	IMPLEMENTS(ETokenClass.KEYWORD),

	/** Keyword {@code import}. */
	IMPORT(ETokenClass.KEYWORD),

	/** Keyword {@code importing}. */
	IMPORTING(ETokenClass.KEYWORD),

	/** Keyword {@code imports}. */
	IMPORTS(ETokenClass.KEYWORD),

	/** Keyword {@code in}. */
	IN(ETokenClass.KEYWORD),

	/** Keyword {@code inheriting}. */
	INHERITING(ETokenClass.KEYWORD),

	/** Keyword {@code inherits}. */
	INHERITS(ETokenClass.KEYWORD),

	/** Keyword {@code initial}. */
	INITIAL(ETokenClass.KEYWORD),

	/** Keyword {@code initialization}. */
	INITIALIZATION(ETokenClass.KEYWORD),

	/** Keyword {@code inline}. */
	INLINE(ETokenClass.KEYWORD),

	/** Keyword {@code insert}. */
	INSERT(ETokenClass.KEYWORD),

	/** Keyword {@code instanceof}. */
	INSTANCEOF(ETokenClass.KEYWORD),

	/** Keyword {@code int}. */
	INT(ETokenClass.KEYWORD),

	/** Keyword {@code interface}. */
	INTERFACE(ETokenClass.KEYWORD),

	/** Keyword {@code interfaces}. */
	INTERFACES(ETokenClass.KEYWORD),

	/** Keyword {@code internal}. */
	INTERNAL(ETokenClass.KEYWORD),

	/** Keyword {@code into}. */
	INTO(ETokenClass.KEYWORD),

	/** Keyword {@code is}. */
	IS(ETokenClass.KEYWORD),

	/** Javadoc inline tag, e.g. {@code {@link}}. */
	JAVADOC_INLINE_TAG(ETokenClass.KEYWORD),

	/** Javadoc block tag, e.g. {@code @param}. */
	JAVADOC_TAG(ETokenClass.KEYWORD),

	/** Keyword {@code join}. */
	JOIN(ETokenClass.KEYWORD),

	/** Keyword {@code language}. */
	LANGUAGE(ETokenClass.KEYWORD),

	/** Keyword {@code let}. */
	LET(ETokenClass.KEYWORD),

	/** Keyword {@code like}. */
	LIKE(ETokenClass.KEYWORD),

	/** Keyword {@code line-selection}. */
	LINE_SELECTION(ETokenClass.KEYWORD),

	/** Keyword {@code load-of-program}. */
	LOAD_OF_PROGRAM(ETokenClass.KEYWORD),

	/** Keyword {@code long}. */
	LONG(ETokenClass.KEYWORD),

	/** Keyword {@code method}. */
	METHOD(ETokenClass.KEYWORD),

	/** Keyword {@code modify}. */
	MODIFY(ETokenClass.KEYWORD),

	/** Keyword {@code module}. */
	MODULE(ETokenClass.KEYWORD),

	/** Keyword {@code move}. */
	MOVE(ETokenClass.KEYWORD),

	/** Keyword {@code namespace}. */
	NAMESPACE(ETokenClass.KEYWORD),

	/** Keyword {@code new}. */
	NEW(ETokenClass.KEYWORD),

	/** Keyword {@code next}. */
	NEXT(ETokenClass.KEYWORD),

	/** Keyword {@code none}. */
	NONE(ETokenClass.KEYWORD),

	/** Keyword {@code null}. */
	NULL(ETokenClass.KEYWORD),

	/** Keyword {@code nullptr}. */
	NULLPTR(ETokenClass.KEYWORD),

	/** Keyword {@code object}. */
	OBJECT(ETokenClass.KEYWORD),

	/** Keyword {@code off}. */
	OFF(ETokenClass.KEYWORD),

	/** Keyword {@code on}. */
	ON(ETokenClass.KEYWORD),

	/** Keyword {@code open}. */
	OPEN(ETokenClass.KEYWORD),

	/** Keyword {@code operator}. */
	OPERATOR(ETokenClass.KEYWORD),

	/** Keyword {@code order}. */
	ORDER(ETokenClass.KEYWORD),

	/** Keyword {@code otherwise}. */
	OTHERWISE(ETokenClass.KEYWORD),

	/** Keyword {@code out}. */
	OUT(ETokenClass.KEYWORD),

	/** Keyword {@code override}. */
	OVERRIDE(ETokenClass.KEYWORD),

	/** Keyword {@code package}. */
	PACKAGE(ETokenClass.KEYWORD),

	/** Keyword {@code perform}. */
	PERFORM(ETokenClass.KEYWORD),

	/** Keyword {@code pool}. */
	POOL(ETokenClass.KEYWORD),

	/** Pragma directive (whole line). */
	PRAGMA_DIRECTIVE(ETokenClass.KEYWORD),

	/** Preprocessor directive (whole line). */
	PREPROCESSOR_DIRECTIVE(ETokenClass.KEYWORD),

	/** Preprocessor include directive (whole line). */
	PREPROCESSOR_INCLUDE(ETokenClass.KEYWORD),

	/** Keyword {@code print}. */
	PRINT(ETokenClass.KEYWORD),

	/** Keyword {@code private}. */
	PRIVATE(ETokenClass.KEYWORD),

	/** Keyword {@code proc}. */
	PROC(ETokenClass.KEYWORD),

	/** Keyword {@code procedure}. */
	PROCEDURE(ETokenClass.KEYWORD),

	/** Keyword {@code program}. */
	PROGRAM(ETokenClass.KEYWORD),

	/** Keyword {@code protected}. */
	PROTECTED(ETokenClass.KEYWORD),

	/** Keyword {@code public}. */
	PUBLIC(ETokenClass.KEYWORD),

	/** Keyword {@code raise}. */
	RAISE(ETokenClass.KEYWORD),

	/** Keyword {@code raising}. */
	RAISING(ETokenClass.KEYWORD),

	/** Keyword {@code read}. */
	READ(ETokenClass.KEYWORD),

	/** Keyword {@code receiving}. */
	RECEIVING(ETokenClass.KEYWORD),

	/** Keyword {@code redefinition}. */
	REDEFINITION(ETokenClass.KEYWORD),

	/** Keyword {@code ref}. */
	REF(ETokenClass.KEYWORD),

	/** Keyword {@code report}. */
	REPORT(ETokenClass.KEYWORD),

	/** Keyword {@code return}. */
	RETURN(ETokenClass.KEYWORD),

	/** Keyword {@code returning}. */
	RETURNING(ETokenClass.KEYWORD),

	/** Keyword {@code rollback}. */
	ROLLBACK(ETokenClass.KEYWORD),

	/** Keyword {@code run}. */
	RUN(ETokenClass.KEYWORD),

	/** Keyword {@code sbyte}. */
	SBYTE(ETokenClass.KEYWORD),

	/** Keyword {@code scope}. */
	SCOPE(ETokenClass.KEYWORD),

	/** Keyword {@code screen}. */
	SCREEN(ETokenClass.KEYWORD),

	/** Keyword {@code select}. */
	SELECT(ETokenClass.KEYWORD),

	/** Keyword {@code selection-screen}. */
	SELECTION_SCREEN(ETokenClass.KEYWORD),

	/** Keyword {@code self}. */
	SELF(ETokenClass.KEYWORD),

	/** Keyword {@code sentence}. */
	SENTENCE(ETokenClass.KEYWORD),

	/** Keyword {@code set}. */
	SET(ETokenClass.KEYWORD),

	/** Keyword {@code short}. */
	SHORT(ETokenClass.KEYWORD),

	/** Keyword {@code signed}. */
	SIGNED(ETokenClass.KEYWORD),

	/** Keyword {@code sizeof}. */
	SIZEOF(ETokenClass.KEYWORD),

	/** Keyword {@code specified}. */
	SPECIFIED(ETokenClass.KEYWORD),

	/** Keyword {@code sql}. */
	SQL(ETokenClass.KEYWORD),

	/** Keyword {@code start-of-selection}. */
	START_OF_SELECTION(ETokenClass.KEYWORD),

	/** Keyword {@code static}. */
	STATIC(ETokenClass.KEYWORD),

	/** Keyword {@code stop}. */
	STOP(ETokenClass.KEYWORD),

	/** Keyword {@code string}. */
	STRING(ETokenClass.KEYWORD),

	/** Keyword {@code struct}. */
	STRUCT(ETokenClass.KEYWORD),

	/** Keyword {@code submit}. */
	SUBMIT(ETokenClass.KEYWORD),

	/** Keyword {@code subroutine}. */
	SUBROUTINE(ETokenClass.KEYWORD),

	/** Keyword {@code subscreen}. */
	SUBSCREEN(ETokenClass.KEYWORD),

	/** Keyword {@code system-exceptions}. */
	SYSTEM_EXCEPTIONS(ETokenClass.KEYWORD),

	/** Keyword {@code template}. */
	TEMPLATE(ETokenClass.KEYWORD),

	/** Keyword {@code this}. */
	THIS(ETokenClass.KEYWORD),

	/** Keyword {@code through}. */
	THROUGH(ETokenClass.KEYWORD),

	/** Keyword {@code throw}. */
	THROW(ETokenClass.KEYWORD),

	/** Keyword {@code thru}. */
	THRU(ETokenClass.KEYWORD),

	/** Keyword {@code times}. */
	TIMES(ETokenClass.KEYWORD),

	/** Keyword {@code to}. */
	TO(ETokenClass.KEYWORD),

	/** Keyword {@code top-of-page}. */
	TOP_OF_PAGE(ETokenClass.KEYWORD),

	/** Keyword {@code transaction}. */
	TRANSACTION(ETokenClass.KEYWORD),

	/** Keyword {@code transformation}. */
	TRANSFORMATION(ETokenClass.KEYWORD),

	/** Keyword {@code type}. */
	TYPE(ETokenClass.KEYWORD),

	/** Keyword {@code typedef}. */
	TYPEDEF(ETokenClass.KEYWORD),

	/** Keyword {@code typename}. */
	TYPENAME(ETokenClass.KEYWORD),

	/** Keyword {@code typeof}. */
	TYPEOF(ETokenClass.KEYWORD),

	/** Keyword {@code type-pools}. */
	TYPE_POOLS(ETokenClass.KEYWORD),

	/** Keyword {@code uint}. */
	UINT(ETokenClass.KEYWORD),

	/** Keyword {@code ulong}. */
	ULONG(ETokenClass.KEYWORD),

	/** Keyword {@code union}. */
	UNION(ETokenClass.KEYWORD),

	/** Keyword {@code unsigned}. */
	UNSIGNED(ETokenClass.KEYWORD),

	/** Keyword {@code update}. */
	UPDATE(ETokenClass.KEYWORD),

	/** Keyword {@code use}. */
	USE(ETokenClass.KEYWORD),

	/** Keyword {@code user-command}. */
	USER_COMMAND(ETokenClass.KEYWORD),

	/** Keyword {@code ushort}. */
	USHORT(ETokenClass.KEYWORD),

	/** Keyword {@code using}. */
	USING(ETokenClass.KEYWORD),

	/** Keyword {@code var}. */
	VAR(ETokenClass.KEYWORD),

	/** Keyword {@code void}. */
	VOID(ETokenClass.KEYWORD),

	/** Keyword {@code wchar_t}. */
	WCHAR_T(ETokenClass.KEYWORD),

	/** Keyword {@code when}. */
	WHEN(ETokenClass.KEYWORD),

	/** Keyword {@code where}. */
	WHERE(ETokenClass.KEYWORD),

	/** Keyword {@code while}. */
	WHILE(ETokenClass.KEYWORD),

	/** Keyword {@code with}. */
	WITH(ETokenClass.KEYWORD),

	/** Keyword {@code work}. */
	WORK(ETokenClass.KEYWORD),

	/** Keyword {@code write}. */
	WRITE(ETokenClass.KEYWORD),

	/** Keyword {@code yield}. */
	YIELD(ETokenClass.KEYWORD),

	// Keywords of further languages, as the scanners produce them.
	/** Keyword {@code accept}. */
	ACCEPT(ETokenClass.KEYWORD),

	/** Keyword {@code add}. */
	ADD(ETokenClass.KEYWORD),

	/** Keyword {@code append}. */
	APPEND(ETokenClass.KEYWORD),

	/** Keyword {@code async}. */
	ASYNC(ETokenClass.KEYWORD),

	/** Keyword {@code at}. */
	AT(ETokenClass.KEYWORD),

	/** Keyword {@code await}. */
	AWAIT(ETokenClass.KEYWORD),

	/** Keyword {@code base}. */
	BASE(ETokenClass.KEYWORD),

	/** Keyword {@code begin}. */
	BEGIN(ETokenClass.KEYWORD),

	/** Keyword {@code boolean}. */
	BOOLEAN(ETokenClass.KEYWORD),

	/** Keyword {@code breakif}. */
	BREAKIF(ETokenClass.KEYWORD),

	/** Keyword {@code break-point}. */
	BREAK_POINT(ETokenClass.KEYWORD),

	/** Keyword {@code byref}. */
	BYREF(ETokenClass.KEYWORD),

	/** Keyword {@code byval}. */
	BYVAL(ETokenClass.KEYWORD),

	/** Keyword {@code checked}. */
	CHECKED(ETokenClass.KEYWORD),

	/** Keyword {@code classdef}. */
	CLASSDEF(ETokenClass.KEYWORD),

	/** Keyword {@code class-methods}. */
	CLASS_METHODS(ETokenClass.KEYWORD),

	/** Keyword {@code compute}. */
	COMPUTE(ETokenClass.KEYWORD),

	/** Keyword {@code constant}. */
	CONSTANT(ETokenClass.KEYWORD),

	/** Keyword {@code constants}. */
	CONSTANTS(ETokenClass.KEYWORD),

	/** Keyword {@code continueif}. */
	CONTINUEIF(ETokenClass.KEYWORD),

	/** Keyword {@code debugger}. */
	DEBUGGER(ETokenClass.KEYWORD),

	/** Keyword {@code declare}. */
	DECLARE(ETokenClass.KEYWORD),

	/** Keyword {@code def}. */
	DEF(ETokenClass.KEYWORD),

	/** Keyword {@code default}. */
	DEFAULT(ETokenClass.KEYWORD),

	/** Keyword {@code define}. */
	DEFINE(ETokenClass.KEYWORD),

	/** Keyword {@code definition}. */
	DEFINITION(ETokenClass.KEYWORD),

	/** Keyword {@code del}. */
	DEL(ETokenClass.KEYWORD),

	/** Keyword {@code dim}. */
	DIM(ETokenClass.KEYWORD),

	/** Keyword {@code display}. */
	DISPLAY(ETokenClass.KEYWORD),

	/** Keyword {@code each}. */
	EACH(ETokenClass.KEYWORD),

	/** Keyword {@code elsif}. */
	ELSIF(ETokenClass.KEYWORD),

	/** Keyword {@code endat}. */
	ENDAT(ETokenClass.KEYWORD),

	/** Keyword {@code endcase}. */
	ENDCASE(ETokenClass.KEYWORD),

	/** Keyword {@code endclass}. */
	ENDCLASS(ETokenClass.KEYWORD),

	/** Keyword {@code enddo}. */
	ENDDO(ETokenClass.KEYWORD),

	/** Keyword {@code endform}. */
	ENDFORM(ETokenClass.KEYWORD),

	/** Keyword {@code endfunction}. */
	ENDFUNCTION(ETokenClass.KEYWORD),

	/** Keyword {@code endif}. */
	ENDIF(ETokenClass.KEYWORD),

	/** Keyword {@code endinterface}. */
	ENDINTERFACE(ETokenClass.KEYWORD),

	/** Keyword {@code endloop}. */
	ENDLOOP(ETokenClass.KEYWORD),

	/** Keyword {@code endmethod}. */
	ENDMETHOD(ETokenClass.KEYWORD),

	/** Keyword {@code endmodule}. */
	ENDMODULE(ETokenClass.KEYWORD),

	/** Keyword {@code endselect}. */
	ENDSELECT(ETokenClass.KEYWORD),

	/** Keyword {@code endtry}. */
	ENDTRY(ETokenClass.KEYWORD),

	/** Keyword {@code endwhile}. */
	ENDWHILE(ETokenClass.KEYWORD),

	/** Keyword {@code end_case}. */
	END_CASE(ETokenClass.KEYWORD),

	/** Keyword {@code end_for}. */
	END_FOR(ETokenClass.KEYWORD),

	/** Keyword {@code end_function}. */
	END_FUNCTION(ETokenClass.KEYWORD),

	/** Keyword {@code end_function_block}. */
	END_FUNCTION_BLOCK(ETokenClass.KEYWORD),

	/** Keyword {@code end_if}. */
	END_IF(ETokenClass.KEYWORD),

	/** Keyword {@code end-of-definition}. */
	END_OF_DEFINITION(ETokenClass.KEYWORD),

	/** Keyword {@code end-perform}. */
	END_PERFORM(ETokenClass.KEYWORD),

	/** Keyword {@code end_program}. */
	END_PROGRAM(ETokenClass.KEYWORD),

	/** Keyword {@code end_repeat}. */
	END_REPEAT(ETokenClass.KEYWORD),

	/** Keyword {@code end_struct}. */
	END_STRUCT(ETokenClass.KEYWORD),

	/** Keyword {@code end_type}. */
	END_TYPE(ETokenClass.KEYWORD),

	/** Keyword {@code end_var}. */
	END_VAR(ETokenClass.KEYWORD),

	/** Keyword {@code end_while}. */
	END_WHILE(ETokenClass.KEYWORD),

	/** Keyword {@code evaluate}. */
	EVALUATE(ETokenClass.KEYWORD),

	/** Keyword {@code events}. */
	EVENTS(ETokenClass.KEYWORD),

	/** Keyword {@code execute}. */
	EXECUTE(ETokenClass.KEYWORD),

	/** Keyword {@code explicit}. */
	EXPLICIT(ETokenClass.KEYWORD),

	/** Keyword {@code export}. */
	EXPORT(ETokenClass.KEYWORD),

	/** Keyword {@code field-symbols}. */
	FIELD_SYMBOLS(ETokenClass.KEYWORD),

	/** Keyword {@code finally}. */
	FINALLY(ETokenClass.KEYWORD),

	/** Keyword {@code fixed}. */
	FIXED(ETokenClass.KEYWORD),

	/** Keyword {@code fn}. */
	FN(ETokenClass.KEYWORD),

	/** Keyword {@code foreach}. */
	FOREACH(ETokenClass.KEYWORD),

	/** Keyword {@code form}. */
	FORM(ETokenClass.KEYWORD),

	/** Keyword {@code found}. */
	FOUND(ETokenClass.KEYWORD),

	/** Keyword {@code fun}. */
	FUN(ETokenClass.KEYWORD),

	/** Keyword {@code function-pool}. */
	FUNCTION_POOL(ETokenClass.KEYWORD),

	/** Keyword {@code global}. */
	GLOBAL(ETokenClass.KEYWORD),

	/** Keyword {@code goback}. */
	GOBACK(ETokenClass.KEYWORD),

	/** Keyword {@code impl}. */
	IMPL(ETokenClass.KEYWORD),

	/** Keyword {@code implementation}. */
	IMPLEMENTATION(ETokenClass.KEYWORD),

	/** Keyword {@code implicit}. */
	IMPLICIT(ETokenClass.KEYWORD),

	/** Keyword {@code include}. */
	INCLUDE(ETokenClass.KEYWORD),

	/** Keyword {@code lambda}. */
	LAMBDA(ETokenClass.KEYWORD),

	/** Keyword {@code lock}. */
	LOCK(ETokenClass.KEYWORD),

	/** Keyword {@code loop}. */
	LOOP(ETokenClass.KEYWORD),

	/** Keyword {@code match}. */
	MATCH(ETokenClass.KEYWORD),

	/** Keyword {@code me}. */
	ME(ETokenClass.KEYWORD),

	/** Keyword {@code methods}. */
	METHODS(ETokenClass.KEYWORD),

	/** Keyword {@code mutable}. */
	MUTABLE(ETokenClass.KEYWORD),

	/** Keyword {@code native}. */
	NATIVE(ETokenClass.KEYWORD),

	/** Keyword {@code nonlocal}. */
	NONLOCAL(ETokenClass.KEYWORD),

	/** Keyword {@code of}. */
	OF(ETokenClass.KEYWORD),

	/** Keyword {@code other}. */
	OTHER(ETokenClass.KEYWORD),

	/** Keyword {@code paragraph}. */
	PARAGRAPH(ETokenClass.KEYWORD),

	/** Keyword {@code parameters}. */
	PARAMETERS(ETokenClass.KEYWORD),

	/** Keyword {@code params}. */
	PARAMS(ETokenClass.KEYWORD),

	/** Keyword {@code parfor}. */
	PARFOR(ETokenClass.KEYWORD),

	/** Keyword {@code partial}. */
	PARTIAL(ETokenClass.KEYWORD),

	/** Keyword {@code pass}. */
	PASS(ETokenClass.KEYWORD),

	/** Keyword {@code persistent}. */
	PERSISTENT(ETokenClass.KEYWORD),

	/** Keyword {@code properties}. */
	PROPERTIES(ETokenClass.KEYWORD),

	/** Keyword {@code property}. */
	PROPERTY(ETokenClass.KEYWORD),

	/** Keyword {@code protocol}. */
	PROTOCOL(ETokenClass.KEYWORD),

	/** Keyword {@code pub}. */
	PUB(ETokenClass.KEYWORD),

	/** Keyword {@code readonly}. */
	READONLY(ETokenClass.KEYWORD),

	/** Keyword {@code record}. */
	RECORD(ETokenClass.KEYWORD),

	/** Keyword {@code register}. */
	REGISTER(ETokenClass.KEYWORD),

	/** Keyword {@code repeat}. */
	REPEAT(ETokenClass.KEYWORD),

	/** Keyword {@code returns}. */
	RETURNS(ETokenClass.KEYWORD),

	/** Keyword {@code sealed}. */
	SEALED(ETokenClass.KEYWORD),

	/** Keyword {@code section}. */
	SECTION(ETokenClass.KEYWORD),

	/** Keyword {@code select-options}. */
	SELECT_OPTIONS(ETokenClass.KEYWORD),

	/** Keyword {@code shared}. */
	SHARED(ETokenClass.KEYWORD),

	/** Keyword {@code sort}. */
	SORT(ETokenClass.KEYWORD),

	/** Keyword {@code stackalloc}. */
	STACKALLOC(ETokenClass.KEYWORD),

	/** Keyword {@code statics}. */
	STATICS(ETokenClass.KEYWORD),

	/** Keyword {@code structure}. */
	STRUCTURE(ETokenClass.KEYWORD),

	/** Keyword {@code sub}. */
	SUB(ETokenClass.KEYWORD),

	/** Keyword {@code super}. */
	SUPER(ETokenClass.KEYWORD),

	/** Keyword {@code switch}. */
	SWITCH(ETokenClass.KEYWORD),

	/** Keyword {@code synchronized}. */
	SYNCHRONIZED(ETokenClass.KEYWORD),

	/** Keyword {@code table}. */
	TABLE(ETokenClass.KEYWORD),

	/** Keyword {@code tables}. */
	TABLES(ETokenClass.KEYWORD),

	/** Keyword {@code then}. */
	THEN(ETokenClass.KEYWORD),

	/** Keyword {@code throws}. */
	THROWS(ETokenClass.KEYWORD),

	/** Keyword {@code trait}. */
	TRAIT(ETokenClass.KEYWORD),

	/** Keyword {@code transient}. */
	TRANSIENT(ETokenClass.KEYWORD),

	/** Keyword {@code try}. */
	TRY(ETokenClass.KEYWORD),

	/** Keyword {@code types}. */
	TYPES(ETokenClass.KEYWORD),

	/** Keyword {@code unchecked}. */
	UNCHECKED(ETokenClass.KEYWORD),

	/** Keyword {@code unsafe}. */
	UNSAFE(ETokenClass.KEYWORD),

	/** Keyword {@code until}. */
	UNTIL(ETokenClass.KEYWORD),

	/** Keyword {@code uses}. */
	USES(ETokenClass.KEYWORD),

	/** Keyword {@code val}. */
	VAL(ETokenClass.KEYWORD),

	/** Keyword {@code values}. */
	VALUES(ETokenClass.KEYWORD),

	/** Keyword {@code varying}. */
	VARYING(ETokenClass.KEYWORD),

	/** Keyword {@code var_global}. */
	VAR_GLOBAL(ETokenClass.KEYWORD),

	/** Keyword {@code var_input}. */
	VAR_INPUT(ETokenClass.KEYWORD),

	/** Keyword {@code var_in_out}. */
	VAR_IN_OUT(ETokenClass.KEYWORD),

	/** Keyword {@code var_output}. */
	VAR_OUTPUT(ETokenClass.KEYWORD),

	/** Keyword {@code var_temp}. */
	VAR_TEMP(ETokenClass.KEYWORD),

	/** Keyword {@code virtual}. */
	VIRTUAL(ETokenClass.KEYWORD),

	/** Keyword {@code volatile}. */
	VOLATILE(ETokenClass.KEYWORD),


	// Operators.
	/** {@code &}. */
	AND(ETokenClass.OPERATOR),

	/** {@code &&}. */
	ANDAND(ETokenClass.OPERATOR),

	/** {@code &=}. */
	ANDEQ(ETokenClass.OPERATOR),

	/** {@code ->}. */
	ARROW(ETokenClass.OPERATOR),

	/** {@code :=}. */
	ASSIGNMENT(ETokenClass.OPERATOR),

	/** {@code /}. */
	DIV(ETokenClass.OPERATOR),

	/** {@code /=}. */
	DIVEQ(ETokenClass.OPERATOR),

	/** {@code =>}. */
	DOUBLE_ARROW(ETokenClass.OPERATOR),

	/** {@code !!}. */
	DOUBLE_EXCLAMATION(ETokenClass.OPERATOR),

	/** {@code =}. */
	EQ(ETokenClass.OPERATOR),

	/** {@code ==}. */
	EQEQ(ETokenClass.OPERATOR),

	/** {@code ===}. */
	EQEQEQ(ETokenClass.OPERATOR),

	/** {@code =>}. */
	EQGT(ETokenClass.OPERATOR),

	/** {@code >}. */
	GT(ETokenClass.OPERATOR),

	/** {@code >=}. */
	GTEQ(ETokenClass.OPERATOR),

	/** {@code <<}. */
	LSHIFT(ETokenClass.OPERATOR),

	/** {@code <<=}. */
	LSHIFTEQ(ETokenClass.OPERATOR),

	/** {@code <}. */
	LT(ETokenClass.OPERATOR),

	/** {@code <=}. */
	LTEQ(ETokenClass.OPERATOR),

	/** {@code -}. */
	MINUS(ETokenClass.OPERATOR),

	/** {@code -=}. */
	MINUSEQ(ETokenClass.OPERATOR),

	/** {@code --}. */
	MINUSMINUS(ETokenClass.OPERATOR),

	/** {@code %}. */
	MOD(ETokenClass.OPERATOR),

	/** {@code %=}. */
	MODEQ(ETokenClass.OPERATOR),

	/** {@code *}. */
	MULT(ETokenClass.OPERATOR),

	/** {@code *=}. */
	MULTEQ(ETokenClass.OPERATOR),

	/** {@code !}. */
	NOT(ETokenClass.OPERATOR),

	/** {@code !=}. */
	NOTEQ(ETokenClass.OPERATOR),

	/** {@code !==}. */
	NOTEQEQ(ETokenClass.OPERATOR),

	/** {@code |}. */
	OR(ETokenClass.OPERATOR),

	/** {@code |=}. */
	OREQ(ETokenClass.OPERATOR),

	/** {@code ||}. */
	OROR(ETokenClass.OPERATOR),

	/** {@code +}. */
	PLUS(ETokenClass.OPERATOR),

	/** {@code +=}. */
	PLUSEQ(ETokenClass.OPERATOR),

	/** {@code ++}. */
	PLUSPLUS(ETokenClass.OPERATOR),

	/** {@code ->}. */
	POINTERTO(ETokenClass.OPERATOR),

	/** {@code **=}. */
	POWEREQ(ETokenClass.OPERATOR),

	/** {@code ?}. */
	QUESTION(ETokenClass.OPERATOR),

	/** {@code >>=}. */
	RSHIFTEQ(ETokenClass.OPERATOR),

	/** {@code ~}. */
	TILDE(ETokenClass.OPERATOR),

	/** {@code >>>=}. */
	URSHIFTEQ(ETokenClass.OPERATOR),

	/** {@code ^}. */
	XOR(ETokenClass.OPERATOR),

	/** {@code ^=}. */
	XOREQ(ETokenClass.OPERATOR),

	/** {@code @}, e.g. of annotations. */
	AT_OPERATOR(ETokenClass.OPERATOR),

	/** Transpose operator of MATLAB ({@code '} or {@code .'}). */
	TRANSPOSE(ETokenClass.OPERATOR),

	/** {@code #} of C preprocessor macro bodies (stringification). */
	HASH(ETokenClass.OPERATOR),

	/** {@code ##} of C preprocessor macro bodies (token pasting). */
	DOUBLE_HASH(ETokenClass.OPERATOR),

	// Delimiters.
	/** Separator of array indices. */
	ARRAY_SEPARATOR(ETokenClass.DELIMITER),

	/** Backslash. */
	BACKSLASH(ETokenClass.DELIMITER),

	/** {@code `}. */
	BACKTICK(ETokenClass.DELIMITER),

	/** {@code :}. */
	COLON(ETokenClass.DELIMITER),

	/** {@code ,}. */
	COMMA(ETokenClass.DELIMITER),

	/** {@code .}. */
	DOT(ETokenClass.DELIMITER),

	/** {@code ::}. */
	DOUBLE_COLON(ETokenClass.DELIMITER),

	/** {@code ...}. */
	ELLIPSIS(ETokenClass.DELIMITER),

	/** {@code {}. */
	LBRACE(ETokenClass.DELIMITER),

	/** {@code [}. */
	LBRACK(ETokenClass.DELIMITER),

	/** {@code (}. */
	LPAREN(ETokenClass.DELIMITER),

	/** {@code }}. */
	RBRACE(ETokenClass.DELIMITER),

	/** {@code ]}. */
	RBRACK(ETokenClass.DELIMITER),

	/** {@code )}. */
	RPAREN(ETokenClass.DELIMITER),

	/** {@code ;}. */
	SEMICOLON(ETokenClass.DELIMITER),

	// Literals.
	/** Boolean literal. */
	BOOLEAN_LITERAL(ETokenClass.LITERAL),

	/** Character literal. */
	CHARACTER_LITERAL(ETokenClass.LITERAL),

	/** Floating point literal. */
	FLOATING_POINT_LITERAL(ETokenClass.LITERAL),

	/** Integer literal. */
	INTEGER_LITERAL(ETokenClass.LITERAL),

	/** Embedded JSX expression. */
	JSX(ETokenClass.LITERAL),

	/** Null literal. */
	NULL_LITERAL(ETokenClass.LITERAL),

	/** String literal. */
	STRING_LITERAL(ETokenClass.LITERAL),

	/** Regular expression literal. */
	REGEX_LITERAL(ETokenClass.LITERAL),

	/** Template (string) literal. */
	TEMPLATE_LITERAL(ETokenClass.LITERAL),

	// Identifiers.
	/** Identifier. */
	IDENTIFIER(ETokenClass.IDENTIFIER),

	/** Word of natural language text, e.g. in comments. */
	WORD(ETokenClass.IDENTIFIER),

	// Comments.
	/** Documentation comment, e.g. Javadoc. */
	DOCUMENTATION_COMMENT(ETokenClass.COMMENT),

	/** Comment up to the end of the line. */
	END_OF_LINE_COMMENT(ETokenClass.COMMENT),

	/** Block comment. */
	TRADITIONAL_COMMENT(ETokenClass.COMMENT),

	// Whitespace.
	/** End of line, for line-based languages. */
	EOL(ETokenClass.WHITESPACE),

	// Synthetic tokens.
	/** Synthetic token marking the start or end of a token stream. */
	SENTINEL(ETokenClass.SYNTHETIC);

	/** The class of this token type. */
	private final ETokenClass tokenClass;

	/** Constructor. */
	ETokenType(ETokenClass tokenClass) {
		this.tokenClass = tokenClass;
	}

	/** Returns the class of this token type. */
	public ETokenClass getTokenClass() {
		return tokenClass;
	}

	/** Returns whether this is a keyword type. */
	public boolean isKeyword() {
		return tokenClass == ETokenClass.KEYWORD;
	}

	/** Returns whether this is an operator type. */
	public boolean isOperator() {
		return tokenClass == ETokenClass.OPERATOR;
	}

	/** Returns whether this is a literal type. */
	public boolean isLiteral() {
		return tokenClass == ETokenClass.LITERAL;
	}

	/** Returns whether this is an identifier type. */
	public boolean isIdentifier() {
		return tokenClass == ETokenClass.IDENTIFIER;
	}

	/** Returns the types of the given class. */
	public static EnumSet<ETokenType> getTokenTypesByClass(ETokenClass tokenClass) {
		EnumSet<ETokenType> result = EnumSet.noneOf(ETokenType.class);
		for (ETokenType type : values()) {
			if (type.tokenClass == tokenClass) {
				result.add(type);
			}
		}
		return result;
	}

	/** Matches tokens of this type. */
	@Override
	public boolean matches(IToken token) {
		return token.getType() == this;
	}

	/** {@inheritDoc} */
	@Override
	public String humanReadable() {
		return name();
	}

	/**
	 * The classes of token types. A class is also a {@link ITokenMatcher} that
	 * matches the tokens whose type belongs to the class.
	 */
	public enum ETokenClass implements ITokenMatcher {

		/** Reserved words of a language. */
		KEYWORD,

		/** Operators. */
		OPERATOR,

		/** Delimiters such as parentheses, commas or semicolons. */
		DELIMITER,

		/** Literals. */
		LITERAL,

		/** Identifiers and words. */
		IDENTIFIER,

		/** Comments. */
		COMMENT,

		/** Whitespace that is significant for the language, e.g. line ends. */
		WHITESPACE,

		/** Tokens that are not part of the source text. */
		SYNTHETIC;

		/** Matches tokens whose type belongs to this class. */
		@Override
		public boolean matches(IToken token) {
			return token.getType().getTokenClass() == this;
		}

		/** {@inheritDoc} */
		@Override
		public String humanReadable() {
			return name();
		}
	}
}
