package protocol;

import java.util.ArrayList;

import licensing.BaseSession;

/**
 * The device parameters and warnings a challenge client sends.
 */
public class SessionList extends ArrayList<BaseSession> {
}
