package app.format;

/**
 * Callback receiving a numeric code with either text or a time value.
 */
public interface EventSink3 {
    void notifyCode(int code, String text);

    void notifyTimed(long time, int code);
}
