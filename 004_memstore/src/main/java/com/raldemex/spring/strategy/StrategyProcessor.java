package com.raldemex.spring.strategy;

/**
 * Preprocesses the text of a Spring config file before Spring reads it.
 */
public interface StrategyProcessor {
	/** @return the text that Spring reads in place of resourceText */
	String process(String resourceText);
}
