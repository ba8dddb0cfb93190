/*
 * Receives status messages with a type, whole payloads, and chunks of data.
 */
package app.format;

public interface EventSink {
	void onStatus(int type, String message);
	void onPayload(byte[] data);
	void onChunk(byte[] data);
}
