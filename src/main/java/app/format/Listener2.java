/*
 * Callback interface receiving progress amounts with counts and leveled text messages.
 */
package app.format;

public interface Listener2 {

	void onProgress(long amount, int count);

	void onMessage(int level, String msg);
}
