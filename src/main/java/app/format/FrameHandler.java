/*
 * Drives one stream over a framed connection. processInput buffers incoming bytes, cuts them into
 * frames made of a 9-byte header plus a body, and parses each frame by its type byte. It passes
 * the results to the session through dispatch, while the send methods serialize frames and write
 * them through the session. Both directions share one state field (0 to 6) and the endSeen flag:
 * most send and receive paths check the state, throw CryptoException code 1 when it is not
 * allowed, and then move it forward. Flow-control counters are split between this handler and
 * ConnectionSettings, which also takes the values from incoming settings frames.
 */
package app.format;

import java.util.Vector;

public class FrameHandler
{
	/**
	 * Passed as the second argument of session.log for frame send and receive messages, where the
	 * other log calls pass a LogLevel.
	 */
	public static final String logTag = StringDecoder.e(296, 5, 105);
	
	/**
	 * Supplies write, logging, dispatch and the shared connection-level window and settings
	 * fields; the constructor dereferences it at once, so it must not be null.
	 */
	public ConnectionSettings session = null;
	
	/**
	 * Set only when an end marker or reset arrives while already in state 6; once set, most frame
	 * types are refused in state 6.
	 */
	public boolean endSeen = false;
	
	// Stream state, 0 to 6; see stateName()
	public int state = 0;
	
	/**
	 * The stream this handler accepts window updates and goaway frames for; this class never
	 * reassigns it.
	 */
	public int streamId = 1;
	/**
	 * Copied once from session.initialWindowSize in the constructor; a later settings frame that
	 * changes that session field does not update it.
	 */
	public int streamWindow = 0;
	public int connectionWindow = 0;
	
	/**
	 * Name/value pairs collected by sendHeaders; nothing here clears the list, so pairs from
	 * earlier calls stay in it and are logged again.
	 */
	public Vector pendingHeaders = new Vector();
	
	/**
	 * Holds the bytes of an incomplete frame between processInput calls; its position is used as
	 * the count of buffered bytes.
	 */
	public ByteBuilder inputBuffer = new ByteBuilder();
	
	public FrameHandler(ConnectionSettings s)
	{
		session = s;
		connectionWindow = session.connectionWindowSize;
		streamWindow = session.initialWindowSize;
	}
	
	/**
	 * Maps a status code to text. 200 returns a plain literal, each other listed code returns a
	 * StringDecoder string, and any unlisted code, including 0 or a negative number, gets the
	 * default entry.
	 */
	public static String statusText(int s)
	{
		switch (s)
		{
			case 100: return StringDecoder.e(301, 8, 54);
			case 101: return StringDecoder.e(309, 19, 94);
			case 102: return StringDecoder.e(328, 10, 26);
			case 200: return "OK";
			case 201: return StringDecoder.e(338, 7, 57);
			case 202: return StringDecoder.e(345, 8, 71);
			case 203: return StringDecoder.e(353, 29, 98);
			case 204: return StringDecoder.e(382, 10, 126);
			case 205: return StringDecoder.e(392, 13, 54);
			case 206: return StringDecoder.e(405, 15, 111);
			case 207: return StringDecoder.e(420, 12, 109);
			case 300: return StringDecoder.e(432, 16, 10);
			case 301: return StringDecoder.e(448, 17, 54);
			case 302: return StringDecoder.e(465, 5, 7);
			case 303: return StringDecoder.e(470, 9, 102);
			case 304: return StringDecoder.e(479, 12, 73);
			case 305: return StringDecoder.e(491, 9, 40);
			case 306: return StringDecoder.e(500, 12, 59);
			case 307: return StringDecoder.e(512, 18, 32);
			case 400: return StringDecoder.e(530, 11, 54);
			case 401: return StringDecoder.e(541, 12, 114);
			case 402: return StringDecoder.e(553, 16, 105);
			case 403: return StringDecoder.e(569, 9, 95);
			case 404: return StringDecoder.e(578, 9, 60);
			case 405: return StringDecoder.e(587, 18, 14);
			case 406: return StringDecoder.e(605, 14, 94);
			case 407: return StringDecoder.e(619, 29, 117);
			case 408: return StringDecoder.e(648, 15, 57);
			case 409: return StringDecoder.e(663, 8, 89);
			case 410: return StringDecoder.e(671, 4, 28);
			case 411: return StringDecoder.e(675, 15, 79);
			case 412: return StringDecoder.e(690, 19, 27);
			case 413: return StringDecoder.e(709, 24, 1);
			case 414: return StringDecoder.e(733, 20, 111);
			case 415: return StringDecoder.e(753, 22, 4);
			case 416: return StringDecoder.e(775, 31, 12);
			case 417: return StringDecoder.e(806, 18, 80);
			case 421: return StringDecoder.e(824, 57, 3);
			case 422: return StringDecoder.e(881, 20, 58);
			case 423: return StringDecoder.e(901, 6, 95);
			case 424: return StringDecoder.e(907, 17, 104);
			case 425: return StringDecoder.e(924, 20, 88);
			case 426: return StringDecoder.e(944, 16, 89);
			case 449: return StringDecoder.e(960, 10, 0);
			case 451: return StringDecoder.e(970, 29, 101);
			case 500: return StringDecoder.e(999, 21, 78);
			case 501: return StringDecoder.e(1020, 15, 40);
			case 502: return StringDecoder.e(1035, 11, 32);
			case 503: return StringDecoder.e(1046, 19, 34);
			case 504: return StringDecoder.e(1065, 15, 104);
			case 505: return StringDecoder.e(1080, 26, 44);
			case 506: return StringDecoder.e(1106, 23, 70);
			case 507: return StringDecoder.e(1129, 20, 42);
			case 509: return StringDecoder.e(1149, 24, 10);
			case 510: return StringDecoder.e(1173, 12, 74);
			default:  return StringDecoder.e(1185, 7, 112);
		}
	}
	
	/**
	 * Names error codes 0x1 to 0xd; any other value, 0 included, gives the code in hex followed by
	 * a fixed suffix, so the caller always gets text.
	 */
	public final String reasonName(int e)
	{
		switch (e)
		{
			case 0x1: return StringDecoder.e(1277, 20, 126);
			case 0x2: return StringDecoder.e(1297, 20, 97);
			case 0x3: return StringDecoder.e(1317, 24, 13);
			case 0x4: return StringDecoder.e(1341, 22, 13);
			case 0x5: return StringDecoder.e(1363, 19, 73);
			case 0x6: return StringDecoder.e(1382, 22, 54);
			case 0x7: return StringDecoder.e(1404, 20, 77);
			case 0x8: return StringDecoder.e(1424, 12, 119);
			case 0x9: return StringDecoder.e(1436, 23, 75);
			case 0xa: return StringDecoder.e(1459, 19, 82);
			case 0xb: return StringDecoder.e(1478, 23, 100);
			case 0xc: return StringDecoder.e(1501, 25, 100);
			case 0xd: return StringDecoder.e(1526, 23, 53);
			default:  return ByteUtil.toHexIntString(e) + StringDecoder.e(1549, 17, 124);
		}
	}
	
	/**
	 * Covers the same 0x1 to 0xd range as reasonName with separate strings; every code outside
	 * that range shares one default string.
	 */
	public final String errorCodeName(int e)
	{
		switch (e)
		{
			case 0x1: return StringDecoder.e(1566, 27, 45);
			case 0x2: return StringDecoder.e(1593, 54, 51);
			case 0x3: return StringDecoder.e(1647, 56, 103);
			case 0x4: return StringDecoder.e(1703, 67, 115);
			case 0x5: return StringDecoder.e(1770, 50, 2);
			case 0x6: return StringDecoder.e(1820, 51, 111);
			case 0x7: return StringDecoder.e(1871, 32, 49);
			case 0x8: return StringDecoder.e(1903, 32, 105);
			case 0x9: return StringDecoder.e(1935, 55, 25);
			case 0xa: return StringDecoder.e(1990, 58, 37);
			case 0xb: return StringDecoder.e(2048, 37, 93);
			case 0xc: return StringDecoder.e(2085, 69, 94);
			case 0xd: return StringDecoder.e(2154, 44, 93);
			default:  return StringDecoder.e(2198, 54, 30);
		}
	}
	
	/**
	 * Turns a frame type code into log text for the types 0 to 9 that processInput handles; other
	 * values get a default.
	 */
	public final String frameTypeName(int t)
	{
		switch (t)
		{
			case 0: return StringDecoder.e(2252, 9, 32);
			case 1: return StringDecoder.e(2261, 12, 73);
			case 2: return StringDecoder.e(2273, 13, 98);
			case 3: return StringDecoder.e(2286, 13, 82);
			case 4: return StringDecoder.e(2299, 13, 91);
			case 5: return StringDecoder.e(2312, 16, 85);
			case 6: return StringDecoder.e(2328, 9, 39);
			case 7: return StringDecoder.e(2337, 11, 117);
			case 8: return StringDecoder.e(2348, 17, 10);
			case 9: return StringDecoder.e(2365, 17, 110);
			default:return StringDecoder.e(2382, 12, 125);
		}
	}
	
	/**
	 * Gives text for the state field, used only in exception and log messages; values outside 0 to
	 * 6 get a default.
	 */
	public final String stateName(int s)
	{
		switch (s)
		{
			case 0: return StringDecoder.e(1192, 4, 42);
			case 1: return StringDecoder.e(1196, 6, 121);
			case 2: return StringDecoder.e(1202, 14, 22);
			case 3: return StringDecoder.e(1216, 15, 125);
			case 4: return StringDecoder.e(1231, 17, 75);
			case 5: return StringDecoder.e(1248, 16, 86);
			case 6: return StringDecoder.e(1264, 6, 103);
			default: return StringDecoder.e(1270, 7, 43);
		}
	}
	
	/**
	 * Sends a ping whose payload comes from the current time, with versionMinor 0 so that bit 1 is
	 * clear, which processInput treats as a request to echo rather than as an ACK.
	 */
	public void sendPing()
	{
		TextBuffer lf = new TextBuffer();
		ByteBlockCodec sf = new ByteBlockCodec();
		// The ping payload is the last 8 bytes of the formatted current time
		lf.setFormatted(StringDecoder.e(2617, 4, 67), System.currentTimeMillis());
		
		
		// A formatted string of 8 characters or fewer is sent whole; processInput rejects any
		// incoming ping whose body is not exactly 8 bytes.
		if (lf.length() > 8)
			lf.dropLeft(lf.length() - 8);
		sf.versionMinor = 0;
		sf.pendingBytes = lf.toBytes();
		
		sendFrame(sf);
	}
	
	public void sendHeaders(Vector v, boolean thenEnd)
	{
		// v alternates names and values (index i is a name, i+1 its value); an odd count would
		// leave a name without a value, so it is refused before anything is queued.
		if (v.size() % 2 != 0) throw new CryptoException(1, StringDecoder.e(2424, 50, 119) + v.size() + " .");
		
		// Sending headers is refused in states 3, 5 and 6.
		if ((state == 3) || (state == 5) || (state == 6))
		{
			throw new CryptoException(1, StringDecoder.e(2474, 52, 59) + stateName(state) + " .");
		}
		
		for (int i = 0; i < v.size(); i += 2)
		{
			boolean standardHeader = false;
			// A name is left out when it matches any STANDARD_HEADERS entry, ignoring case, or
			// when it is te and its value differs from one fixed string; the te test sits inside
			// this loop, so it runs only if STANDARD_HEADERS is non-empty.
			for (int j = 0; j < HpackHeaderFrame.STANDARD_HEADERS.length; ++j)
			{
				if ((((String) v.get(i)).equalsIgnoreCase(HpackHeaderFrame.STANDARD_HEADERS[j])) ||
					(((String) v.get(i)).equalsIgnoreCase("te") && !(((String) v.get(i + 1)).equalsIgnoreCase(StringDecoder.e(153, 8, 4)))))
				{
					standardHeader = true;
					break;
				}
			}
			
			if (!standardHeader)
				pendingHeaders.add(new NameValuePair((String) v.get(i), (String) v.get(i + 1)));
		}
		
		// The frame gets a reference to this handler. Bit 4 of versionMinor is always set and bit
		// 1 only when thenEnd is true; bit 4 is the bit processInput tests on incoming header
		// frames before dispatching code 1.
		HpackHeaderFrame hf = new HpackHeaderFrame(this);
		hf.useHuffman = true;
		hf.versionMinor |= 4;
		if (thenEnd)
			hf.versionMinor |= 1;
		hf.streamId = streamId;
		
		sendFrame(hf);
		
		session.log(StringDecoder.e(2526, 16, 51), LogLevel.STATUS);
		// Pairs are logged only at verbosity 1 or above, with names lowercased in the log alone.
		if (session.logger.verbosity >= 1)
			for (int i = 0; i < pendingHeaders.size(); ++i)
			{
				String name = ((NameValuePair) pendingHeaders.get(i)).name.toLowerCase();
				String value = ((NameValuePair) pendingHeaders.get(i)).value;
				
				session.logDetail(name + ": " + value, LogLevel.DETAIL);
			}
		
		// State 0 becomes 1 and 2 becomes 4; then, if the frame ends the stream, 1 becomes 5 and 4
		// becomes 6. Example: headers with thenEnd sent in state 0 go from 0 to 1 to 5. The end
		// check reads hf.isEndStream(), not thenEnd.
		if (state == 0)
			state = 1;
		else if (state == 2)
			state = 4;
		
		if (hf.isEndStream())
		{
			if (state == 1)
				state = 5;
			else if (state == 4)
				state = 6;
		}
	}
	
	/**
	 * Serializes any frame, writes it and logs its type, passing the frame's versionMajor to
	 * frameTypeName as the type code; no state check happens here.
	 */
	public void sendFrame(FrameRecord f)
	{
		session.write(f.serialize());
		session.log(StringDecoder.e(2621, 26, 104) + frameTypeName(f.versionMajor) + "(" + f.versionMajor + ").", logTag);
	}
	
	public void sendWindowUpdate(CounterStream wu)
	{
		// Refused in states 2 and 6, so callers must send updates before they move the state to 6.
		if ((state == 2) || ((state == 6)))
			throw new CryptoException(1, StringDecoder.e(4315, 57, 55) + stateName(state) + " .");
		
		sendFrame(wu);
	}
	
	public void processInput(byte[] data, int avail)
	{
		// A call with avail of zero or less changes nothing.
		if (avail > 0)
		{
			// With an empty buffer the new bytes replace its contents; otherwise they are appended
			// after the partial frame left by an earlier call.
			if (inputBuffer.position == 0)
				inputBuffer.setRange(data, 0, avail);
			else
				inputBuffer.appendRange(data, 0, avail);
			
			// Each pass needs the full 9-byte header, whose first 3 bytes hold the body length
			// big-endian and whose byte 3 holds the type.
			while (inputBuffer.position >= 9)
			{
				byte[] buf = inputBuffer.copyRange(0, 9);
				
				int length = ByteUtil.readIntBE(buf, 0, 3);
				// If the body is incomplete, the method returns and keeps the bytes for the next
				// call; for example, length 12 needs 21 buffered bytes, so 15 bytes would wait.
				if (length > inputBuffer.position - 9) return;
				byte type = buf[3];
				
				// The whole frame, header included, goes to the parser and is then cut from the
				// front, so the next pass starts at the following frame.
				byte[] fData = inputBuffer.copyRange(0, length + 9);
				inputBuffer.removeRange(0, length + 9);
				
				session.log(StringDecoder.e(2394, 30, 67) + frameTypeName(type) + "(" + type + ").", logTag);
				
				switch (type)
				{
					case 0:
						BlockElement df = new BlockElement();
						df.parse(fData);
						
						if (df.streamId == 0)
							throw new CryptoException(1, StringDecoder.e(2647, 62, 101));
						
						// DATA is accepted only in states 1 and 5.
						if ((state != 1) && (state != 5))
							throw new CryptoException(1, StringDecoder.e(2709, 14, 74));
						
						// The payload is dispatched as code 2, followed by code 3 with an empty
						// string if the frame is flagged.
						session.dispatch(2, df.payload2);
						
						if (df.isFlagged())
							session.dispatch(3, "");
						
						// Each received byte counts against both connectionWindow and the
						// session's connectionWindowAvailable. Once either falls to half of
						// connectionWindowSize or below, a window update for the difference is
						// sent. Example: a size of 65535 gives a half of 32767 by integer
						// division; after 40000 bytes connectionWindow is 25535, so an update of
						// 40000 is sent and the counter resets to 65535.
						if (df.size > 0)
						{
							connectionWindow -= df.size;
							session.connectionWindowAvailable -= df.size;
							
							if (connectionWindow <= (session.connectionWindowSize / 2))
							{
								CounterStream wu = new CounterStream();
								wu.counter = session.connectionWindowSize - connectionWindow;
								wu.streamId = df.streamId;
								
								// Runs while the state is still 1 or 5; the move to 6 comes later,
								// since sendWindowUpdate would throw once the state is 6.
								sendWindowUpdate(wu);
								connectionWindow = session.connectionWindowSize;
							}
							
							if (session.connectionWindowAvailable <= (session.connectionWindowSize / 2))
							{
								// Unlike the update above, this one keeps whatever stream id
								// CounterStream starts with.
								CounterStream wu = new CounterStream();
								wu.counter = session.connectionWindowSize - session.connectionWindowAvailable;
								
								sendWindowUpdate(wu);
								session.connectionWindowAvailable = session.connectionWindowSize;
							}
						}
						
						// END_STREAM on DATA moves state 1 to 4 and state 5 to 6; in state 6 it
						// only records endSeen.
						if (df.isFlagged())
						{
							if (state == 1)
								state = 4;
							else if (state == 5)
								state = 6;
							else if (state == 6)
								endSeen = true;
						}
					break;
					
					case 1:
						HpackHeaderFrame hf = new HpackHeaderFrame(this);
						hf.parse(fData);
						
						if (hf.streamId == 0)
							throw new CryptoException(1, StringDecoder.e(2723, 14, 20));
						
						// Refused in states 2 and 4, and in state 6 once endSeen is set.
						if ((state == 2) || (state == 4) ||
							((state == 6) && (endSeen)))
						{
							throw new CryptoException(1, StringDecoder.e(2737, 55, 2) + stateName(state) + " .");
						}
						
						// Each decoded pair is dispatched as code 0 in a new two-element vector of
						// name then value; bit 4 then adds code 1, and end of stream adds code 3.
						Vector v = hf.headers;
						for (int i = 0; i < v.size(); ++i)
						{
							String s1 = ((NameValuePair) v.get(i)).name;
							String s2 = ((NameValuePair) v.get(i)).value;
							Vector s = new Vector();
							s.add(s1);
							s.add(s2);
							session.dispatch(0, s);
						}
						
						if ((hf.versionMinor & 4) == 4)
						{
							session.dispatch(1, "");
						}
						
						if (hf.isEndStream())
							session.dispatch(3, "");
						
						// State 0 becomes 1 and 3 becomes 5 before the end check, so headers that
						// end the stream move from 0 through 1 to 4 in one frame.
						if (state == 0)
							state = 1;
						else if (state == 3)
							state = 5;
						
						if (hf.isEndStream())
						{
							if (state == 1)
								state = 4;
							else if (state == 5)
								state = 6;
							else if (state == 6)
								endSeen = true;
						}
					break;
					
					case 2:
						SmallBlock pf = new SmallBlock();
						pf.parse(fData);
						
						// This frame type is parsed only to check its stream id; nothing else is
						// done with it.
						if (pf.streamId == 0)
							throw new CryptoException(1, StringDecoder.e(2792, 14, 102));
					break;
					
					case 3:
						ResetFrame rf = new ResetFrame();
						rf.parse(fData);
						
						if (rf.streamId == 0)
							throw new CryptoException(1, StringDecoder.e(2860, 67, 49));
						
						// A reset is refused in state 0, and in state 6 after endSeen.
						if ((state == 0) ||
							((state == 6) && (endSeen)))
						{
							throw new CryptoException(1, StringDecoder.e(2927, 57, 120) + stateName(state) + " .");
						}
						
						// States 1 to 5 all move to 6; a reset in state 6 only sets endSeen.
						if ((state == 2) || (state == 3) || (state == 5) || (state == 4) || (state == 1))
							state = 6;
						else if (state == 6)
							endSeen = true;
						
						// The state changes first; then a nonzero code throws with code 162,
						// naming it through both errorCodeName and reasonName, while code 0
						// returns quietly.
						if (rf.value != 0)
							throw new CryptoException(162, StringDecoder.e(2984, 37, 102) + errorCodeName(rf.value) + StringDecoder.e(3021, 12, 103) + reasonName(rf.value) + ".");
					break;
					
					case 4:
						TaggedFields sf = new TaggedFields();
						sf.parse(fData);
						
						// Settings are refused in states 0, 2, 3 and 4, and in 6 after endSeen.
						if ((state == 0) || (state == 2) || (state == 3) ||
							(state == 4) || ((state == 6) && (endSeen)))
						{
							throw new CryptoException(1, StringDecoder.e(3086, 56, 83) + stateName(state) + " .");
						}
						
						// Bit 1 marks an acknowledgement, which must have an empty body; any other
						// size throws code 6.
						if ((sf.versionMinor & 1) == 1)
						{
							if (sf.size != 0)
								throw new CryptoException(6, StringDecoder.e(3142, 74, 79) + sf.size + StringDecoder.e(3216, 7, 5));
						}
						else
						{
							// A value of -1 means the setting was absent and leaves the session
							// field unchanged.
							if (sf.firstValue != -1)
							{
								session.headerTableSize = sf.firstValue;
								session.log(StringDecoder.e(3223, 67, 64) + sf.firstValue + ".", LogLevel.STATUS);
							}
							
							if (sf.secondValue != -1)
							{
								session.enablePush = sf.secondValue;
								session.log(StringDecoder.e(3290, 61, 95) + sf.secondValue + ".", LogLevel.STATUS);
							}
							
							if (sf.thirdValue != -1)
							{
								session.maxConcurrentStreams = sf.thirdValue;
								session.log(StringDecoder.e(3351, 72, 96) + sf.thirdValue + ".", LogLevel.STATUS);
							}
							
							if (sf.fourthValue != -1)
							{
								session.initialWindowSize = sf.fourthValue;
								session.log(StringDecoder.e(3423, 69, 64) + sf.fourthValue + ".", LogLevel.STATUS);
							}
							
							if (sf.fifthValue != -1)
							{
								session.maxFrameSize = sf.fifthValue;
								session.log(StringDecoder.e(3492, 64, 91) + sf.fifthValue + ".", LogLevel.STATUS);
							}
							
							if (sf.sixthValue != -1)
							{
								session.applyLimit(sf.sixthValue);
								session.log(StringDecoder.e(3556, 70, 85) + sf.sixthValue + ".", LogLevel.STATUS);
							}
							
							// Every settings frame that is not an acknowledgement, even one with
							// no values, is answered by a new TaggedFields with bit 1 added.
							sf = new TaggedFields();
							sf.versionMinor |= 1;
							sendFrame(sf);
						}
					break;
						
					case 5:
						PushPromiseFrame ppf = new PushPromiseFrame(this);
						ppf.parse(fData);
						
						// Rejected whenever the session's enablePush is 0, and this is checked
						// before the stream id.
						if (session.enablePush == 0)
							throw new CryptoException(1, StringDecoder.e(3682, 82, 31));
						
						if (ppf.streamId == 0)
							throw new CryptoException(1, StringDecoder.e(3764, 69, 98));
						
						// Allowed in states 0, 1 and 5; only state 0 moves, to 3.
						if ((state != 1) && (state != 5) && (state != 0))
							throw new CryptoException(1, StringDecoder.e(3833, 59, 66) + stateName(state) + " .");
						
						if (state == 0)
							state = 3;
						
						// Entries are dispatched the same way as header pairs, but no
						// end-of-stream handling follows.
						v = ppf.entries;
						for (int i = 0; i < v.size(); ++i)
						{
							String s1 = ((NameValuePair) v.get(i)).name;
							String s2 = ((NameValuePair) v.get(i)).value;
							Vector s = new Vector();
							s.add(s1);
							s.add(s2);
							session.dispatch(0, s);
						}
						
						if ((ppf.versionMinor & 4) == 4)
						{
							session.dispatch(1, "");
						}
					break;
					
					case 6:
						ByteBlockCodec spf = new ByteBlockCodec();
						spf.parse(fData);
						
						// Must be on stream 0, while data, header, reset and type 9 frames must
						// not be.
						if (spf.streamId != 0)
							throw new CryptoException(1, StringDecoder.e(3892, 66, 11));
						
						// Refused in states 2, 3 and 4, and in 6 after endSeen.
						if ((state == 2) || (state == 3) || (state == 4) || ((state == 6) && (endSeen)))
						{
							throw new CryptoException(1, StringDecoder.e(3958, 52, 55) + stateName(state) + " .");
						}
						
						// The body must be exactly 8 bytes; otherwise the code is 6.
						if (spf.size != 8)
							throw new CryptoException(6, StringDecoder.e(4010, 49, 75) + spf.size + StringDecoder.e(4059, 45, 96) + "8)");
						
						if ((spf.versionMinor & 1) != 1) // Ignore an ACK
						{
							// The echo reuses the received payload with bit 1 set, the flag this
							// code reads as an ACK.
							ByteBlockCodec ack = new ByteBlockCodec();
							ack.versionMinor |= 1;
							ack.pendingBytes = spf.pendingBytes;
							
							sendFrame(ack);
						}
					break;
					
					case 7:
						GoAwayFrame gaf = new GoAwayFrame();
						gaf.parse(fData);
						
						if (gaf.streamId != 0)
							throw new CryptoException(1, StringDecoder.e(4155, 68, 39));
						
						// A frame whose major field differs from streamId is skipped before any
						// state check.
						if (gaf.major != streamId)
						{
							break;
						}
						
						if ((state == 0) || (state == 2) || (state == 3) || (state == 4) ||
							((state == 6) && (endSeen)))
						{
							throw new CryptoException(1, StringDecoder.e(4223, 54, 110) + stateName(state) + " .");
						}
						
						// A nonzero minor code is logged, not thrown; the text after the dash is
						// the raw extra bytes when present, else errorCodeName.
						if (gaf.minor != 0)
						{
							String arg = gaf.extra == null ? errorCodeName(gaf.minor) :
								ByteUtil.bytesToRawString(gaf.extra);
							session.logDetail(StringDecoder.e(4277, 38, 109) + reasonName(gaf.minor) + "-" + arg + ")", LogLevel.STATUS);
						}
					break;
					
					case 8:
						CounterStream wu = new CounterStream();
						wu.parse(fData);
						
						// Refused in state 0, and in state 6 after endSeen.
						if ((state == 0) ||
							((state == 6) && (endSeen)))
						{
							throw new CryptoException(1, StringDecoder.e(4372, 61, 91) + stateName(state) + " .");
						}
						
						// The body must be 4 bytes (code 6) and the increment nonzero (code 1).
						if (wu.size != 4)
							throw new CryptoException(6, StringDecoder.e(4433, 58, 59) + wu.size + StringDecoder.e(4491, 34, 57) + "4" + StringDecoder.e(4525, 3, 83));
						
						if (wu.counter == 0)
							throw new CryptoException(1, StringDecoder.e(4528, 70, 87));
						
						// An increment for this stream grows streamWindow, one for stream 0 grows
						// the session's connectionWindowCredit, and one for any other stream is
						// dropped.
						if (wu.streamId == streamId)
							streamWindow += wu.counter;
						else if (wu.streamId == 0)
							session.connectionWindowCredit += wu.counter;
					break;
					
					case 9:
						EncodedBlock cf = new EncodedBlock(this);
						cf.parse(fData);
						
						if (cf.streamId == 0)
							throw new CryptoException(1, StringDecoder.e(4655, 70, 73));
						
						// Uses the same state rules as settings frames; items are dispatched like
						// header pairs, with code 1 on bit 4 and no state change.
						if ((state == 0) || (state == 2) || (state == 3) || (state == 4) || ((state == 6)) && (endSeen))
							throw new CryptoException(1, StringDecoder.e(4725, 60, 53) + stateName(state) + " .");
						
						v = cf.items;
						for (int i = 0; i < v.size(); ++i)
						{
							String s1 = ((NameValuePair) v.get(i)).name;
							String s2 = ((NameValuePair) v.get(i)).value;
							Vector s = new Vector();
							s.add(s1);
							s.add(s2);
							session.dispatch(0, s);
						}
						
						if ((cf.versionMinor & 4) == 4)
						{
							session.dispatch(1, "");
						}
					break;
					
					// Unknown frame types are skipped
					default:
					break;
				}
			}
		}
	}
}
