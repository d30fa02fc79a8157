package com.galletro.el.mapping.template.impl;

import org.apache.velocity.app.event.ReferenceInsertionEventHandler;

/**
 * Velocity's reference-insertion event handler, as a callback that gives the value of each
 * reference of a template being merged; the reference comes with its leading '$'.
 */
public abstract class VelocityReferenceInsertionCallbackHandler implements ReferenceInsertionEventHandler {
}
