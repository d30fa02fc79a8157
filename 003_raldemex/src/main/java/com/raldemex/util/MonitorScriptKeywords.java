/*
 * Answers whether a word is claimed by monitor script, either as a keyword or as a reserved word.
 * Both word lists are fixed sets of strings filled once, when the class loads, and are read-only
 * afterwards. The lookup method checks the keyword set first and then the reserved set, matching
 * exact case only. A main method prints the keyword list.
 */
package com.raldemex.util;

import java.util.HashSet;

/**
 * <p>
 * Code to determine whether a word is a reserved word or a reserved but not
 * otherwise used word. 
 * 
 */
class MonitorScriptKeywords {
		
	/**
	 * Words with a meaning in the language, stored in lower or mixed case exactly as they must be
	 * matched, such as "currentTime".
	 */
	private static HashSet<String> keywordSet = new HashSet<String>();
	/**
	 * Words reserved but not otherwise used, including the upper-case forms of several keywords,
	 * since lookups are case-sensitive.
	 */
	private static HashSet<String> reservedWordSet = new HashSet<String>();
	
	static {
		// Runs once at class initialisation, so both sets are complete before isKeywordOrReserved
		// can be called.
		keywordSet.add("try");
		keywordSet.add("unbounded");
		keywordSet.add("unmatched");
		keywordSet.add("rstream");
		keywordSet.add("optional");
		keywordSet.add("else");
		keywordSet.add("log");
		keywordSet.add("within");
		keywordSet.add("where");
		keywordSet.add("continue");
		keywordSet.add("import");
		keywordSet.add("send");
		keywordSet.add("sequence");
		keywordSet.add("to");
		keywordSet.add("xor");
		keywordSet.add("aggregate");
		keywordSet.add("constant");
		keywordSet.add("switch");
		keywordSet.add("return");
		keywordSet.add("then");
		keywordSet.add("new");
		keywordSet.add("float");
		keywordSet.add("every");
		keywordSet.add("currentTime");
		keywordSet.add("returns");
		keywordSet.add("partition");
		keywordSet.add("for");
		keywordSet.add("select");
		keywordSet.add("enqueue");
		keywordSet.add("false");
		keywordSet.add("completed");
		keywordSet.add("or");
		keywordSet.add("any");
		keywordSet.add("integer");
		keywordSet.add("true");
		keywordSet.add("by");
		keywordSet.add("throw");
		keywordSet.add("using");
		keywordSet.add("die");
		keywordSet.add("persistent");
		keywordSet.add("default");
		keywordSet.add("stream");
		keywordSet.add("at");
		keywordSet.add("case");
		keywordSet.add("monitor");
		keywordSet.add("spawn");
		keywordSet.add("not");
		keywordSet.add("group");
		keywordSet.add("and");
		keywordSet.add("print");
		keywordSet.add("join");
		keywordSet.add("wildcard");
		keywordSet.add("retain");
		keywordSet.add("in");
		keywordSet.add("dictionary");
		keywordSet.add("bounded");
		keywordSet.add("action");
		keywordSet.add("emit");
		keywordSet.add("package");
		keywordSet.add("as");
		keywordSet.add("while");
		keywordSet.add("having");
		keywordSet.add("unique");
		keywordSet.add("route");
		keywordSet.add("break");
		keywordSet.add("catch");
		keywordSet.add("wait");
		keywordSet.add("on");
		keywordSet.add("static");
		keywordSet.add("from");
		keywordSet.add("ifpresent");
		keywordSet.add("equals");
		keywordSet.add("event");
		keywordSet.add("if");
		keywordSet.add("with");
		keywordSet.add("string");
		keywordSet.add("decimal");
		keywordSet.add("boolean");
		keywordSet.add("all");		
		
		// Some entries, such as "monitor" and "join", are also in keywordSet; the overlap does not
		// change any lookup result, because a word found in either set returns true.
		reservedWordSet.add("transient");
		reservedWordSet.add("sync");
		reservedWordSet.add("LARGEST");
		reservedWordSet.add("void");
		reservedWordSet.add("streamsource");
		reservedWordSet.add("FROM");
		reservedWordSet.add("HAVING");
		reservedWordSet.add("class");
		reservedWordSet.add("null");
		reservedWordSet.add("EVERY");
		reservedWordSet.add("char");
		reservedWordSet.add("protected");
		reservedWordSet.add("WHERE");
		reservedWordSet.add("IN");
		reservedWordSet.add("await");
		reservedWordSet.add("abstract");
		reservedWordSet.add("enum");
		reservedWordSet.add("FALSE");
		reservedWordSet.add("UNIQUE");
		reservedWordSet.add("smallest");
		reservedWordSet.add("EQUALS");
		reservedWordSet.add("extends");
		reservedWordSet.add("monitor");
		reservedWordSet.add("finally");
		reservedWordSet.add("SMALLEST");
		reservedWordSet.add("window");
		reservedWordSet.add("runtime");
		reservedWordSet.add("largest");
		reservedWordSet.add("table");
		reservedWordSet.add("SYNC");
		reservedWordSet.add("sortedsequence");
		reservedWordSet.add("WITH");
		reservedWordSet.add("AND");
		reservedWordSet.add("assert");
		reservedWordSet.add("TRUE");
		reservedWordSet.add("RETAIN");
		reservedWordSet.add("ALL");
		reservedWordSet.add("GROUP");
		reservedWordSet.add("immutable");
		reservedWordSet.add("bignum");
		reservedWordSet.add("SELECT");
		reservedWordSet.add("implements");
		reservedWordSet.add("join");
		reservedWordSet.add("synchronized");
		reservedWordSet.add("OR");
		reservedWordSet.add("except");
		reservedWordSet.add("native");
		reservedWordSet.add("instanceof");
		reservedWordSet.add("eval");
		reservedWordSet.add("public");
		reservedWordSet.add("throws");
		reservedWordSet.add("volatile");
		reservedWordSet.add("RSTREAM");
		reservedWordSet.add("BY");
		reservedWordSet.add("NOT");
		reservedWordSet.add("byte");
		reservedWordSet.add("private");
		reservedWordSet.add("JOIN");
		reservedWordSet.add("WITHIN");
		reservedWordSet.add("super");
		reservedWordSet.add("PARTITION");
		reservedWordSet.add("interface");
		reservedWordSet.add("otherwise");		
	}

	/**
	 * The private constructor stops instances, since all state and behaviour are static.
	 */
	private MonitorScriptKeywords() {} // class with static methods only
	
	/**
	 * Returns true if the string passed is a reserved word in monitor script
	 * or is a reserved but not otherwise used word. 
	 */
	static boolean isKeywordOrReserved(String s) {
		// Matching is exact and case-sensitive: "select" hits keywordSet, "SELECT" misses it but
		// hits reservedWordSet, and "Select" is in neither set, so it returns false. A null
		// argument gives false, because HashSet.contains accepts null.
		return keywordSet.contains(s) || reservedWordSet.contains(s);
	}

	/**
	 * Prints only keywordSet, one word per line, in HashSet iteration order, which is unspecified
	 * and may differ between runs.
	 */
	public static void main(String[] args) {
		for (String s : keywordSet) {
			System.out.println(s);
		}
	}
	
}
