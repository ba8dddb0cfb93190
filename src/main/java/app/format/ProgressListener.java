/*
 * Callback that receives a completion percentage as an int.
 */
package app.format;

public interface ProgressListener {

  void onProgress(int percent);
}
