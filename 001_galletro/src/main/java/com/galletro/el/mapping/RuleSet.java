package com.galletro.el.mapping;

/**
 * A set of mapping rules run together.
 */
public interface RuleSet {
}
