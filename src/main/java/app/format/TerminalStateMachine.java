/*
 * Walks a header byte stream as a state machine: each step sets pending to the number of bytes the
 * next onBlock call reads, and pending 0 ends it. Three skipped bytes and a flags byte come first,
 * then six more skipped bytes. Optional fields follow in order: a length-prefixed block when flags
 * has 4, zero-terminated fields when it has 8 and 0x10, and two bytes when it has 2.
 */
package app.format;

public class TerminalStateMachine extends BlockBuffer {

    public int flags = 0;
    public int state = 100;

    public TerminalStateMachine() {
        new TextBuffer();
        pending = 3;
        state = 100;
    }

    @Override
    public void onBlock(byte[] data, int offset, int len) {
        switch (state) {
            case 100:
                state = 110;
                pending = 1;
                return;
            case 110:
                // Example: flags 0x0c leads to the length-prefixed block, then the zero-terminated
                // field, then the end.
                flags = data[offset];
                state = 120;
                pending = 6;
                return;
            case 120:
                // Fields are checked in the fixed order 4, 8, 0x10, 2, and each later state checks
                // only the flags that come after its own field.
                if ((flags & 4) != 0) {
                    state = 130;
                    pending = 2;
                    return;
                }
                if ((flags & 8) != 0) {
                    state = 140;
                    pending = 1;
                    return;
                }
                if ((flags & 0x10) != 0) {
                    state = 150;
                    pending = 1;
                    return;
                }
                if ((flags & 2) != 0) {
                    state = 160;
                    pending = 2;
                    return;
                }
                pending = 0;
                return;
            case 130:
                // two-byte little-endian length of the following block
                int size = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                // A zero length skips straight to the next flagged field. Example: bytes 05 00
                // give size 5, so state 131 receives those five bytes without reading them.
                if (size > 0) {
                    state = 131;
                    pending = size;
                    return;
                }
                if ((flags & 8) != 0) {
                    state = 140;
                    pending = 1;
                    return;
                }
                if ((flags & 0x10) != 0) {
                    state = 150;
                    pending = 1;
                    return;
                }
                if ((flags & 2) != 0) {
                    state = 160;
                    pending = 2;
                    return;
                }
                pending = 0;
                return;
            case 131:
                pending = 0;
                if ((flags & 8) != 0) {
                    state = 140;
                    pending = 1;
                    return;
                }
                if ((flags & 0x10) != 0) {
                    state = 150;
                    pending = 1;
                    return;
                }
                if ((flags & 2) != 0) {
                    state = 160;
                    pending = 2;
                    return;
                }
                pending = 0;
                return;
            case 140:
                byte content = (byte) (data[offset] & 0xff);
                // A non-zero byte leaves state and pending unchanged, so bytes keep arriving one
                // at a time until the zero terminator.
                if (content != 0) return;
                if ((flags & 0x10) != 0) {
                    state = 150;
                    pending = 1;
                    return;
                }
                if ((flags & 2) != 0) {
                    state = 160;
                    pending = 2;
                    return;
                }
                pending = 0;
                return;
            case 150:
                content = (byte) (data[offset] & 0xff);
                if (content != 0) return;
                if ((flags & 2) != 0) {
                    state = 160;
                    pending = 2;
                    return;
                }
                pending = 0;
                return;
            case 160:
                // The two bytes are not checked, and reaching this state always finishes.
                pending = 0;
                return;
        }
    }
}
