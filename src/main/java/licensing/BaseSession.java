/*
 * Wraps one FileEntry so that a named parameter can sit in a SessionList.
 */
package licensing;

import app.format.FileEntry;

/**
 * One device parameter or warning sent with a challenge: name, value, kind and size code.
 */
public class BaseSession {
    /**
     * ChallengeRequest sends this entry's source as the field name and its target as the value.
     */
    public FileEntry entry;

    public BaseSession() {
        this.entry = new FileEntry();
    }

    public BaseSession(String name, String value, int kind, int sizeCode) {
        this.entry = new FileEntry(name, value, kind, sizeCode);
    }
}
