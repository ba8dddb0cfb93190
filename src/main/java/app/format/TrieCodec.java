/*
 * Encodes text into a packed variable-length bit code and decodes it back, covering the 95
 * printable ASCII characters from space to tilde. codes and symbols are parallel vectors, so the
 * bit string at index i of codes belongs to the character at index i of symbols. encode looks
 * characters up in these vectors, while decode walks the tree in trie one bit at a time. The
 * static initializer builds the tables once, when the class loads. Both directions pack bits most
 * significant first, and encode fills the last byte with one bits.
 */
package app.format;

import java.util.Vector;

public class TrieCodec {
	/**
	 * Bit strings stored one byte per bit, each with the value 0 or 1; entry i is the code for
	 * entry i of symbols.
	 */
	public static Vector codes;
	/**
	 * Characters held as Character objects, in ASCII order from ' ' to '~'.
	 */
	public static Vector symbols;
	/**
	 * Walked by decode; a node with no children counts as a leaf and supplies the symbol.
	 */
	public static BitCodeTrie trie;
	/**
	 * Assigning the result of initTables runs it during class initialization, when initialized
	 * still reads false, so the tables exist before any static method is called.
	 */
	public static boolean initialized = initTables();

	/**
	 * Builds the tables only once: later calls see initialized as true and return at once. The
	 * flag is set before the vectors are filled, so the tables are complete only after the first
	 * call returns.
	 */
	public static boolean initTables() {
		if(initialized) {
			return initialized;
		} else {
			initialized = true;
			codes = new Vector();
			symbols = new Vector();
			// Entries follow the order of the symbols added below. This one is the 6-bit code
			// 010100 for ' ', and the code lengths run from 5 to 19 bits.
			codes.add(new byte[]{0, 1, 0, 1, 0, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 0, 0, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 0, 0, 1});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1});
			codes.add(new byte[]{0, 1, 0, 1, 0, 1});
			codes.add(new byte[]{1, 1, 1, 1, 1, 0, 0, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 0, 1, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 0, 1, 1});
			codes.add(new byte[]{1, 1, 1, 1, 1, 0, 0, 1});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1});
			codes.add(new byte[]{1, 1, 1, 1, 1, 0, 1, 0});
			codes.add(new byte[]{0, 1, 0, 1, 1, 0});
			codes.add(new byte[]{0, 1, 0, 1, 1, 1});
			codes.add(new byte[]{0, 1, 1, 0, 0, 0});
			// Index 16, the code 00000 for '0'.
			codes.add(new byte[]{0, 0, 0, 0, 0});
			codes.add(new byte[]{0, 0, 0, 0, 1});
			codes.add(new byte[]{0, 0, 0, 1, 0});
			codes.add(new byte[]{0, 1, 1, 0, 0, 1});
			codes.add(new byte[]{0, 1, 1, 0, 1, 0});
			codes.add(new byte[]{0, 1, 1, 0, 1, 1});
			codes.add(new byte[]{0, 1, 1, 1, 0, 0});
			codes.add(new byte[]{0, 1, 1, 1, 0, 1});
			codes.add(new byte[]{0, 1, 1, 1, 1, 0});
			codes.add(new byte[]{0, 1, 1, 1, 1, 1});
			codes.add(new byte[]{1, 0, 1, 1, 1, 0, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 0, 1, 1});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0});
			codes.add(new byte[]{1, 0, 0, 0, 0, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 0, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0});
			codes.add(new byte[]{1, 0, 0, 0, 0, 1});
			codes.add(new byte[]{1, 0, 1, 1, 1, 0, 1});
			codes.add(new byte[]{1, 0, 1, 1, 1, 1, 0});
			codes.add(new byte[]{1, 0, 1, 1, 1, 1, 1});
			codes.add(new byte[]{1, 1, 0, 0, 0, 0, 0});
			codes.add(new byte[]{1, 1, 0, 0, 0, 0, 1});
			codes.add(new byte[]{1, 1, 0, 0, 0, 1, 0});
			codes.add(new byte[]{1, 1, 0, 0, 0, 1, 1});
			codes.add(new byte[]{1, 1, 0, 0, 1, 0, 0});
			codes.add(new byte[]{1, 1, 0, 0, 1, 0, 1});
			codes.add(new byte[]{1, 1, 0, 0, 1, 1, 0});
			codes.add(new byte[]{1, 1, 0, 0, 1, 1, 1});
			codes.add(new byte[]{1, 1, 0, 1, 0, 0, 0});
			codes.add(new byte[]{1, 1, 0, 1, 0, 0, 1});
			codes.add(new byte[]{1, 1, 0, 1, 0, 1, 0});
			codes.add(new byte[]{1, 1, 0, 1, 0, 1, 1});
			codes.add(new byte[]{1, 1, 0, 1, 1, 0, 0});
			codes.add(new byte[]{1, 1, 0, 1, 1, 0, 1});
			codes.add(new byte[]{1, 1, 0, 1, 1, 1, 0});
			codes.add(new byte[]{1, 1, 0, 1, 1, 1, 1});
			codes.add(new byte[]{1, 1, 1, 0, 0, 0, 0});
			codes.add(new byte[]{1, 1, 1, 0, 0, 0, 1});
			codes.add(new byte[]{1, 1, 1, 0, 0, 1, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 0, 0});
			codes.add(new byte[]{1, 1, 1, 0, 0, 1, 1});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 0, 1});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0});
			codes.add(new byte[]{1, 0, 0, 0, 1, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1});
			// Index 65, the code 00011 for 'a'; together with '0' above, it forms the example
			// given at encode.
			codes.add(new byte[]{0, 0, 0, 1, 1});
			codes.add(new byte[]{1, 0, 0, 0, 1, 1});
			codes.add(new byte[]{0, 0, 1, 0, 0});
			codes.add(new byte[]{1, 0, 0, 1, 0, 0});
			codes.add(new byte[]{0, 0, 1, 0, 1});
			codes.add(new byte[]{1, 0, 0, 1, 0, 1});
			codes.add(new byte[]{1, 0, 0, 1, 1, 0});
			codes.add(new byte[]{1, 0, 0, 1, 1, 1});
			codes.add(new byte[]{0, 0, 1, 1, 0});
			codes.add(new byte[]{1, 1, 1, 0, 1, 0, 0});
			codes.add(new byte[]{1, 1, 1, 0, 1, 0, 1});
			codes.add(new byte[]{1, 0, 1, 0, 0, 0});
			codes.add(new byte[]{1, 0, 1, 0, 0, 1});
			codes.add(new byte[]{1, 0, 1, 0, 1, 0});
			codes.add(new byte[]{0, 0, 1, 1, 1});
			codes.add(new byte[]{1, 0, 1, 0, 1, 1});
			codes.add(new byte[]{1, 1, 1, 0, 1, 1, 0});
			codes.add(new byte[]{1, 0, 1, 1, 0, 0});
			codes.add(new byte[]{0, 1, 0, 0, 0});
			codes.add(new byte[]{0, 1, 0, 0, 1});
			codes.add(new byte[]{1, 0, 1, 1, 0, 1});
			codes.add(new byte[]{1, 1, 1, 0, 1, 1, 1});
			codes.add(new byte[]{1, 1, 1, 1, 0, 0, 0});
			codes.add(new byte[]{1, 1, 1, 1, 0, 0, 1});
			codes.add(new byte[]{1, 1, 1, 1, 0, 1, 0});
			codes.add(new byte[]{1, 1, 1, 1, 0, 1, 1});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1});
			codes.add(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1});
			// Index 0. Each following character is one ASCII value higher, so a character c sits
			// at index c - 32.
			symbols.add(Character.valueOf(' '));
			symbols.add(Character.valueOf('!'));
			symbols.add(Character.valueOf('"'));
			symbols.add(Character.valueOf('#'));
			symbols.add(Character.valueOf('$'));
			symbols.add(Character.valueOf('%'));
			symbols.add(Character.valueOf('&'));
			symbols.add(Character.valueOf('\''));
			symbols.add(Character.valueOf('('));
			symbols.add(Character.valueOf(')'));
			symbols.add(Character.valueOf('*'));
			symbols.add(Character.valueOf('+'));
			symbols.add(Character.valueOf(','));
			symbols.add(Character.valueOf('-'));
			symbols.add(Character.valueOf('.'));
			symbols.add(Character.valueOf('/'));
			symbols.add(Character.valueOf('0'));
			symbols.add(Character.valueOf('1'));
			symbols.add(Character.valueOf('2'));
			symbols.add(Character.valueOf('3'));
			symbols.add(Character.valueOf('4'));
			symbols.add(Character.valueOf('5'));
			symbols.add(Character.valueOf('6'));
			symbols.add(Character.valueOf('7'));
			symbols.add(Character.valueOf('8'));
			symbols.add(Character.valueOf('9'));
			symbols.add(Character.valueOf(':'));
			symbols.add(Character.valueOf(';'));
			symbols.add(Character.valueOf('<'));
			symbols.add(Character.valueOf('='));
			symbols.add(Character.valueOf('>'));
			symbols.add(Character.valueOf('?'));
			symbols.add(Character.valueOf('@'));
			symbols.add(Character.valueOf('A'));
			symbols.add(Character.valueOf('B'));
			symbols.add(Character.valueOf('C'));
			symbols.add(Character.valueOf('D'));
			symbols.add(Character.valueOf('E'));
			symbols.add(Character.valueOf('F'));
			symbols.add(Character.valueOf('G'));
			symbols.add(Character.valueOf('H'));
			symbols.add(Character.valueOf('I'));
			symbols.add(Character.valueOf('J'));
			symbols.add(Character.valueOf('K'));
			symbols.add(Character.valueOf('L'));
			symbols.add(Character.valueOf('M'));
			symbols.add(Character.valueOf('N'));
			symbols.add(Character.valueOf('O'));
			symbols.add(Character.valueOf('P'));
			symbols.add(Character.valueOf('Q'));
			symbols.add(Character.valueOf('R'));
			symbols.add(Character.valueOf('S'));
			symbols.add(Character.valueOf('T'));
			symbols.add(Character.valueOf('U'));
			symbols.add(Character.valueOf('V'));
			symbols.add(Character.valueOf('W'));
			symbols.add(Character.valueOf('X'));
			symbols.add(Character.valueOf('Y'));
			symbols.add(Character.valueOf('Z'));
			symbols.add(Character.valueOf('['));
			symbols.add(Character.valueOf('\\'));
			symbols.add(Character.valueOf(']'));
			symbols.add(Character.valueOf('^'));
			symbols.add(Character.valueOf('_'));
			symbols.add(Character.valueOf('`'));
			symbols.add(Character.valueOf('a'));
			symbols.add(Character.valueOf('b'));
			symbols.add(Character.valueOf('c'));
			symbols.add(Character.valueOf('d'));
			symbols.add(Character.valueOf('e'));
			symbols.add(Character.valueOf('f'));
			symbols.add(Character.valueOf('g'));
			symbols.add(Character.valueOf('h'));
			symbols.add(Character.valueOf('i'));
			symbols.add(Character.valueOf('j'));
			symbols.add(Character.valueOf('k'));
			symbols.add(Character.valueOf('l'));
			symbols.add(Character.valueOf('m'));
			symbols.add(Character.valueOf('n'));
			symbols.add(Character.valueOf('o'));
			symbols.add(Character.valueOf('p'));
			symbols.add(Character.valueOf('q'));
			symbols.add(Character.valueOf('r'));
			symbols.add(Character.valueOf('s'));
			symbols.add(Character.valueOf('t'));
			symbols.add(Character.valueOf('u'));
			symbols.add(Character.valueOf('v'));
			symbols.add(Character.valueOf('w'));
			symbols.add(Character.valueOf('x'));
			symbols.add(Character.valueOf('y'));
			symbols.add(Character.valueOf('z'));
			symbols.add(Character.valueOf('{'));
			symbols.add(Character.valueOf('|'));
			symbols.add(Character.valueOf('}'));
			symbols.add(Character.valueOf('~'));
			// Created last, after both vectors are complete.
			trie = new BitCodeTrie();
			return initialized;
		}
	}

	/**
	 * Reads data most significant bit first, appending each bit to a collector and walking the
	 * trie from the root along the collected path after every bit. Reaching a node with no
	 * children appends its symbol and starts a new collector. Bits still collected when data runs
	 * out yield no symbol, and empty input gives an empty string.
	 */
	public static String decode(byte[] data) {
		StringBuffer buffer = new StringBuffer();
		ByteBuilder bits = new ByteBuilder();

		for(int byteIndex = 0; byteIndex < data.length; ++byteIndex) {
			for(int bitIndex = 0; bitIndex < 8; ++bitIndex) {
				byte current = data[byteIndex];
				// The byte is sign-extended to an int, but masking with 1 << (7 - bitIndex) keeps
				// only the wanted bit, so the test also works for negative bytes; for bitIndex 0
				// the mask is 128.
				if((current & 1 << 7 - bitIndex) > 0) {
					bits.appendInt(1);
				} else {
					bits.appendInt(0);
				}

				BitCodeTrie codeTrie = trie;
				byte[] path = bits.toByteArray();
				// The whole path is walked again from the root after each bit, so a code of n bits
				// takes 1 + 2 + ... + n steps.
				TreeNode2 node = codeTrie.root;

				for(int step = 0; step < path.length; ++step) {
					if(path[step] == 1) {
						node = node.one;
					} else {
						node = node.zero;
					}
				}

				boolean matched = false;
				if(node.zero == null && node.one == null) {
					buffer.append(node.symbol);
					matched = true;
				}

				// A leaf ends the current code, so start collecting the next one
				if(matched) {
					bits = new ByteBuilder();
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Characters missing from symbols are skipped and produce no output. For "0a", the 5-bit codes
	 * 00000 and 00011 first fill one byte, 00000000 = 0, and leave 11 with bitCount 2. Padding
	 * turns that into 11111111, so the result is {0, -1}.
	 */
	public static byte[] encode(String text) {
		ByteBuilder output = new ByteBuilder();
		int bitCount = 0;
		int current = 0;

		int index;
		for(index = 0; index < text.length(); ++index) {
			int symbolIndex = symbols.indexOf(Character.valueOf(text.charAt(index)));
			if(symbolIndex >= 0) {
				byte[] code = (byte[])codes.get(symbolIndex);

				for(int bit = 0; bit < code.length; ++bit) {
					if(code[bit] == 1) {
						// The (byte) cast can make current negative once bit 7 is set, since 1 <<
						// 7 becomes -128, but only the low 8 bits reach appendByte.
						current = (byte)(current | (byte)(1 << 7 - bitCount));
					}

					++bitCount;
					// A full byte is flushed and the accumulator is cleared, so current never
					// holds more than 8 pending bits.
					if(bitCount == 8) {
						output.appendByte((byte)current);
						bitCount = 0;
						current = 0;
					}
				}
			}
		}

		// Pad the last partial byte with one bits
		if(bitCount != 0) {
			// Sets bits bitCount through 7 of the byte; with bitCount 2, for example, it ORs in
			// 0x3F.
			for(index = bitCount; index < 8; ++index) {
				current = (byte)(current | (byte)(1 << 7 - index));
			}

			output.appendByte((byte)current);
		}

		return output.toByteArray();
	}
}
