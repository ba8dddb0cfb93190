/*
 * Callback contract for reporting numbered errors and progress as done against total.
 */
package app.format;

public interface EventHandler {
    public void onError(int number, String msg);
    public void onProgress(long done, int total);
}
