/*
 * Turns each grammar reduction of an LR parse of Targetlink data text into a semantic value. The
 * java_cup lr_parser passes a production number, and the matching case reads that production's
 * right-hand symbols off the parse stack: top - 0 is the rightmost symbol and top - k lies k
 * symbols to its left. Each case wraps its result in a new Symbol that carries the left-hand
 * nonterminal's index and a span from its leftmost to its rightmost symbol. Lists of ImmutablePair
 * label/value entries become TargetlinkStruct objects through TargetlinkDataParser.buildStruct.
 * Array, index and call text is flattened into strings, and production 0 returns the finished
 * top-level struct and ends the parse.
 */
package org.solmerio.lib.simulink.targetlink;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.string.StringUtils;

/** Semantic actions of the Targetlink data parser. */
/* package */class CUP$TargetlinkDataParser$actions {

	/** Enclosing parser. */
	private final TargetlinkDataParser parser;

	/** Constructor. */
	/* package */CUP$TargetlinkDataParser$actions(TargetlinkDataParser parser) {
		// Stores the enclosing parser. Inside the action method below, the lr_parser argument has
		// the same name and shadows this field, so every use of parser there refers to the
		// argument.
		this.parser = parser;
	}

	/** Method with the actual generated action code. */
	public final java_cup.runtime.Symbol CUP$TargetlinkDataParser$do_action(int act_num,
			java_cup.runtime.lr_parser parser, java.util.Stack stack, int top) throws java.lang.Exception {
		/* select the action based on the action number */
		switch (act_num) {
		// Accept production. The top-level struct sits one below the top, and the result takes the
		// reserved index 0 with a span that reaches the topmost symbol.
		case 0: {
			Object RESULT = null;
			int start_valleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left;
			int start_valright = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).right;
			TargetlinkStruct start_val = (TargetlinkStruct) ((java_cup.runtime.Symbol) stack
					.elementAt(top - 1)).value;
			RESULT = start_val;
			java_cup.runtime.Symbol start_val_sym = new java_cup.runtime.Symbol(0,
					((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			// Marks the lr_parser argument, not the field, as finished, so its parse loop stops
			// after this reduction and hands back the returned Symbol.
			parser.done_parsing();
			return start_val_sym;
		}

		// Cases 1 and 2 are single-symbol productions into nonterminal 1. Each passes its child
		// struct through unchanged and keeps the child's span.
		case 1: {
			TargetlinkStruct RESULT = null;
			int sleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int sright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			TargetlinkStruct s = (TargetlinkStruct) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = s;
			java_cup.runtime.Symbol struct1_val_sym = new java_cup.runtime.Symbol(
					1, ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return struct1_val_sym;
		}

		// Same pass-through as case 1 for a different single-symbol alternative, so both kinds of
		// struct reach nonterminal 1 as one type.
		case 2: {
			TargetlinkStruct RESULT = null;
			int sleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int sright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			TargetlinkStruct s = (TargetlinkStruct) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = s;
			java_cup.runtime.Symbol struct1_val_sym = new java_cup.runtime.Symbol(
					1, ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return struct1_val_sym;
		}

		// Two-symbol alternative with no field list. It yields a fresh, empty TargetlinkStruct
		// that spans both symbols, without calling buildStruct.
		case 3: {
			TargetlinkStruct RESULT = null;
			RESULT = new TargetlinkStruct();
			java_cup.runtime.Symbol struct1_val_sym = new java_cup.runtime.Symbol(
					1, ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return struct1_val_sym;
		}

		// Four-symbol struct form for nonterminal 2. The field list is one below the top, and the
		// span starts three below it, so the symbols around the list are consumed but give no
		// value.
		case 4: {
			TargetlinkStruct RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).right;
			List<ImmutablePair> l = (List<ImmutablePair>) ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).value;
			// buildStruct receives the pair list in source order, as built up by the list cases
			// further down.
			RESULT = TargetlinkDataParser.buildStruct(l);
			java_cup.runtime.Symbol struct2_val_sym = new java_cup.runtime.Symbol(2,
					((java_cup.runtime.Symbol) stack.elementAt(top - 3)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return struct2_val_sym;
		}

		// Three-symbol struct form for nonterminal 3. It does the same conversion as case 4, but
		// the list sits between exactly one symbol on each side.
		case 5: {
			TargetlinkStruct RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).right;
			List<ImmutablePair> l = (List<ImmutablePair>) ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).value;
			RESULT = TargetlinkDataParser.buildStruct(l);
			java_cup.runtime.Symbol struct3_val_sym = new java_cup.runtime.Symbol(3,
					((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return struct3_val_sym;
		}

		// Left-recursive growth of a field list (nonterminal 4). The list from the earlier
		// reduction is two below the top and the new pair is on top; the middle symbol gives no
		// value.
		case 6: {
			List<ImmutablePair> RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).right;
			List<ImmutablePair> l = (List<ImmutablePair>) ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).value;
			int kleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int kright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			ImmutablePair k = (ImmutablePair) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			// Appends in place instead of copying, so order follows the source. For fields f1, f2
			// and f3, case 7 makes [f1], and two runs of this case then give [f1, f2, f3].
			l.add(k);
			RESULT = l;
			java_cup.runtime.Symbol fields_val_sym = new java_cup.runtime.Symbol(4,
					((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return fields_val_sym;
		}

		// Starts a field list with its first pair in a new mutable ArrayList, which the in-place
		// appends of case 6 rely on.
		case 7: {
			List<ImmutablePair> RESULT = null;
			int kleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int kright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			ImmutablePair k = (ImmutablePair) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			ArrayList<ImmutablePair> list = new ArrayList<ImmutablePair>();
			list.add(k);
			RESULT = list;
			java_cup.runtime.Symbol fields_val_sym = new java_cup.runtime.Symbol(4,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return fields_val_sym;
		}

		// Same in-place append as case 6 for nonterminal 5, whose entries come from case 11.
		case 8: {
			List<ImmutablePair> RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).right;
			List<ImmutablePair> l = (List<ImmutablePair>) ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).value;
			int kleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int kright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			ImmutablePair k = (ImmutablePair) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			l.add(k);
			RESULT = l;
			java_cup.runtime.Symbol struct_fields_val_sym = new java_cup.runtime.Symbol(
					5, ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return struct_fields_val_sym;
		}

		// First entry of a nonterminal 5 list, created mutable so that case 8 can append to it.
		case 9: {
			List<ImmutablePair> RESULT = null;
			int kleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int kright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			ImmutablePair k = (ImmutablePair) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			ArrayList<ImmutablePair> list = new ArrayList<ImmutablePair>();
			list.add(k);
			RESULT = list;
			java_cup.runtime.Symbol struct_fields_val_sym = new java_cup.runtime.Symbol(
					5, ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return struct_fields_val_sym;
		}

		// Builds one field entry from three symbols. The label two below the top becomes the text
		// key, and the value on top stays an Object: a String, or a nested TargetlinkStruct from
		// the value cases.
		case 10: {
			ImmutablePair RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).right;
			Object l = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).value;
			int vleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int vright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			Object v = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			// toString needs a non-null label value; a null one throws NullPointerException and
			// aborts the action. The value itself is stored as it is.
			RESULT = new ImmutablePair(l.toString(), v);
			java_cup.runtime.Symbol field_val_sym = new java_cup.runtime.Symbol(6,
					((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return field_val_sym;
		}

		// Same pairing as case 10, but it reduces to index 7, the entry type that cases 8 and 9
		// collect.
		case 11: {
			ImmutablePair RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).right;
			Object l = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).value;
			int vleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int vright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			Object v = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = new ImmutablePair(l.toString(), v);
			java_cup.runtime.Symbol struct_field_val_sym = new java_cup.runtime.Symbol(
					7, ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return struct_field_val_sym;
		}

		// Cases 12 to 15 give nonterminal 21 its value by passing the child through unchanged. The
		// casts differ only in declared type, so a child of another type fails with
		// ClassCastException here.
		case 12: {
			Object RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String l = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = (Object) l;
			// 21 is this nonterminal's index in the parse tables. The parser uses it to choose the
			// next state, so it must match the tables, as every index in this switch must.
			java_cup.runtime.Symbol value_val_sym = new java_cup.runtime.Symbol(21,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return value_val_sym;
		}

		// A nested struct stays an object rather than text, which lets a field hold a whole
		// sub-struct.
		case 13: {
			Object RESULT = null;
			int sleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int sright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			TargetlinkStruct s = (TargetlinkStruct) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = (Object) s;
			java_cup.runtime.Symbol value_val_sym = new java_cup.runtime.Symbol(21,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return value_val_sym;
		}

		// Same pass-through for another string-valued alternative of nonterminal 21.
		case 14: {
			Object RESULT = null;
			int aleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int aright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String a = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = (Object) a;
			java_cup.runtime.Symbol value_val_sym = new java_cup.runtime.Symbol(21,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return value_val_sym;
		}

		case 15: {
			Object RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String l = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = (Object) l;
			java_cup.runtime.Symbol value_val_sym = new java_cup.runtime.Symbol(
					21,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return value_val_sym;
		}

		// Cases 16 to 19 mirror cases 12 to 15 for nonterminal 22, keeping strings as strings and
		// structs as structs.
		case 16: {
			Object RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String l = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = (Object) l;
			java_cup.runtime.Symbol rvalue_val_sym = new java_cup.runtime.Symbol(22,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return rvalue_val_sym;
		}

		case 17: {
			Object RESULT = null;
			int sleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int sright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			TargetlinkStruct s = (TargetlinkStruct) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = (Object) s;
			java_cup.runtime.Symbol rvalue_val_sym = new java_cup.runtime.Symbol(22,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return rvalue_val_sym;
		}

		case 18: {
			Object RESULT = null;
			int aleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int aright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String a = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = (Object) a;
			java_cup.runtime.Symbol rvalue_val_sym = new java_cup.runtime.Symbol(22,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return rvalue_val_sym;
		}

		case 19: {
			Object RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String l = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = (Object) l;
			java_cup.runtime.Symbol rvalue_val_sym = new java_cup.runtime.Symbol(22,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return rvalue_val_sym;
		}

		// Cases 20 to 23 form nonterminal 9 by calling toString on the child, so any value type
		// becomes a plain label string; a null child value throws NullPointerException.
		case 20: {
			String RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			Object l = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = l.toString();
			java_cup.runtime.Symbol label_val_sym = new java_cup.runtime.Symbol(
					9,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return label_val_sym;
		}

		case 21: {
			String RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			Object l = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = l.toString();
			java_cup.runtime.Symbol label_val_sym = new java_cup.runtime.Symbol(
					9,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return label_val_sym;
		}

		case 22: {
			String RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			Object l = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = l.toString();
			java_cup.runtime.Symbol label_val_sym = new java_cup.runtime.Symbol(
					9,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return label_val_sym;
		}

		case 23: {
			String RESULT = null;
			int ileft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int iright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			Object i = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = i.toString();
			java_cup.runtime.Symbol label_val_sym = new java_cup.runtime.Symbol(
					9,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return label_val_sym;
		}

		// Cases 24 to 26 pass a String child through as nonterminal 8; calling toString on a
		// String returns the same text.
		case 24: {
			String RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String l = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = l;
			java_cup.runtime.Symbol label_word_val_sym = new java_cup.runtime.Symbol(8,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return label_word_val_sym;
		}

		case 25: {
			String RESULT = null;
			int ileft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int iright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String i = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = i.toString();
			java_cup.runtime.Symbol label_word_val_sym = new java_cup.runtime.Symbol(8,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return label_word_val_sym;
		}

		case 26: {
			String RESULT = null;
			int ileft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int iright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String i = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = i.toString();
			java_cup.runtime.Symbol label_word_val_sym = new java_cup.runtime.Symbol(8,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return label_word_val_sym;
		}

		// Call-like text from four symbols, with the name at top - 3 and the argument text at top
		// - 1, rebuilt with parentheses. For name f and list 1,2 the result is f(1,2).
		case 27: {
			String RESULT = null;
			int ileft = ((java_cup.runtime.Symbol) stack.elementAt(top - 3)).left;
			int iright = ((java_cup.runtime.Symbol) stack.elementAt(top - 3)).right;
			Object i = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 3)).value;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).right;
			String l = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).value;
			RESULT = i.toString()+"("+l.toString()+")";
			java_cup.runtime.Symbol function_val_sym = new java_cup.runtime.Symbol(10,
					((java_cup.runtime.Symbol) stack.elementAt(top - 3)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return function_val_sym;
		}

		// Six-symbol form that puts the strings at top - 5 and top - 4 in front of the call,
		// joined with no spaces. For n = 2, o = *, name f and list x the result is 2*f(x).
		case 28: {
			String RESULT = null;
			int nleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 5)).left;
			int nright = ((java_cup.runtime.Symbol) stack.elementAt(top - 5)).right;
			String n = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 5)).value;
			int oleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 4)).left;
			int oright = ((java_cup.runtime.Symbol) stack.elementAt(top - 4)).right;
			String o = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 4)).value;
			int ileft = ((java_cup.runtime.Symbol) stack.elementAt(top - 3)).left;
			int iright = ((java_cup.runtime.Symbol) stack.elementAt(top - 3)).right;
			Object i = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 3)).value;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).right;
			String l = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).value;
			// Plain + concatenation turns a null n or o into the text null, while i and l must be
			// non-null for toString.
			RESULT = n+o+i.toString()+"("+l.toString()+")";
			java_cup.runtime.Symbol function_val_sym = new java_cup.runtime.Symbol(10,
					((java_cup.runtime.Symbol) stack.elementAt(top - 5)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return function_val_sym;
		}

		// Wraps the middle of three symbols in braces: list a,b gives {a,b}.
		case 29: {
			String RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).right;
			String l = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).value;
			RESULT = "{"+l.toString()+"}";
			java_cup.runtime.Symbol function_val_sym = new java_cup.runtime.Symbol(10,
					((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return function_val_sym;
		}

		// Left-recursive list text (nonterminal 12). Each reduction adds a comma and the next item
		// to the text so far, so items a, b and c give a, then a,b, then a,b,c.
		case 30: {
			String RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).right;
			String l = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).value;
			int ileft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int iright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String i = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = l.toString()+","+i.toString();
			java_cup.runtime.Symbol list_val_sym = new java_cup.runtime.Symbol(12,
					((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return list_val_sym;
		}

		// First list item, passed through as the starting text for case 30.
		case 31: {
			String RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String l = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = l.toString();
			java_cup.runtime.Symbol list_val_sym = new java_cup.runtime.Symbol(12,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return list_val_sym;
		}

		// Grows nonterminal 14 from two adjacent symbols with no separator between them. The list
		// one below the top gains the top string in place and is returned as the result.
		case 32: {
			List<String> RESULT = null;
			int listleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left;
			int listright = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).right;
			List<String> list = (List<String>) ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).value;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String l = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			list.add(l);

			RESULT=list;
			java_cup.runtime.Symbol asv_tail_val_sym = new java_cup.runtime.Symbol(14,
					((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return asv_tail_val_sym;
		}

		// Starts nonterminal 14 with a mutable one-element list that case 32 appends to.
		case 33: {
			List<String> RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String l = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			ArrayList<String> list=new ArrayList<String>();
			list.add(l);
			RESULT=list;
			java_cup.runtime.Symbol asv_tail_val_sym = new java_cup.runtime.Symbol(14,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return asv_tail_val_sym;
		}

		// Braces a single index taken from the middle of three symbols: index 3 gives {3}.
		case 34: {
			String RESULT = null;
			int ileft = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left;
			int iright = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).right;
			String i = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).value;
			RESULT = "{"+i.toString()+"}";
			java_cup.runtime.Symbol asv_index_val_sym = new java_cup.runtime.Symbol(11,
					((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return asv_index_val_sym;
		}

		// Joins two bounds from three symbols with a comma and drops the middle symbol, so 1 and 5
		// give 1,5. The right bound may be any object and is turned into text.
		case 35: {
			String RESULT = null;
			int i1left = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left;
			int i1right = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).right;
			String i1 = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).value;
			int i2left = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int i2right = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			Object i2 = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = i1.toString()+","+ i2.toString();
			java_cup.runtime.Symbol asv_range_val_sym = new java_cup.runtime.Symbol(13,
					((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return asv_range_val_sym;
		}

		// Three-symbol form that passes the collected nonterminal 14 strings and a single space to
		// StringUtils.concat, giving one string for nonterminal 15.
		case 36: {
			String RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).right;
			List<String> l = (List<String>) ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).value;
			RESULT = StringUtils.concat(l," ");
			java_cup.runtime.Symbol asv_tails_val_sym = new java_cup.runtime.Symbol(15,
					((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return asv_tails_val_sym;
		}

		// Two-symbol empty form. It always yields the literal [], whatever the tokens hold, and
		// reads the stack only for the span.
		case 37: {
			String RESULT = null;
			RESULT="[]";
			java_cup.runtime.Symbol asv_tails_val_sym = new java_cup.runtime.Symbol(15,
					((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return asv_tails_val_sym;
		}

		// Passes the nonterminal 17 index list and a semicolon to StringUtils.concat, then wraps
		// the outcome in double braces.
		case 38: {
			String RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).right;
			List<String> l = (List<String>) ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).value;
			RESULT = "{{"+StringUtils.concat(l,";")+"}}";
			java_cup.runtime.Symbol asv_indices_val_sym = new java_cup.runtime.Symbol(16,
					((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return asv_indices_val_sym;
		}

		// Empty two-symbol form that yields the fixed text {{}}, matching the double-brace shape
		// of case 38.
		case 39: {
			String RESULT = null;
			RESULT="{{}}";
			java_cup.runtime.Symbol asv_indices_val_sym = new java_cup.runtime.Symbol(16,
					((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return asv_indices_val_sym;
		}

		// Appends the next index to the earlier list in place and skips the middle separator
		// symbol, so the order follows the source.
		case 40: {
			List<String> RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).right;
			List<String> l = (List<String>) ((java_cup.runtime.Symbol) stack.elementAt(top - 2)).value;
			int ileft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int iright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String i = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			l.add(i);
			RESULT=l;
			java_cup.runtime.Symbol asv_index_list_val_sym = new java_cup.runtime.Symbol(17,
					((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return asv_index_list_val_sym;
		}

		// First index of nonterminal 17, in a new mutable list for case 40.
		case 41: {
			List<String> RESULT = null;
			int ileft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int iright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			String i = (String) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			ArrayList<String> l=new ArrayList<String>();
			l.add(i);
			RESULT=l;
			java_cup.runtime.Symbol asv_index_list_val_sym = new java_cup.runtime.Symbol(17,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return asv_index_list_val_sym;
		}

		// Element from a single symbol, converted to text with toString, so the child value must
		// be non-null.
		case 42: {
			String RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			Object l = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = l.toString();
			java_cup.runtime.Symbol element_val_sym = new java_cup.runtime.Symbol(18,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return element_val_sym;
		}

		// Brackets the middle of three symbols: value 7 gives [7].
		case 43: {
			String RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).right;
			Object l = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 1)).value;
			RESULT = "["+l.toString()+"]";
			java_cup.runtime.Symbol element_val_sym = new java_cup.runtime.Symbol(18,
					((java_cup.runtime.Symbol) stack.elementAt(top - 2)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return element_val_sym;
		}

		// Cases 44 to 47 ignore the token's value and emit a fixed operator character for
		// nonterminal 19. They read the stack only for the span.
		case 44: {
			String RESULT = null;
			RESULT="+";
			java_cup.runtime.Symbol operator_val_sym = new java_cup.runtime.Symbol(19,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return operator_val_sym;
		}

		case 45: {
			String RESULT = null;
			RESULT="-";
			java_cup.runtime.Symbol operator_val_sym = new java_cup.runtime.Symbol(19,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return operator_val_sym;
		}

		case 46: {
			String RESULT = null;
			RESULT="*";
			java_cup.runtime.Symbol operator_val_sym = new java_cup.runtime.Symbol(19,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return operator_val_sym;
		}

		case 47: {
			String RESULT = null;
			RESULT="/";
			java_cup.runtime.Symbol operator_val_sym = new java_cup.runtime.Symbol(19,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return operator_val_sym;
		}

		// Cases 48 and 49 turn a keyword token's value into text for nonterminal 20; a null value
		// throws NullPointerException.
		case 48: {
			String RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			Object l = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = l.toString();
			java_cup.runtime.Symbol keyword_val_sym = new java_cup.runtime.Symbol(20,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return keyword_val_sym;
		}

		case 49: {
			String RESULT = null;
			int lleft = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left;
			int lright = ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right;
			Object l = (Object) ((java_cup.runtime.Symbol) stack.elementAt(top - 0)).value;
			RESULT = l.toString();
			java_cup.runtime.Symbol keyword_val_sym = new java_cup.runtime.Symbol(20,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).left,
					((java_cup.runtime.Symbol) stack.elementAt(top - 0)).right, RESULT);
			return keyword_val_sym;
		}

		// Numbers outside 0 to 49 have no action here, and the exception aborts the parse.
		default:
			throw new Exception("Invalid action number found in internal parse table");

		}
	}
}
