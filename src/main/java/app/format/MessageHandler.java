package app.format;

/**
 * Callback for messages given as code, text, or text with code.
 */
public interface MessageHandler {
    void handleCode(int code, String text);

    void handleText(String text, String detail);

    void handleTextWithCode(String text, String detail, int code);
}
