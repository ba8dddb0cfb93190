/*
 * Gives subclasses a two-argument constructor that stores nothing and adds no other behaviour.
 */
package app.format;

/**
 * Base of listener adapters, made with the component they listen to and the object they report
 * for; nothing reads either, so neither is kept.
 */
public class ListenerBase {
	public ListenerBase(Object context, Object owner) {
	}
}
