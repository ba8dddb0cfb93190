/*
 * Declares two callbacks: onRecord takes strings and arrays of ints and strings, and onBlob takes
 * bytes, strings and a boolean array.
 */
package app.format;

public interface RecordCallback
{
    public void onRecord(String senderKey, String icaoKey, String location, int[] timestamps, String[] callsigns,
                         String[] userTags, String[] messageTexts);

    public void onBlob(String aircraftIcao, byte[] keyBytes, String macKey, String messageText, String senderMac,
                       boolean[] acceptFlag);
}
