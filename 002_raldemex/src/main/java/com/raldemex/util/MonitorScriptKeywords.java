/*
 * Classifies words of a monitor scripting language: two fixed string sets are filled once by
 * static initializers when the class loads, and isKeywordOrReserved answers whether a word is in
 * either one. Matching is exact and case-sensitive, so the lists spell out each case variant they
 * cover. A main method prints the keyword set for inspection.
 */
package com.raldemex.util;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Not public
 */
class MonitorScriptKeywords {

	/**
	 * Keywords in current use; filled by the static block below when the class loads, before any
	 * method here can read it, and not changed afterwards by this class.
	 */
	private static HashSet<String> keywordSet = new HashSet<String>();
	static {
		keywordSet.add("event");
		keywordSet.add("package");
		keywordSet.add("ifpresent");
		keywordSet.add("join");
		keywordSet.add("stream");
		keywordSet.add("true");
		keywordSet.add("catch");
		keywordSet.add("break");
		keywordSet.add("completed");
		keywordSet.add("any");
		keywordSet.add("return");
		keywordSet.add("while");
		keywordSet.add("integer");
		keywordSet.add("throw");
		keywordSet.add("where");
		keywordSet.add("optional");
		keywordSet.add("else");
		keywordSet.add("partition");
		keywordSet.add("every");
		keywordSet.add("decimal");
		keywordSet.add("print");
		keywordSet.add("or");
		keywordSet.add("float");
		keywordSet.add("xor");
		keywordSet.add("for");
		keywordSet.add("and");
		keywordSet.add("continue");
		keywordSet.add("unique");
		keywordSet.add("action");
		keywordSet.add("static");
		keywordSet.add("default");
		keywordSet.add("with");
		keywordSet.add("in");
		keywordSet.add("using");
		keywordSet.add("returns");
		keywordSet.add("on");
		keywordSet.add("having");
		keywordSet.add("not");
		keywordSet.add("dictionary");
		keywordSet.add("select");
		keywordSet.add("unbounded");
		keywordSet.add("unmatched");
		keywordSet.add("group");
		keywordSet.add("boolean");
		keywordSet.add("all");
		keywordSet.add("aggregate");
		keywordSet.add("as");
		keywordSet.add("constant");
		keywordSet.add("then");
		keywordSet.add("enqueue");
		keywordSet.add("rstream");
		keywordSet.add("by");
		keywordSet.add("from");
		keywordSet.add("log");
		keywordSet.add("send");
		keywordSet.add("at");
		keywordSet.add("if");
		keywordSet.add("sequence");
		keywordSet.add("retain");
		keywordSet.add("die");
		keywordSet.add("within");
		keywordSet.add("equals");
		keywordSet.add("case");
		keywordSet.add("try");
		keywordSet.add("route");
		keywordSet.add("spawn");
		keywordSet.add("import");
		keywordSet.add("wait");
		keywordSet.add("switch");
		keywordSet.add("false");
		keywordSet.add("persistent");
		keywordSet.add("new");
		keywordSet.add("emit");
		keywordSet.add("string");
		keywordSet.add("bounded");
		keywordSet.add("wildcard");
		keywordSet.add("to");
		// The only mixed-case entry; because lookup is case-sensitive, "currenttime" or
		// "CURRENTTIME" would not match it.
		keywordSet.add("currentTime");
		keywordSet.add("monitor");
	}
	
	/**
	 * Words that are not keywords but are still refused by isKeywordOrReserved; upper-case
	 * variants are listed one by one because a lower-case entry never matches them.
	 */
	private static HashSet<String> reservedWordSet = new HashSet<String>();
	static {
		reservedWordSet.add("volatile");
		reservedWordSet.add("otherwise");
		reservedWordSet.add("void");
		reservedWordSet.add("runtime");
		// Lower-case "within" is in keywordSet, so between the two sets both spellings are caught,
		// while a mixed form such as "Within" is caught by neither.
		reservedWordSet.add("WITHIN");
		reservedWordSet.add("EVERY");
		reservedWordSet.add("IN");
		reservedWordSet.add("SYNC");
		reservedWordSet.add("LARGEST");
		reservedWordSet.add("largest");
		reservedWordSet.add("table");
		reservedWordSet.add("immutable");
		reservedWordSet.add("FALSE");
		reservedWordSet.add("EQUALS");
		reservedWordSet.add("sync");
		reservedWordSet.add("class");
		reservedWordSet.add("assert");
		reservedWordSet.add("WHERE");
		reservedWordSet.add("protected");
		reservedWordSet.add("finally");
		reservedWordSet.add("FROM");
		reservedWordSet.add("SELECT");
		reservedWordSet.add("throws");
		reservedWordSet.add("UNIQUE");
		reservedWordSet.add("bignum");
		// "join" is also in keywordSet, as is "monitor"; the overlap is harmless because the check
		// below is an OR over both sets.
		reservedWordSet.add("join");
		reservedWordSet.add("null");
		reservedWordSet.add("ALL");
		reservedWordSet.add("RSTREAM");
		reservedWordSet.add("except");
		reservedWordSet.add("eval");
		reservedWordSet.add("extends");
		reservedWordSet.add("public");
		reservedWordSet.add("synchronized");
		reservedWordSet.add("WITH");
		reservedWordSet.add("BY");
		reservedWordSet.add("AND");
		reservedWordSet.add("TRUE");
		reservedWordSet.add("NOT");
		reservedWordSet.add("OR");
		reservedWordSet.add("interface");	
		reservedWordSet.add("smallest");
		reservedWordSet.add("GROUP");
		reservedWordSet.add("SMALLEST");
		reservedWordSet.add("abstract");
		reservedWordSet.add("super");
		reservedWordSet.add("HAVING");
		reservedWordSet.add("transient");
		reservedWordSet.add("native");
		reservedWordSet.add("implements");
		reservedWordSet.add("sortedsequence");
		reservedWordSet.add("window");
		reservedWordSet.add("instanceof");
		reservedWordSet.add("char");
		reservedWordSet.add("private");
		reservedWordSet.add("streamsource");
		reservedWordSet.add("RETAIN");
		reservedWordSet.add("byte");
		reservedWordSet.add("JOIN");
		reservedWordSet.add("monitor");
		reservedWordSet.add("enum");
		reservedWordSet.add("PARTITION");
	}

	// Can't instantiate this class
	private MonitorScriptKeywords() {
	}
	
	/**
	 * Returns true when s exactly matches an entry in either set; e.g. "SELECT" hits
	 * reservedWordSet and "select" hits keywordSet, while "Select" matches neither. For null,
	 * HashSet.contains returns false here, so the result is false.
	 */
	static boolean isKeywordOrReserved(String s) {
		return (keywordSet.contains(s) || reservedWordSet.contains(s));
	}
	
	/**
	 * Prints only keywordSet, one word per line, not the reserved words; HashSet iteration order
	 * is unspecified, so the output order can differ from the order the words were added above.
	 */
	public static void main(String[] args) {
		Iterator<String> it = keywordSet.iterator();
		while (it.hasNext()) {
			System.out.println(it.next());
		}
	}
	
}
