/*
 * clone() is made public; Object.clone copies fields shallowly, so arrays stay shared.
 */
package app.format;

/**
 * Common base of the value classes that callers copy with clone().
 */
public class Base implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
