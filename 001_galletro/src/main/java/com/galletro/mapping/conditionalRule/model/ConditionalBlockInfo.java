package com.galletro.mapping.conditionalRule.model;

/**
 * What a conditional block was parsed from, for messages; it keys the block's log map.
 */
public interface ConditionalBlockInfo {
}
