/*
 * Holds one session's state value inside a KeyBundle2 header together with send and receive text
 * buffers. The state value is stored in the header's keyType, so copying or clearing the header
 * also copies or clears the state. The idle and private-key checks are derived entirely from the
 * header.
 */
package app.format;

/**
 * Per-session mutable state: a header and two text buffers.
 */
public class SessionState extends Base {

	/** Header holding the state value. */
	public KeyBundle2 header;
	/** Outgoing buffer. */
	public TextBuffer sendQueue;
	/** Incoming buffer. */
	public TextBuffer recvQueue;

	/** Creates an idle session state with empty queues. */
	public SessionState() {
		this.header = new KeyBundle2();
		this.sendQueue = new TextBuffer();
		this.recvQueue = new TextBuffer();
	}

	/** Resets buffers and header and sets the state to 0. */
	public void reset() {
		this.header.clear();
		this.sendQueue.reset();
		this.recvQueue.reset();
		// Runs after clear so the state reads 0 whatever clear leaves in keyType.
		setState(0);
	}

	/** Returns the state value stored in the header. */
	public int getState() {
		// The state lives in the header, so header copies carry it along.
		return this.header.keyType;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/** Stores the state value into the header. */
	public void setState(int s) {
		this.header.keyType = s;
	}

	/** Copies other into this header. */
	public void mergeHeader(KeyBundle2 other, boolean headerOnly) {
		// headerOnly is passed straight to KeyBundle2.copyFrom, which decides what is copied.
		this.header.copyFrom(other, headerOnly);
	}

	/** Copies the header of other into this header. */
	public void copyFrom(SessionState other) {
		// Always does a full copy (headerOnly false), and the queues of other are not copied.
		this.header.copyFrom(other.header, false);
	}

	/** True when the header holds no private key (no input). */
	public boolean lacksPrivateKey() {
		return !this.header.hasInput();
	}

	/** Clears both send and receive queues. */
	public void flushQueues() {
		// Only the queues are cleared; the header and state are kept, unlike reset.
		this.sendQueue.clear();
		this.recvQueue.clear();
	}

	/** True when the header has neither complete keys nor input. */
	public boolean isIdle() {
		// Idle only when the header has neither complete keys nor input; either one makes the
		// session non-idle.
		return !this.header.hasCompleteKeys() && !this.header.hasInput();
	}
}
