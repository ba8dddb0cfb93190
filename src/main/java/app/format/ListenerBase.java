package app.format;

/**
 * Base of listener adapters: the component they listen to and the object they report for.
 */
public class ListenerBase {
	public Object context;
	public Object owner;

	public ListenerBase(Object context, Object owner) {
		this.context = context;
		this.owner = owner;
	}
}
