package eu.galriro.check.util.clang;

import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.IClangCursorVisitor;

import java.io.PrintStream;

/** Prints each cursor it visits with a {@link CursorPrinter}, followed by its children, indented by their depth. */
public class PrintVisitor implements IClangCursorVisitor {

	/** Describes the cursors. */
	private final CursorPrinter printer;

	/** The stream printed to. */
	private final PrintStream out;

	/** The indentation of the visited cursors. */
	private final String indentation;

	/** Constructor. */
	public PrintVisitor(CursorPrinter printer, PrintStream out) {
		this(printer, out, "");
	}

	private PrintVisitor(CursorPrinter printer, PrintStream out, String indentation) {
		this.printer = printer;
		this.out = out;
		this.indentation = indentation;
	}

	@Override
	public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {
		out.println(indentation + printer.print(cursor));
		ClangBinding.visitChildren(cursor, new PrintVisitor(printer, out, indentation + "  "));
		return CXChildVisitResult.CXChildVisit_Continue;
	}
}
