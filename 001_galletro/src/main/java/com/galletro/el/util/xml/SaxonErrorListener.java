/*
 * Routes Saxon's transformation diagnostics to the given Logger, each with its message and
 * location, and rethrows fatal errors.
 */
package com.galletro.el.util.xml;

import com.raldemex.util.Logger;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Sends Saxon's warnings and recoverable errors to a logger; fatal errors are thrown.
 */
public class SaxonErrorListener implements ErrorListener {

	private final Logger log;

	public SaxonErrorListener(Logger log) {
		this.log = log;
	}

	public void warning(TransformerException exception) {
		if (log.warnEnabled()) {
			log.warn(exception.getMessageAndLocation());
		}
	}

	public void error(TransformerException exception) {
		log.error(exception.getMessageAndLocation());
	}

	public void fatalError(TransformerException exception) throws TransformerException {
		// Rethrowing unchanged makes the running transformation stop with this exception, its
		// location included, instead of only logging it.
		throw exception;
	}
}
