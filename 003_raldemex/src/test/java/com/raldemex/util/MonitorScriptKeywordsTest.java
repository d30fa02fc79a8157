/*
 * Checks MonitorScriptKeywords in two ways. The first test sends System.out into a buffer while
 * main runs, then checks that main prints distinct keywords, one per line. The second checks that
 * isKeywordOrReserved matches words only in their exact case and rejects null.
 */
package com.raldemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MonitorScriptKeywordsTest {

	@Test
	public void mainPrintsEveryKeywordOnceALine() {
		// The finally block puts the old stream back even if main throws, so later tests still
		// print to the console.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			MonitorScriptKeywords.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// \R splits on any line break sequence, so the check does not depend on the line separator
		// main uses. Comparing the line count with the size of the set then detects any word
		// printed twice.
		String[] lines = out.toString().split("\\R");
		Set<String> words = new HashSet<String>(Arrays.asList(lines));
		assertEquals("no word printed twice", lines.length, words.size());
		for (String w : lines) assertTrue(w, MonitorScriptKeywords.isKeywordOrReserved(w));
		assertTrue(words.contains("monitor"));
		// reserved words are not keywords, so main does not print them
		assertFalse(words.contains("FROM"));
	}

	@Test
	public void keywordsAndReservedWordsAreCaseSensitive() {
		assertTrue(MonitorScriptKeywords.isKeywordOrReserved("from"));
		assertTrue(MonitorScriptKeywords.isKeywordOrReserved("FROM"));
		assertTrue(MonitorScriptKeywords.isKeywordOrReserved("abstract"));
		assertFalse(MonitorScriptKeywords.isKeywordOrReserved("From"));
		assertFalse(MonitorScriptKeywords.isKeywordOrReserved("myVariable"));
		assertFalse(MonitorScriptKeywords.isKeywordOrReserved(null));
	}
}
