package app.format;

/**
 * Base of the logging adapters, made with a context and a message object.
 */
public class ListenerBase {
    public Object context;
    public Object message;

    public ListenerBase(Object context, Object message) {
        this.context = context;
        this.message = message;
    }
}
