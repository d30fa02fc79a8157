package com.galletro.el.expression.foreach;

import java.util.ArrayList;
import java.util.List;

/**
 * One ForEachProcessor per group expression of a complex rule, so that each expression iterates
 * on its own.
 */
public class ForEachProcessorList {

    private final List<ForEachProcessor> processors = new ArrayList<ForEachProcessor>();

    /**
     * Indexes run from 0 to count - 1; any other index throws IndexOutOfBoundsException.
     */
    public ForEachProcessorList(int count) {
        for (int i = 0; i < count; i++) {
            processors.add(new ForEachProcessor());
        }
    }

    public ForEachProcessor getProcessorAt(int index) {
        return processors.get(index);
    }
}
