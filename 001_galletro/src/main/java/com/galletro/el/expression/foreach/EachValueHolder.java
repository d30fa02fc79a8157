package com.galletro.el.expression.foreach;

/**
 * Holds one value of an "each" iteration, so that a target can tell it from a plain value. The
 * mapped value replaces the source value in the same holder.
 */
public class EachValueHolder {

    private Object value;

    public EachValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The mapped value replaces the source value in place, so the holder still marks it.
     */
    public void setValue(Object value) {
        this.value = value;
    }
}
