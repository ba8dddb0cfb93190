/*
 * The callback contract an XML tokenizer drives as it reads. Element starts and ends carry a
 * namespace, a name, a path and an empty flag. Text, comments, declarations, marked sections,
 * prefix scopes, entity lookups and warnings each have their own method.
 */
package app.format;

/**
 * Receives the XML tokenizer's events.
 */
public interface ProtocolEventListener {
    void startElement(String namespace, String name, String path, boolean empty);

    void endElement(String namespace, String name, String path, boolean empty);

    void characters(String text);

    void ignorableWhitespace(String text);

    void comment(String text);

    void processingInstruction(String text);

    void declaration(String text);

    void markedSection(String name, String value);

    void startPrefixMapping(String prefix, String uri);

    void endPrefixMapping(String prefix);

    void resolveEntity(String name, String[] value);

    void onWarning(int code, String message);
}
