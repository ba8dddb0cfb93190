/*
 * Receives log messages, detailed messages and notices, each tagged with an integer level.
 */
package app.format;

public interface LogSink {
    void onMessage(int level, String text);
    void onMessageWithDetail(int level, String text, String detail);
    void onNotice(int level, String text);
}
