/*
 * Tokenizes markup text incrementally: appendText adds a chunk to the buffer, and tokenize runs a
 * character state machine from position to the new end, stopping mid-token when the chunk ends
 * there and resuming in the saved state on the next call. Start tags, attributes, end tags, text,
 * entity references, comments, processing instructions, declarations and marked sections are
 * reported to the optional ProtocolEventListener. With namespaceAware set, prefixes are resolved
 * through a ScopeStack and end tags are checked against openTagStack; with buildTree set, a
 * TreeNode tree is built that findNode and selectNode navigate by slash-separated paths. The state
 * handlers and the emit methods share the buffer offset fields, so each handler sets those offsets
 * before it calls an emitter, and clearState must have created the buffer and string pool before
 * input arrives.
 */
package app.format;

import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Streaming XML tokenizer with pluggable callbacks,
 * namespace-aware element stack, and optional tree building.
 */
public class HtmlTokenizer extends Environment2 {

    /**
     * Matched against the text after the first space of a processing instruction; for each match,
     * group 1 is taken as a pseudo-attribute name and group 3 as its value.
     */
    public static PatternWrapper attrPattern =
            new PatternWrapper(StringDecoder3.decode(0, 54, 42), 0);

    /**
     * Tag name that switches raw-text handling on and off: emitStartTag compares it
     * case-insensitively, and only against six-character tag names, and initEntries compares it
     * again to switch raw text off.
     */
    public static final String specialTagName = StringDecoder3.decode(54, 6, 8);
    /**
     * When namespaceAware is set, emitAttribute handles an attribute whose name starts with this
     * prefix as a namespace declaration instead of collecting it.
     */
    public static final String xmlnsPrefix = StringDecoder3.decode(60, 5, 14);
    /**
     * Message prefix for error 201; matchElement and initEntries append the offending end-tag name
     * to it.
     */
    public static final String unmatchedTagPrefix = StringDecoder3.decode(65, 24, 75);

    // Bit 1: whitespace, bit 2: name-start character, bit 4: name character
    public static final byte[] charClassFlags = new byte[65536];

    /**
     * ORs the flag bits into every entry from startCode to endCode inclusive, so overlapping calls
     * only add bits and never clear earlier ones; setClassFlags(0x41, 0x5A, 6) marks 'A' to 'Z' as
     * both name-start and name characters.
     */
    private static void setClassFlags(int startCode, int endCode, int flags) {
        for (int idx = startCode; idx <= endCode; idx++) {
            charClassFlags[idx] |= (byte) flags;
        }
    }

    static {
        // Space, tab, line feed, carriage return and form feed are the only characters that get
        // the whitespace bit in the shared table.
        charClassFlags[0x20] |= 1;
        charClassFlags[0x09] |= 1;
        charClassFlags[0x0A] |= 1;
        charClassFlags[0x0D] |= 1;
        charClassFlags[0x0C] |= 1;

        // Colon and underscore may start and continue a name, so a prefixed name such as a:b is
        // scanned as one token and split later by parseElementName or parseQualifiedName.
        charClassFlags[0x3A] |= 2 | 4;
        charClassFlags[0x5F] |= 2 | 4;

        setClassFlags(0x41, 0x5A, 2 | 4);
        setClassFlags(0x61, 0x7A, 2 | 4);

        // Non-ASCII name-start ranges; the gaps they leave, such as 0xD7 and 0xF7, stay unmarked,
        // so those characters end a name. Surrogate code units 0xD800 to 0xDFFF fall in no range,
        // so characters outside the 16-bit range never count as name characters.
        setClassFlags(0xC0, 0xD6, 2 | 4);
        setClassFlags(0xD8, 0xF6, 2 | 4);
        setClassFlags(0xF8, 0x2FF, 2 | 4);
        setClassFlags(0x370, 0x37D, 2 | 4);
        setClassFlags(0x37F, 0x1FFF, 2 | 4);
        setClassFlags(0x200C, 0x200D, 2 | 4);
        setClassFlags(0x2070, 0x218F, 2 | 4);
        setClassFlags(0x2C00, 0x2FEF, 2 | 4);
        setClassFlags(0x3001, 0xD7FF, 2 | 4);
        setClassFlags(0xF900, 0xFDCF, 2 | 4);
        setClassFlags(0xFDF0, 0xFFFD, 2 | 4);

        // Hyphen, period, middle dot and digits continue a name but cannot start one, so "<-x" or
        // "<1" fails the name-start check after '<' and is read as text unless decodeEntities has
        // marked digits in a private copy.
        charClassFlags[0x2D] |= 4;
        charClassFlags[0x2E] |= 4;
        charClassFlags[0xB7] |= 4;
        setClassFlags(0x30, 0x39, 4);

        // Combining marks and the two connector characters likewise continue a name without
        // starting it.
        setClassFlags(0x300, 0x36F, 4);
        setClassFlags(0x203F, 0x2040, 4);
    }

    // Result of the last path lookup and the path it was made for
    public TreeNode cachedTarget;
    /**
     * Path of the last findNode call; an absolute path equal to it returns cachedTarget without
     * walking the tree. appendText and emitStartTag reset it to "" to force a fresh lookup.
     */
    public String lastPath;

    // Positions in the buffer
    public int textStart;
    /**
     * End of the most recently consumed token; after each reported event textStart is set to it.
     * textStart marks the first character still needed, and the consumed-span query returns the
     * buffer from textStart up to markEnd.
     */
    public int markEnd;
    /**
     * Number of characters appendText has deleted from the front of the buffer; adding it to a
     * buffer offset gives the offset in the whole input, as the offset query does with rawEnd.
     */
    public int discardedCount;
    /**
     * Start of character data not yet reported; currentText and flushText read from here up to
     * valueEnd, and flushText advances it once the text is reported.
     */
    public int tagStart;
    /**
     * End of the pending character data; it is set before each flushText call to where the text
     * stops, such as the index of the '<' or '&' that interrupts it.
     */
    public int valueEnd;
    /**
     * Start of the current name, attribute value, comment body or declaration; getNameText and
     * getTokenText read from here up to nameEnd.
     */
    public int valueStart;
    /**
     * Exclusive end of the span that starts at valueStart; for a tag name or attribute value it is
     * the index of the character that ended it.
     */
    public int nameEnd;
    /**
     * entityStart and entityEnd bound the name of an entity reference: entityStart is just after
     * '&' and entityEnd is the index of the terminating character, so "&amp;" gives the span
     * "amp".
     */
    public int entityStart;
    public int entityEnd;
    /**
     * Index of the '<' that opened the current tag, set to position - 2 once the character after
     * '<' has been read; initEntries uses it as the end of an element's content.
     */
    public int rawEnd;

    // Character class table in use
    public byte[] charFlags = charClassFlags;

    // Tokenizer state
    public int state = 0;

    // String interning cache
    public StringPool slicer = null;

    // Parse state
    public String tagName = null;
    /**
     * Name of the attribute being read, interned when its name ends; emitAttribute consumes it and
     * resets it to "".
     */
    public String pendingAttrName = null;

    // Source buffer
    public StringBuilder buffer = null;

    /**
     * When set, start tags push onto elementStack and openTagStack, end tags must match them, and
     * malformed forms that relaxed mode passes over, such as '>' right after '=', throw instead.
     */
    public boolean namespaceAware = false;
    /**
     * setBuildTree changes namespaceAware and reportText along with this flag; assigning the field
     * directly does not.
     */
    public boolean buildTree = false;
    /**
     * When false, appendText deletes already consumed text from the buffer before adding each
     * chunk, so buffer offsets become relative and discardedCount grows; setBuildTree keeps it
     * true while a tree is built.
     */
    public boolean reportText = true;
    /**
     * In strict mode (isRelaxed false), a '<' not followed by a name-start character, '/', '?' or
     * '!' throws while this is set; otherwise that '<' is kept as text.
     */
    public boolean warnOnLt = true;
    /**
     * Makes isRelaxed return true even when namespaceAware is set, which turns off the strict
     * character checks.
     */
    public boolean allowUnclosed = false;
    /**
     * Changes what may follow "--" inside a comment, as handled in state 31 of tokenize.
     */
    public boolean relaxedComments = false;
    /**
     * Tag names of open elements, pushed in state 1 only in namespace-aware mode; initEntries
     * requires each end tag to equal the last entry and then removes it.
     */
    public Vector openTagStack = null;
    /**
     * Namespace declarations as LabeledValue pairs, added while recordNamespaces is set; each new
     * TreeNode receives this list, and selectNode replaces it with the selected node's list.
     */
    public Vector namespaceList = null;

    /**
     * When false, declarations still enter the scope stack but are not added to namespaceList.
     */
    public boolean recordNamespaces = true;

    /**
     * When set, selectNode calls getPath on the node it selects.
     */
    public boolean resolveNamespaces = true;

    // Collected attributes and tree
    public Vector attributes = null;
    /**
     * The first node created without a parent; findNode starts absolute paths here.
     */
    public TreeNode rootNode = null;
    /**
     * Innermost open node while parsing: it moves to the parent at each end tag and is replaced by
     * selectNode; findNode starts relative paths here.
     */
    public TreeNode currentNode = null;

    /** Bitfield control flags */
    public int flags4 = 1 | 2;

    /**
     * When set, each newline in text flushes the text before it with flushText mode 3.
     */
    public boolean trimNewlines = true;
    /**
     * True between the start and end of the special raw-text element; meanwhile start tags are
     * read back as text, while end tags, comments, declarations and processing instructions are
     * still recognized.
     */
    public boolean inRawText = false;
    /**
     * Keeps whitespace as content: flushText mode 2 does not trim trailing whitespace, whitespace
     * after markup is reported as ignorable only when '<' follows it, and a whitespace-only
     * element keeps that whitespace as its node text.
     */
    public boolean rawElement = false;

    /**
     * Read and written only through runCommand in this class.
     */
    public boolean escapeAttributes = false;
    /**
     * tokenize reads from this index next; appendText shifts it down when it discards text, so
     * adding discardedCount gives an offset into the whole input.
     */
    public int position = 0;           // absolute position in buffer
    /**
     * Builds an attribute value piece by piece once an entity reference appears in it: literal
     * runs and entity replacements are appended in order, and getTokenText adds the final run.
     */
    public StringBuffer textBuilder = new StringBuffer();
    /**
     * True while the current attribute value is built in textBuilder instead of being sliced
     * straight from the buffer; emitAttribute clears it.
     */
    public boolean accumulating = false;

    /**
     * Set only when the constructor's eventSink implements ProtocolEventListener; every callback
     * site checks it for null, so events are dropped when there is none.
     */
    public ProtocolEventListener listener = null;
    /**
     * When set, tokenize calls rethrowPending at the end of each run over the buffer.
     */
    public boolean autoFlush = true;

    /**
     * Enabling it through runCommand also lets digits start names, in a table copied for this
     * instance.
     */
    public boolean decodeEntities = false;

    /**
     * When set, '&' is not treated as the start of an entity reference.
     */
    public boolean noEntities = false;

    /**
     * When false, the namespace prefix is stripped from reported names.
     */
    public boolean lowerCase = true;

    /**
     * When false, entity replacements are passed to the listener for resolution.
     */
    public boolean preserveCdata = false;

    /**
     * When set, attributes are not collected.
     */
    public boolean fragmentMode = false;
    /**
     * decodeEntity resolves the built-in and numeric entities only when this is 1 or buildTree is
     * set.
     */
    public int maxDepth = 0;
    /**
     * NameRecords of open elements in namespace-aware mode; matchElement pushes one at each start
     * tag and pops when an end tag's full name equals the top.
     */
    public Stack<NameRecord> elementStack = new Stack<>();

    /**
     * Namespace scopes: emitAttribute and runCommand add declarations, the name parsers look
     * prefixes up with find, and state 1 and initEntries maintain currentScope and pendingScopes
     * around each element.
     */
    public ScopeStack namespaces;

    /**
     * Constructor
     */
    public HtmlTokenizer(Object eventSink, Object h) {
        super(h);
        if (eventSink instanceof ProtocolEventListener)
            this.listener = (ProtocolEventListener) eventSink;
        // These collections must exist before clearState runs, because clearState calls clear() on
        // them and on namespaces.scopes.
        this.openTagStack = new Vector<>();
        this.namespaces = new ScopeStack();
        this.attributes = new Vector<>();
        this.namespaceList = new Vector<>();
        clearState();
    }

    // -- configurable properties -------------------------------

    /**
     * Reads or sets a configuration property.
     *
     * @param k a command/property key
     * @return the result of the operation
     */
    @Override
    public String runCommand(IniEntry k) {

        // Each key block follows one pattern: a bare key queries the setting and returns it as
        // text, and a key with a value sets it from asBoolean or asInt and returns "". Keys that
        // match no block go to the superclass at the end.
        if (k.matchesKey(StringDecoder3.decode(89, 26, 39)))
        {
            if (k.bare)
                return ConfigLoader.newBuilder("").append((flags4 & 1) != 0).toString();
            // Bit 1 of flags4 decides whether unknown attribute prefixes only produce a warning
            // (lenientAttributePrefixes).
            flags4 = k.asBoolean() ? flags4 | 1 : flags4 & ~1;
            return "";
        }

        if (k.matchesKey(StringDecoder3.decode(115, 24, 97)))
        {
            if (k.bare)
                return ConfigLoader.newBuilder("").append((flags4 & 2) != 0).toString();
            // Bit 2 of flags4 decides whether unknown element prefixes only produce a warning
            // (lenientElementPrefixes); both bits start set.
            flags4 = k.asBoolean() ? flags4 | 2 : flags4 & ~2;
            return "";
        }

        if (k.matchesKey(StringDecoder3.decode(139, 12, 75)))
        {
            if (k.bare)
                return ConfigLoader.newBuilder("").append(reportText).toString();

            // Sets reportText on its own, without touching buildTree or namespaceAware as
            // setBuildTree would.
            reportText = k.asBoolean();
            return "";
        }

        if (k.matchesKey(StringDecoder3.decode(151, 22, 118)))
        {
            if (k.bare)
                return ConfigLoader.newBuilder("").append(preserveCdata).toString();

            preserveCdata = k.asBoolean();
            return "";
        }

        if (k.matchesKey(StringDecoder3.decode(173, 12, 6)))
        {
            if (k.bare)
                return ConfigLoader.newBuilder("").append(relaxedComments).toString();

            relaxedComments = k.asBoolean();
            return "";
        }

        if (k.matchesKey(StringDecoder3.decode(185, 17, 69)))
        {
            if (k.bare)
                return ConfigLoader.newBuilder("").append(resolveNamespaces).toString();

            resolveNamespaces = k.asBoolean();
            return "";
        }

        if (k.matchesKey(StringDecoder3.decode(202, 15, 97)))
        {
            // A bare namespace key declares nothing and returns "".
            if (k.bare)
                return "";

            // value is "prefix:uri"
            String cfg = k.value;
            // Splits at the first colon, so "a:urn:x" gives prefix "a" and uri "urn:x"; a value
            // without a colon declares nothing.
            int sep = cfg.indexOf(":");
            if (sep > -1) {
                String prefix = cfg.substring(0, sep);
                String uri = cfg.substring(sep + 1);
                LabeledValue pair = new LabeledValue(uri, prefix);
                if (recordNamespaces) namespaceList.add(pair);

                // fill in open elements without a namespace, or declare it in scope
                int size = elementStack.size();
                // While elements are open, the declaration only fills in the uri of open elements
                // that have this prefix and no uri yet, and is not added to the scope stack; with
                // no open elements it is added to the scope stack.
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        NameRecord elem = elementStack.get(i);
                        if (elem.prefix.equals(prefix) && elem.suffix.equals("")) {
                            elem.suffix = uri;
                        }
                    }
                    return "";
                }
                namespaces.add(pair);
            }
            return "";
        }

        if (k.matchesKey(StringDecoder3.decode(217, 18, 62)))
        {
            if (k.bare)
                return ConfigLoader.newBuilder("").append(rawElement).toString();

            rawElement = k.asBoolean();
            return "";
        }

        if (k.matchesKey(StringDecoder3.decode(235, 16, 9)))
        {
            if (k.bare)
                return ConfigLoader.newBuilder("").append(escapeAttributes).toString();

            escapeAttributes = k.asBoolean();
            return "";
        }

        // Path test, accepted only with a value: returns "true" when the path is non-empty, not
        // ".", a tree exists and findNode finds a node. findNode also updates lastPath and
        // cachedTarget as it runs.
        if (k.matchesKey(StringDecoder3.decode(251, 8, 4)) && !k.bare)
        {
            StringBuilder builder = ConfigLoader.newBuilder("");
            String path = k.value;
            return builder.append(path != null && !path.equals("")
                    && !path.equals(".") && rootNode != null
                    && findNode(path) != null).toString();
        }

        if (k.matchesKey(StringDecoder3.decode(259, 21, 97)))
        {
            if (k.bare)
                return ConfigLoader.newBuilder("").append(autoFlush).toString();

            autoFlush = k.asBoolean();
            return "";
        }

        if (k.matchesKey(StringDecoder3.decode(280, 17, 72)))
        {
            if (k.bare)
                return ConfigLoader.newBuilder("").append(decodeEntities).toString();

            boolean enable = k.asBoolean();
            // Turning the setting off only clears the flag; digit bits already added to the copied
            // table stay.
            if (enable) {
                // work on a private copy of the shared table
                if (charFlags == charClassFlags) {
                    charFlags = (new byte[charClassFlags.length]);
                    System.arraycopy(charClassFlags, 0, charFlags, 0,
                            charClassFlags.length);
                }
                // digits become valid name-start characters
                for (int d = 48; d < 58; d++)
                    charFlags[d] |= 2;
            }
            decodeEntities = enable;
            return "";
        }

        if (k.matchesKey(StringDecoder3.decode(297, 9, 67)) && k.bare)
        {
            String text = "";
            // Text of the current tree node is the buffer span from its index to its kind; "" when
            // there is no current node or reportText is off.
            if (currentNode != null && reportText) {
                text = ByteUtil.substringBuilder(buffer, currentNode.index, currentNode.kind);
            }
            return text;
        }

        if (k.matchesKey(StringDecoder3.decode(306, 7, 62)) && k.bare)
        {
            // The most recently consumed span, from textStart to markEnd.
            return buffer.substring(textStart, markEnd);
        }

        if (k.matchesKey(StringDecoder3.decode(313, 23, 37)))
        {
            if (k.bare)
                return ConfigLoader.newBuilder("").append(maxDepth).toString();

            // decodeEntity checks this value for 1.
            maxDepth = k.asInt();
            return "";
        }

        if (k.matchesKey(StringDecoder3.decode(336, 20, 19)) && k.bare)
        {
            // Once text has been discarded, rawEnd is relative to the shortened buffer, so
            // discardedCount is added: 100 discarded characters and rawEnd 20 give 120.
            if (!reportText)
                return ConfigLoader.newBuilder("").append(discardedCount + rawEnd).toString();
            return ConfigLoader.newBuilder("").append(rawEnd).toString();
        }

        if (k.matchesKey(StringDecoder3.decode(356, 20, 114)))
        {
            if (k.bare)
                return ConfigLoader.newBuilder("").append(warnOnLt).toString();

            warnOnLt = k.asBoolean();
            return "";
        }

        if (k.matchesKey(StringDecoder3.decode(376, 23, 62)))
        {
            if (k.bare)
                return allowUnclosed ? StringDecoder3.decode(399, 4, 72) : StringDecoder3.decode(403, 5, 82);
            allowUnclosed = k.asBoolean();
            return "";
        }

        if (k.matchesKey(StringDecoder3.decode(408, 17, 0)))
        {
            if (k.bare)
                return ConfigLoader.newBuilder("").append(noEntities).toString();

            noEntities = k.asBoolean();
            return "";
        }

        return super.runCommand(k);
    }

    // -- lifecycle ---------------------------------------------

    /**
     * Cleans up resources associated with this object.
     *
     * @param forced true if forced
     */
    @Override
    public void onClosed(boolean forced) {
        // Drops the buffer, tree and collections; the instance cannot be used afterwards, since
        // clearState and appendText dereference these fields.
        openTagStack = null;
        namespaces = null;
        attributes = null;
        namespaceList = null;
        slicer = null;
        rootNode = null;
        currentNode = null;
        buffer = null;
    }

    /**
     * Resolves an element name against the namespace scope.
     *
     * @param fullName the qualified name
     */
    public final NameRecord parseElementName(String fullName) {
        // Splits at the first colon only when it lies past index 0, so "x:item" gives prefix "x"
        // and local "item", while ":item" keeps the whole name with an empty prefix.
        int colon = fullName.indexOf(':');
        String uri = "";
        String local;
        String pref;

        if (colon > 0) {
            local = fullName.substring(colon + 1);
            pref = fullName.substring(0, colon);
        } else {
            local = fullName;
            pref = "";
        }

        // The empty prefix is looked up too, so an unprefixed element gets a default namespace
        // when one is in scope.
        LabeledValue pair = namespaces.find(pref);
        if (pair == null) {
            String b = StringDecoder3.decode(955, 46, 112);
            // An unknown prefix throws error 202 unless lenientElementPrefixes allows it; then a
            // warning goes through notify and the uri stays "".
            if (!lenientElementPrefixes())
                throw new CryptoException(202, b);
            notify(202, b);
        } else {
            uri = pair.value;
        }
        return new NameRecord(pref, local, uri, fullName);
    }

    public final boolean isRelaxed() {
        // Strict checks apply only to namespace-aware parsing without allowUnclosed.
        return !namespaceAware || allowUnclosed;
    }

    /**
     * Returns the pending text between tagStart and valueEnd.
     *
     * @return the result of the operation
     */
    public String currentText() {
        // Returns "" when no text is pending, including when valueEnd lies before tagStart.
        if (valueEnd <= tagStart)
            return "";
        else
            return ByteUtil.substringBuilder(buffer, tagStart, valueEnd);
    }

    /**
     * Resolves an attribute name against the namespace scope.
     *
     * @param text the qualified name
     */
    public final NameRecord parseQualifiedName(String text) {
        // Splits like parseElementName, but an unprefixed attribute gets no namespace lookup and
        // keeps uri "".
        int colon = text.indexOf(':');
        String uri = "";
        String ns;
        String name;
        if (colon > 0) {
            ns = text.substring(0, colon);
            if (ns.equals(StringDecoder3.decode(1049, 3, 46))) StringDecoder3.decode(1052, 36, 119);
            name = text.substring(colon + 1);
        } else {
            name = text;
            ns = "";
        }
        if (ns.length() != 0) {
            LabeledValue pair = namespaces.find(ns);
            if (pair == null) {
                String b = StringDecoder3.decode(1001, 48, 118);
                // An unknown attribute prefix throws error 203 unless lenientAttributePrefixes
                // allows it; emitAttribute catches the exception and keeps the attribute with its
                // name unresolved.
                if (!lenientAttributePrefixes())
                    throw new CryptoException(203, b);
                notify(203, b);
            } else
                uri = pair.value;
        }
        return new NameRecord(ns, name, uri, text);
    }

    /**
     * Returns the character data accumulated so far.
     *
     * @return the result of the operation
     */
    public String getTokenText() {
        // With accumulating set, textBuilder already holds the value up to the last entity, so the
        // final literal run is appended and the whole value returned; "a&amp;b" is built as "a",
        // the replacement for the entity, then "b".
        if (accumulating) {
            if (valueStart < nameEnd)
                textBuilder.append(ByteUtil.substringBuilder(buffer, valueStart, nameEnd));
            return textBuilder.toString();
        } else {
            // Without entities the value is a plain slice, or "" when the span is empty.
            if (nameEnd <= valueStart)
                return "";
            else
                return ByteUtil.substringBuilder(buffer, valueStart, nameEnd);
        }
    }

    /**
     * Makes the tree node matching the path expression the current node.
     *
     * @param p a path expression
     */
    public void selectNode(String p) {
        // An empty path or "." leaves the selection unchanged.
        if (p == null || p.equals("") || p.equals("."))
            return;

        boolean found = false;
        if (!p.equals("") && !p.equals(".")) {
            // Any other path needs a built tree, otherwise error 210.
            if (rootNode == null) {
                throw new CryptoException(210, StringDecoder3.decode(855, 56, 19));
            }
            TreeNode selected = findNode(p);
            if (selected != null) {
                currentNode = selected;
                // Later attribute and namespace queries then see the selected element's
                // collections.
                attributes = selected.properties;
                namespaceList = selected.attributes;

                if (resolveNamespaces) {
                    selected.getPath();
                }
            }
            found = selected != null;
        }
        // A path that matches nothing raises error 207 and leaves the current node as it was.
        if (!found) {
            throw new CryptoException(207, StringDecoder3.decode(841, 14, 13));
        }
    }

    /**
     * Controls whether a hierarchical node tree is built.
     * Building a tree implies namespace-awareness and keeps the whole text.
     *
     * @param b true to build document tree for each input stream
     */
    public void setBuildTree(boolean b) {
        // Enabling forces namespaceAware and reportText on; disabling turns reportText off, which
        // lets appendText discard consumed text, and leaves namespaceAware as it is.
        buildTree = b;
        if (buildTree) {
            namespaceAware = true;
            reportText = true;
        } else {
            reportText = false;
        }
    }

    /**
     * Dispatches a start tag and the corresponding end tag for a self-closing element.
     */
    public final void emitSelfClosing() {
        // The end event reuses tagName from the start tag, because initEntries(true) does not
        // slice a name from the buffer.
        emitStartTag(true);
        initEntries(true);
    }

    /**
     * Dispatches a comment event and marks the token as consumed.
     */
    public final void emitComment() {
        // Pending text is reported first, so listeners receive events in document order; the
        // comment body runs from valueStart to nameEnd.
        flushText(0);
        String comment = getNameText();
        if (listener != null) {
            listener.comment(comment);
        }
        // Marks the comment as consumed.
        textStart = markEnd;
    }

    /**
     * Reports the pending text. Mode 0 reports it as text, mode 1 as whitespace,
     * mode 2 as text with trailing whitespace reported separately and mode 3 as
     * text with trailing whitespace kept pending.
     *
     * @param mode how the text is reported
     */
    public final void flushText(int mode) {
        int endPosition = valueEnd;
        // With nothing pending, tagStart moves to position so later text starts there, except
        // right after markup (state 8) without rawElement, where it stays put.
        if (tagStart >= endPosition) {
            if (rawElement || state != 8) {
                tagStart = position;
            }
            return;
        }
        switch (mode) {
            case 0:
                String text = currentText();
                emitCharacters(text);
                // Node text accumulates every character run reported while the node is current.
                if (buildTree && currentNode != null) {
                    currentNode.textBuffer = ConfigLoader.concat(new StringBuilder(), currentNode.textBuffer, text);
                }
                break;

            case 1:
                String whitespaceText = currentText();
                if (listener != null) {
                    listener.ignorableWhitespace(whitespaceText);
                }
                break;

            case 2:
                // raw elements keep their trailing whitespace as text
                if (!rawElement) {
                    while (endPosition > tagStart && (charFlags[buffer.charAt(endPosition - 1)] & 1) != 0) {
                        endPosition--;
                    }
                }
                if (endPosition > tagStart) {
                    String emitText = ByteUtil.substringBuilder(buffer, tagStart, endPosition);
                    emitCharacters(emitText);
                    if (buildTree && currentNode != null) {
                        currentNode.textBuffer = ConfigLoader.concat(new StringBuilder(), currentNode.textBuffer, emitText);
                    }
                }
                if (endPosition < valueEnd) {
                    String whitespace = ByteUtil.substringBuilder(buffer, endPosition, valueEnd);
                    if (listener != null) {
                        listener.ignorableWhitespace(whitespace);
                    }
                }
                break;

            case 3:
                // Mode 3 trims the same way but reports only the text: for "ab \n" it reports "ab"
                // and leaves " \n" pending.
                while (endPosition > tagStart && (charFlags[buffer.charAt(endPosition - 1)] & 1) != 0) {
                    endPosition--;
                }
                if (endPosition > tagStart) {
                    String emitText = ByteUtil.substringBuilder(buffer, tagStart, endPosition);
                    emitCharacters(emitText);
                    textStart = markEnd;
                    if (buildTree && currentNode != null) {
                        currentNode.textBuffer = ConfigLoader.concat(new StringBuilder(), currentNode.textBuffer, emitText);
                    }
                }
                // tagStart moves to the start of the trimmed whitespace so it joins the next text
                // run, and the early return skips the full consume below.
                tagStart = endPosition;
                return;
        }
        // Modes 0 to 2 consume everything that was pending.
        textStart = markEnd;
        tagStart = valueEnd;
    }

    /**
     * Resolves the entity reference between entityStart and entityEnd.
     *
     * @param chr the character that ended the reference
     * @return the result of the operation
     */
    public final String decodeEntity(char chr) {
        StringBuffer uncoded = new StringBuffer(16);
        // Built-in and numeric references are resolved only when a tree is built or maxDepth is 1;
        // characters are compared in place, so no substring is made for the five built-in names.
        if (buildTree || maxDepth == 1) {

            // XML reserved character entity references (built-ins)

            StringBuilder buf = buffer;
            int start = entityStart;
            int end = entityEnd;
            {
                int entityLength = end - start;
                if (entityLength == 2 && buf.charAt(start) == 'l' && buf.charAt(start + 1) == 't') {
                    uncoded.append('<');
                } else if (entityLength == 2 && buf.charAt(start) == 'g' && buf.charAt(start + 1) == 't') {
                    uncoded.append('>');
                } else if (entityLength == 3 && buf.charAt(start) == 'a' && buf.charAt(start + 1) == 'm' && buf.charAt(start + 2) == 'p') {
                    uncoded.append('&');
                } else if (entityLength == 4 && buf.charAt(start) == 'a' && buf.charAt(start + 1) == 'p' && buf.charAt(start + 2) == 'o' && buf.charAt(start + 3) == 's') {
                    uncoded.append('\'');
                } else if (entityLength == 4 && buf.charAt(start) == 'q' && buf.charAt(start + 1) == 'u' && buf.charAt(start + 2) == 'o' && buf.charAt(start + 3) == 't') {
                    uncoded.append('"');
                } else if (entityLength > 0 && buf.charAt(start) == '#') {
                    try {
                        char value;
                        // For "&#x41;" this gives 'A', and for "&#65;" it also gives 'A'. The
                        // numeric value is cast to char, so anything above 0xFFFF wraps instead of
                        // producing a surrogate pair.
                        if (buf.charAt(start + 1) == 'x') {
                            value = (char) (int) ByteUtil.parseHexInt(ByteUtil.substringBuilder(buf, start + 2, end));
                        } else {
                            value = (char) Integer.parseInt(ByteUtil.substringBuilder(buf, start + 1, end));
                        }

                        uncoded.append(value);
                    } catch (Exception e) {
                        // Ignore invalid numeric entities
                    }
                }
            }
        }

        // An unresolved reference passes through literally: "&foo;" stays "&foo;", and "&foo "
        // gives "&foo" because the caller reads the space again.
        if (uncoded.length() == 0) {
            String txt = sliceText(entityStart, entityEnd);
            // In strict mode an empty name, as in "& ", throws error 204; entityStart - 1 is the
            // index of the '&'.
            if (!isRelaxed() && ByteUtil.isEmpty(txt)) {
                throw new CryptoException(204, StringDecoder3.decode(911, 20, 90)
                        + buffer.charAt(entityStart - 1) + StringDecoder3.decode(931, 11, 27));
            }
            uncoded.append('&');
            uncoded.append(txt);
            if (chr == ';')
                uncoded.append(chr);
        }

        if (!preserveCdata) {
            String name = sliceText(entityStart, entityEnd);
            if (listener != null) {
                // The array is an in/out parameter: it starts with the computed text, and the
                // listener may replace element 0 with the text to use.
                String[] result = {uncoded.toString()};
                listener.resolveEntity(name, result);
                uncoded.setLength(0);
                uncoded.append(result[0]);
            }
        }

        return uncoded.toString();

    }

    /**
     * Returns the buffer text between the two positions.
     *
     * @return the result of the operation
     */
    public String sliceText(int from, int to) {
        return ByteUtil.substringBuilder(buffer, from, to);
    }

    /**
     * Delivers a warning notification.
     *
     * @param errorCode the numeric error code
     * @param msg a human-readable message
     */
    @Override
    public void notify(int errorCode, String msg) {
        // Warnings are dropped when there is no listener.
        if (listener != null) {
            listener.onWarning(errorCode, msg);
        }
    }

    /**
     * Manages the element stack for namespace-aware parsing.
     */
    public final NameRecord matchElement(String name, boolean isInput) {
        NameRecord matched;
        // A start tag resolves its name and pushes the resulting record.
        if (isInput) {
            matched = parseElementName(name);
            elementStack.push(matched);
        } else {
            try {
                // An end tag with an empty stack makes peek throw, which becomes error 201 with
                // the tag name.
                matched = elementStack.peek();
            } catch (Exception e) {
                // mismatched element
                throw new CryptoException(201, ConfigLoader.concat(new StringBuilder(), unmatchedTagPrefix, name));
            }
            // Only an end tag equal to the top's full name pops it; a mismatched one is resolved
            // afresh and the stack is left as it is, and initEntries then rejects the mismatch
            // against openTagStack.
            if (matched.fullName.equals(name))
                elementStack.pop();
            else
                matched = parseElementName(name);
        }
        return matched;
    }

    /**
     * Returns the buffer text between valueStart and nameEnd.
     *
     * @return the result of the operation
     */
    public String getNameText() {
        // Serves comment bodies, declarations, namespace declaration values and marked-section
        // keywords.
        return ByteUtil.substringBuilder(buffer, valueStart, nameEnd);
    }

    /**
     * Appends input, drops text that is no longer needed and tokenizes the new input.
     *
     * @param data the content string
     */
    public void appendText(String data) {

        // New input may change the tree, so cached path lookups are invalidated.
        lastPath = "";

        int fragment;

        if (!reportText) {
            // discard completed and preceding text

            if (state == 0 && tagStart < textStart) {
                buffer.delete(0, tagStart);
                textStart = tagStart;
                discardedCount += tagStart;
            } else if (textStart > 0) {
                if (textStart < buffer.length()) {
                    fragment = textStart;
                } else {
                    fragment = buffer.length();
                }
                buffer.delete(0, fragment);
                discardedCount += fragment;
            }

            // Every saved offset drops by textStart, clamped at 0: with textStart 40, position 55
            // becomes 15 and valueStart 30 becomes 0.
            if (textStart > 0) {
                // Shift all positions by the released size
                valueStart = valueStart < textStart ? 0 : valueStart - textStart;
                nameEnd = nameEnd < textStart ? 0 : nameEnd - textStart;
                tagStart = tagStart < textStart ? 0 : tagStart - textStart;
                valueEnd = valueEnd < textStart ? 0 : valueEnd - textStart;
                markEnd = markEnd < textStart ? 0 : markEnd - textStart;
                position = position < textStart ? 0 : position - textStart;
                rawEnd = rawEnd < textStart ? 0 : rawEnd - textStart;
                entityStart = entityStart < textStart ? 0 : entityStart - textStart;
                entityEnd = entityEnd < textStart ? 0 : entityEnd - textStart;

                // The current node's start offset is shifted only in this case: rawElement and
                // buildTree set, and the node still open, with kind 0.
                if (rawElement && buildTree && currentNode != null
                        && currentNode.kind == 0 && currentNode.index >= textStart) {
                    currentNode.index -= textStart;
                }

                textStart = 0;
            }
        }

        buffer.append(data);

        // tokenize stops with position at the old buffer end, so position plus the chunk length is
        // the new end.
        int length = data.length();
        tokenize(position + length);

    }

    /**
     * Navigates the document tree using a path expression.
     *
     * @param path a path expression
     * @return the result of the operation
     */
    public TreeNode findNode(String path) {
        // Only absolute paths are served from the cache, because relative ones depend on
        // currentNode.
        if (path.equals(lastPath) && lastPath.startsWith("/")) {
            return cachedTarget;
        }
        lastPath = path;

        boolean absolute = false;
        if (path.startsWith("/")) {
            path = path.substring(1);
            absolute = true;
        }

        // Relative paths start at the current node, or at the root when no node is current.
        TreeNode target = (absolute || currentNode == null) ? rootNode : currentNode;
        // StringTokenizer skips empty segments, so "a//b" walks the same way as "a/b", and "/"
        // alone returns the root.
        StringTokenizer tokens = new StringTokenizer(path, "/");
        if (tokens.hasMoreTokens() && target != null) {
            target = target.select(tokens, absolute);
        }
        // A failed lookup is cached as null too; emitStartTag clears lastPath in that case so a
        // newly built node can match.
        cachedTarget = target;
        return target;
    }

    // -- internal helpers --------------------------------------

    /**
     * @return whether undefined element prefixes only produce a warning
     */
    public boolean lenientElementPrefixes() {
        // Bit 2 of flags4, set by default.
        return ((flags4 & 2) != 0);
    }

    /**
     * Reports a start tag and, when building a tree, opens a node for it.
     *
     * @param isEmpty true for a self-closing element
     */
    public final void emitStartTag(boolean isEmpty) {

        // Content of this element is treated as raw text
        if (tagName.length() == 6
                && ByteUtil.equalsIgnoreCaseText(specialTagName, tagName)) {
            inRawText = true;
        }
        // Without a tree or namespaces there is no prefix resolution: the uri is "" and lowerCase
        // decides whether the prefix stays in the reported name.
        if (!buildTree && !namespaceAware) {
            String name = lowerCase ? tagName : stripPrefix(tagName);
            String nodePath = tagName;  // original element name
            if (listener != null) {
                listener.startElement("", name, nodePath, isEmpty);
            }
        } else {

            NameRecord processedTag;

            if (namespaceAware) {
                // Pushing onto elementStack lets the end tag be matched later.
                processedTag = matchElement(tagName, true);
            } else {
                processedTag = new NameRecord(lowerCase ? tagName : stripPrefix(tagName));
            }

            {
                String suffix = processedTag.suffix;
                String tag = processedTag.name;
                String nodePath = tagName;  // original element name
                if (listener != null) {
                    listener.startElement(suffix, tag, nodePath, isEmpty);
                }
            }

            if (buildTree) {
                // Push new tree node for this element
                TreeNode newNode =
                        new TreeNode(currentNode, processedTag, attributes, namespaceList, rawEnd, position);
                currentNode = newNode;
                // The first node without a parent becomes the root.
                if (currentNode.parent == null) {
                    rootNode = currentNode;
                } else {
                    currentNode.parent.appendChild(currentNode);
                }

                // A lookup that failed before might succeed now that a node was added, so the
                // cached path is dropped.
                if (cachedTarget == null && lastPath != null && lastPath.length() > 0)
                    lastPath = "";  // previous selection no longer applicable

            }
        }
        // The start tag is now consumed.
        textStart = markEnd;
    }

    /**
     * Processes an attribute including built-in handling of namespaces
     */
    public final void emitAttribute() {
        // Namespace declaration
        if (namespaceAware && pendingAttrName.startsWith(xmlnsPrefix)) {
            // With a colon, the part after it is the declared prefix; without one, the default
            // prefix "" is declared.
            int colon = pendingAttrName.indexOf(":");
            final String prefix;
            if (colon > 0)
                prefix = ByteUtil.substringFrom(pendingAttrName, colon + 1);
            else
                prefix = "";  // the default namespace prefix

            String value = getNameText();
            LabeledValue nsPair = new LabeledValue(value, prefix);
            if (recordNamespaces) namespaceList.add(nsPair);

            namespaces.add(nsPair);

            // attributes already collected with this prefix get the namespace
            for (int i = 0; i < attributes.size(); i++) {
                Attribute item = (Attribute) attributes.get(i);
                if (item != null && prefix.equals(item.prefix))
                    item.domain = value;
            }
            if (listener != null)
                listener.startPrefixMapping(prefix, value);
        } else if (fragmentMode) {
            // Fragment mode reads the value, which completes textBuilder, but collects nothing.
            getTokenText();
        } else {

            NameRecord attribName;
            try {
                // In strict mode an unknown prefix throws; the attribute is kept anyway with its
                // name unresolved.
                attribName = parseQualifiedName(pendingAttrName);
            } catch (CryptoException e) {
                attribName = new NameRecord(pendingAttrName);
            }

            String name = attribName.name;
            String suffix = attribName.suffix;
            String prefix = attribName.prefix;
            String token = getTokenText();

            attributes.add(new Attribute(name, suffix, prefix, token));
        }

        // Prepare for further attributes
        pendingAttrName = "";
        valueStart = position;
        accumulating = false;
    }

    /**
     * Runs the tokenizer state machine over the buffer up to the given position.
     *
     * @param end the position to stop at
     */
    public final void tokenize(int end) {

        // Each pass reads the character at position and dispatches on state; handlers may read
        // further characters themselves, and whenever position reaches end mid-token they break
        // out, leaving state and offsets for the next appendText to resume from.
        do_tokenize:
        while (position != end) {
            char ch = buffer.charAt(position);
            position++;

            switch (state) {
                case 2: {
                    // first character after '<'
                    rawEnd = position - 2;
                    // A '<' followed by something that cannot start markup, as in "a < b", is
                    // literal text: pending text is extended back to the '<' and the current
                    // character is read again in state 0.
                    if ((charFlags[ch] & 2) == 0 && ch != '/' && ch != '?' && ch != '!') {
                        tagStart = rawEnd;
                        state = 0;
                        position--;
                        if (!isRelaxed() && warnOnLt && buffer.charAt(position - 1) == '<') {
                            throw new CryptoException(204, StringDecoder3.decode(1141, 32, 68));
                        }
                        continue do_tokenize;
                    }
                    // The first name character falls through to the tag-name loop unchanged.
                    state = 1;
                }
                // fall through
                case 1: {
                    // tag name
                    while (state == 1) {
                        // Name characters are consumed; the first other character decides what
                        // kind of markup this is.
                        if ((charFlags[ch] & 4) != 0) {
                            if (position == end)
                                break do_tokenize;
                            ch = buffer.charAt(position++);
                        } else {
                            markEnd = position;
                            // "<!" starts a comment, declaration or marked section, and text
                            // before it is reported first.
                            if (ch == '!') {
                                valueStart = position;
                                flushText(0);
                                state = 22;
                                continue;
                            }
                            if (ch == '?') {
                                valueStart = position;
                                flushText(0);
                                state = 21;
                                continue;
                            }
                            // A '/' right after '<' starts an end tag; a '/' after a name, as in
                            // "<a/>", is left to state 3.
                            if (ch == '/' && buffer.charAt(position - 2) == '<') {
                                state = 13;
                                valueStart = position;
                                continue;
                            }

                            // Inside raw text a start tag is not recognized: the text offset steps
                            // back and the character is read again as text.
                            if (inRawText) {
                                // no tags inside raw text; read the character again as text
                                tagStart--;
                                state = 0;
                                position--;
                                continue;
                            }

                            nameEnd = position - 1;
                            // The name runs from just after '<' to the terminating character;
                            // interning lets repeated names share one String.
                            tagName = slicer.intern(buffer, valueStart, nameEnd);
                            valueStart = position;
                            pendingAttrName = "";
                            // Each start tag opens a pending scope, which initEntries closes at
                            // the matching end tag.
                            if (namespaceAware) {
                                // Open a namespace scope for this element
                                namespaces.currentScope = null;
                                namespaces.pendingScopes++;
                                openTagStack.addElement(tagName);
                            }

                            // A '>' directly after the name ends a tag without attributes; state 8
                            // handles whitespace that follows.
                            if (ch == '>') {
                                tagStart = position;
                                if (buffer.charAt(position - 2) == '/') {
                                    emitSelfClosing();
                                } else {
                                    emitStartTag(false);
                                }
                                state = 8;
                                continue;
                            }
                            // Whitespace or '/' leads into attribute parsing.
                            state = 3;
                        }
                    }
                    continue do_tokenize;
                }

                case 3: {
                    // whitespace inside a start tag
                    while ((charFlags[ch] & 1) != 0 || ch == '/') {
                        tagStart = position;
                        if (position == end)
                            break do_tokenize;
                        ch = buffer.charAt(position++);
                    }
                    // '>' ends the tag, and a '/' just before it makes the element self-closing,
                    // as in "<br/>".
                    if (ch == '>') {
                        markEnd = position;
                        tagStart = position;
                        if (buffer.charAt(position - 2) == '/') {
                            emitSelfClosing();
                        } else {
                            emitStartTag(false);
                        }
                        state = 8;
                        continue do_tokenize;
                    }
                    // In strict mode an attribute name must begin with a name-start character.
                    if (!isRelaxed() && (charFlags[ch] & 2) == 0) {
                        throw new CryptoException(204,
                                StringDecoder3.decode(1173, 18, 39) + ch
                                        + StringDecoder3.decode(1191, 27, 43));
                    }
                    // The attribute name begins at the character just read.
                    valueStart = position - 1;
                    state = 4;
                    continue do_tokenize;
                }

                case 4: {
                    // attribute name
                    while (state == 4) {
                        boolean currentWS = (charFlags[ch] & 1) != 0;
                        boolean onGT = (ch == '>');
                        boolean onEQ = (ch == '=');
                        // The name continues until whitespace, '>', '=' or '/'.
                        if (!currentWS && !onGT && !onEQ && ch != '/') {
                            if (!isRelaxed() && (charFlags[ch] & 4) == 0) {
                                throw new CryptoException(204,
                                        StringDecoder3.decode(1218, 18, 64) + ch
                                                + StringDecoder3.decode(1236, 27, 104));
                            }
                            if (position == end)
                                break do_tokenize;
                            ch = buffer.charAt(position++);
                        } else {
                            nameEnd = position - 1;
                            pendingAttrName = slicer.intern(buffer, valueStart, nameEnd);
                            valueStart = position;
                            // Whitespace may still be followed by '=', so state 5 decides.
                            if (currentWS) {
                                state = 5;
                                continue;
                            }
                            if (onEQ) {
                                state = 6;
                            } else {
                                // '>' or '/' ends an attribute without a value: nameEnd lies
                                // before valueStart, so its value is "", as for "checked" in
                                // "<input checked>".
                                nameEnd = position - 1;
                                emitAttribute();
                                if (onGT) {
                                    tagStart = position;
                                    if (buffer.charAt(position - 2) == '/') {
                                        emitSelfClosing();
                                    } else {
                                        emitStartTag(false);
                                    }
                                    state = 8;
                                    continue;
                                }
                                state = 3;
                            }
                        }
                    }
                    continue do_tokenize;
                }

                case 5: {
                    // whitespace after an attribute name
                    while ((charFlags[ch] & 1) != 0) {
                        if (position == end)
                            break do_tokenize;
                        ch = buffer.charAt(position++);
                    }
                    valueStart = position - 1;
                    if (ch == '=') {
                        state = 6;
                        continue do_tokenize;
                    }
                    // '>' after the name and whitespace emits a value-less attribute and ends the
                    // tag.
                    if (ch == '>') {
                        markEnd = position;
                        nameEnd = position - 1;
                        emitAttribute();
                        if (buffer.charAt(position - 2) == '/') {
                            emitSelfClosing();
                        } else {
                            emitStartTag(false);
                        }
                        state = 8;
                        continue do_tokenize;
                    }
                    // attribute without a value, another name follows
                    nameEnd = position - 1;
                    emitAttribute();
                    valueStart = position - 1;
                    state = ch == '/' ? 3 : 4;
                    continue do_tokenize;
                }

                case 6: {
                    // after '='
                    while ((charFlags[ch] & 1) != 0) {
                        if (position == end)
                            break do_tokenize;
                        ch = buffer.charAt(position++);
                    }
                    // A double quote opens a value that starts after the quote.
                    if (ch == '"') {
                        state = 12;
                        valueStart = position;
                        continue do_tokenize;
                    }
                    // '>' right after '=' gives an empty value in relaxed mode and error 204 in
                    // namespace-aware mode.
                    if (ch == '>') {
                        if (namespaceAware) {
                            throw new CryptoException(204, StringDecoder3.decode(1263, 19, 8));
                        }
                        markEnd = position;
                        nameEnd = position - 1;
                        emitAttribute();
                        if (buffer.charAt(position - 2) == '/') {
                            emitSelfClosing();
                        } else {
                            emitStartTag(false);
                        }
                        state = 8;
                        continue do_tokenize;
                    }
                    // A value that starts with '&' is built in textBuilder from its first
                    // character.
                    if (ch == '&') {
                        state = 15;
                        entityStart = position;
                        accumulating = true;
                        textBuilder.setLength(0);
                        continue do_tokenize;
                    }
                    if (ch == '\'') {
                        state = 11;
                        valueStart = position;
                        continue do_tokenize;
                    }
                    // unquoted value
                    valueStart = position - 1;
                    state = 7;
                    continue do_tokenize;
                }

                case 7: {
                    // unquoted attribute value
                    while (state == 7) {
                        boolean currentGT = (ch == '>');
                        // An entity inside an unquoted value ends the literal run before '&';
                        // state 15 appends that run and the replacement.
                        if (ch == '&') {
                            if (!accumulating) {
                                accumulating = true;
                                textBuilder.setLength(0);
                            }
                            nameEnd = position - 1;
                            state = 15;
                            entityStart = position;
                            continue;
                        }
                        if ((charFlags[ch] & 1) == 0 && !currentGT) {
                            if (position == end)
                                break do_tokenize;
                            ch = buffer.charAt(position++);
                        } else {
                            nameEnd = position - 1;
                            // A '/' just before '>' belongs to the tag, not the value: "<a b=c/>"
                            // gives value "c" and a self-closing element.
                            boolean selfClose = buffer.charAt(position - 2) == '/';
                            if (currentGT && selfClose) {
                                nameEnd = position - 2;
                            }
                            markEnd = position;
                            emitAttribute();

                            if (currentGT) {
                                tagStart = position;
                                if (selfClose) {
                                    emitSelfClosing();
                                } else {
                                    emitStartTag(false);
                                }
                                state = 8;
                                continue;
                            }
                            // Whitespace ends the value, and more attributes may follow.
                            state = 3;
                        }
                    }
                    continue do_tokenize;
                }

                case 11: {
                    // single-quoted attribute value
                    while (state == 11) {
                        // The closing quote ends the value; state 3 then reads whatever follows
                        // the quote.
                        if (ch == '\'') {
                            nameEnd = position - 1;
                            emitAttribute();
                            state = 3;
                            continue;
                        }
                        // Unless noEntities is set, '&' starts an entity reference, and the
                        // literal run before it ends at nameEnd.
                        if (ch == '&' && !noEntities) {
                            if (!accumulating) {
                                accumulating = true;
                                textBuilder.setLength(0);
                            }
                            nameEnd = position - 1;
                            entityStart = position;
                            state = 16;
                            continue;
                        }
                        if (position == end)
                            break do_tokenize;
                        ch = buffer.charAt(position++);
                    }
                    continue do_tokenize;
                }

                case 12: {
                    // double-quoted attribute value
                    while (state == 12) {
                        // Same handling as the single-quoted value: the closing quote emits the
                        // attribute, and '&' switches to state 17.
                        if (ch == '"') {
                            nameEnd = position - 1;
                            emitAttribute();
                            state = 3;
                        } else if (ch == '&' && !noEntities) {
                            if (!accumulating) {
                                accumulating = true;
                                textBuilder.setLength(0);
                            }
                            nameEnd = position - 1;
                            entityStart = position;
                            state = 17;
                        } else {
                            if (position == end)
                                break do_tokenize;
                            ch = buffer.charAt(position++);
                        }
                    }
                    continue do_tokenize;
                }

                case 13: {
                    // after "</"
                    if (buffer.charAt(position - 2) == '/' && (charFlags[ch] & 2) == 0) {
                        tagStart--;
                        state = 0;
                        position--;
                        continue do_tokenize;
                    }
                    // The end-tag name runs up to the first non-name character.
                    while ((charFlags[ch] & 4) != 0) {
                        if (position == end)
                            break do_tokenize;
                        ch = buffer.charAt(position++);
                    }
                    state = 29;
                    nameEnd = position - 1;
                }
                // fall through
                case 29: {
                    // end of an end tag name
                    if ((charFlags[ch] & 1) == 0) {
                        markEnd = position;
                        initEntries(false);
                        state = ch == '>' ? 8 : 18;
                    }
                    continue do_tokenize;
                }

                case 14: {
                    // entity reference in text
                    while (state == 14) {
                        // An entity reference ends at the first character that is neither a name
                        // character nor '#'. For example, "&#x41;" ends at ';', and "&amp " ends
                        // at the space.
                        if ((charFlags[ch] & 4) == 0 && ch != '#') {
                            // The reference ends here, and text before the '&' is reported first.
                            markEnd = position;
                            entityEnd = position - 1;
                            flushText(0);
                            String replacement = decodeEntity(ch);
                            valueEnd = position;
                            // A non-empty replacement goes straight to the listener as characters
                            // and into the node text, and the reference is marked consumed.
                            if (replacement.length() > 0) {
                                if (listener != null) {
                                    listener.characters(replacement);
                                }
                                if (buildTree && currentNode != null) {
                                    currentNode.textBuffer = ConfigLoader.concat(new StringBuilder(), currentNode.textBuffer, replacement);
                                }
                                textStart = markEnd;
                                tagStart = valueEnd;
                            }
                            state = 0;
                            // A terminator other than ';' is text again: the offsets step back one
                            // so it is read in state 0, as the space in "&amp b".
                            if (ch != ';') {
                                // read the terminating character again
                                tagStart--;
                                position--;
                                continue do_tokenize;
                            }
                        } else {
                            if (position == end)
                                break do_tokenize;
                            ch = buffer.charAt(position++);
                        }
                    }
                    continue do_tokenize;
                }

                case 15: {
                    // entity reference in an unquoted value
                    while (state == 15) {
                        if ((charFlags[ch] & 4) == 0 && ch != '#') {
                            markEnd = position;
                            entityEnd = position - 1;
                            String replacement = decodeEntity(ch);
                            // The literal run before the '&', if any, is appended before the
                            // replacement.
                            if (nameEnd > valueStart) {
                                textBuilder.append(sliceText(valueStart, nameEnd));
                            }
                            textBuilder.append(replacement);
                            state = 7;
                            // A terminator other than ';' is read again in state 7, where
                            // whitespace or '>' may end the value.
                            if (ch != ';') {
                                position--;
                                continue do_tokenize;
                            }
                            // After ';' the next literal run starts just past it.
                            valueStart = position;
                        } else {
                            if (position == end)
                                break do_tokenize;
                            ch = buffer.charAt(position++);
                        }
                    }
                    continue do_tokenize;
                }

                case 16: {
                    // entity reference in a single-quoted value
                    while (state == 16) {
                        if ((charFlags[ch] & 4) == 0 && ch != '#') {
                            markEnd = position;
                            entityEnd = position - 1;
                            String replacement = decodeEntity(ch);
                            textBuilder.append(sliceText(valueStart, nameEnd));
                            textBuilder.append(replacement);
                            // The next literal run starts at entityEnd, the terminator, so in
                            // 'a&amp b' the space survives: textBuilder gets "a", the replacement,
                            // and finally " b".
                            valueStart = nameEnd = entityEnd;
                            state = 11;
                            if (ch != ';') {
                                position--;
                                continue do_tokenize;
                            }
                            // After ';' the next literal run starts just past it.
                            valueStart = position;
                        } else {
                            if (position == end)
                                break do_tokenize;
                            ch = buffer.charAt(position++);
                        }
                    }
                    continue do_tokenize;
                }

                case 17: {
                    // entity reference in a double-quoted value
                    while (state == 17) {
                        if ((charFlags[ch] & 4) == 0 && ch != '#') {
                            markEnd = position;
                            entityEnd = position - 1;
                            String replacement = decodeEntity(ch);
                            // Same steps as the single-quoted case, returning to state 12.
                            textBuilder.append(sliceText(valueStart, nameEnd));
                            textBuilder.append(replacement);
                            valueStart = nameEnd = entityEnd;
                            state = 12;
                            if (ch != ';') {
                                position--;
                                continue do_tokenize;
                            }
                            valueStart = position;
                        } else {
                            if (position == end)
                                break do_tokenize;
                            ch = buffer.charAt(position++);
                        }
                    }
                    continue do_tokenize;
                }

                case 18: {
                    // junk after an end tag name
                    if (namespaceAware) {
                        throw new CryptoException(204, StringDecoder3.decode(1282, 19, 5));
                    }
                    // In relaxed mode characters are skipped up to '>', then text resumes in state
                    // 0.
                    if (ch == '>') {
                        state = 0;
                    }
                    continue do_tokenize;
                }

                case 19: {
                    // "<!-"
                    if (ch == '-') {
                        valueStart = position;
                        state = 20;
                    } else {
                        state = 23;
                    }
                    continue do_tokenize;
                }

                case 20: {
                    // comment body
                    while (state == 20) {
                        // A '-' may begin the closing "--".
                        if (ch == '-') {
                            state = 30;
                        } else {
                            if (position == end)
                                break do_tokenize;
                            ch = buffer.charAt(position++);
                        }
                    }
                    continue do_tokenize;
                }

                case 21: {
                    // processing instruction
                    while (state == 21) {
                        // The instruction ends at "?>" and its text runs from after "<?" to before
                        // "?>", so "<?pi a='1'?>" gives "pi a='1'".
                        if (ch == '>' && buffer.charAt(position - 2) == '?') {
                            markEnd = position;
                            nameEnd = position - 2;
                            flushText(0);
                            String text = (valueStart < nameEnd) ? sliceText(valueStart, nameEnd) : "";
                            // Only the text after the first space is scanned for
                            // pseudo-attributes.
                            int spaceIdx = text.indexOf(" ");
                            if (spaceIdx > -1) {
                                String pseudoAttributes = text.substring(spaceIdx + 1);
                                RegexCursor cursor = attrPattern.matcher(pseudoAttributes);
                                if (cursor.found) {
                                    do {
                                        String aName = cursor.group(1);
                                        String aValue = cursor.group(3);
                                        aName.equalsIgnoreCase(StringDecoder3.decode(942, 8, 27));
                                        // Pseudo-attributes are collected unless fragmentMode is
                                        // set.
                                        if (!fragmentMode) attributes.add(new Attribute(aName, "", "", aValue));
                                    } while (cursor.advance());
                                }
                            }

                            if (listener != null)
                                listener.processingInstruction(text);

                            // The pseudo-attributes are in attributes only during the
                            // processingInstruction callback and are cleared right after it.
                            if (!fragmentMode) attributes.clear();
                            textStart = markEnd;
                            valueStart = position;
                            state = 8;
                            continue do_tokenize;
                        }
                        if (position == end)
                            break do_tokenize;
                        ch = buffer.charAt(position++);
                    }
                    continue do_tokenize;
                }

                case 22: {
                    // "<!"
                    if (ch == '-') {
                        state = 19;
                    } else if (ch == '>') {
                        tagStart = position;
                        state = 8;
                    } else if (ch == '[') {
                        valueStart = position;
                        state = 25;
                    } else {
                        state = 23;
                    }
                    continue do_tokenize;
                }

                case 23: {
                    // declaration
                    while (state == 23) {
                        // Quotes and '[' enter sub-states so a '>' inside them does not end the
                        // declaration; "<!DOCTYPE x>" reports "DOCTYPE x".
                        if (ch == '"') {
                            state = 27;
                        } else if (ch == '\'') {
                            state = 26;
                        } else if (ch == '>') {
                            markEnd = position;
                            nameEnd = position - 1;
                            flushText(0);
                            String declaration = getNameText();
                            if (listener != null) {
                                listener.declaration(declaration);
                            }
                            textStart = markEnd;
                            state = 8;
                        } else if (ch == '[') {
                            state = 28;
                        } else {
                            if (position == end)
                                break do_tokenize;
                            ch = buffer.charAt(position++);
                        }
                    }
                    continue do_tokenize;
                }

                case 24: {
                    // marked section content up to "]]>"
                    while (state == 24) {
                        // Content ends at "]]>": for "<![CDATA[a<b]]>" the keyword is "CDATA" and
                        // the content "a<b".
                        if (ch == '>' && buffer.charAt(position - 2) == ']' && buffer.charAt(position - 3) == ']') {
                            markEnd = position;
                            valueEnd = position - 3;
                            clearAttrs();
                            state = 0;
                            continue do_tokenize;
                        }
                        if (position == end)
                            break do_tokenize;
                        ch = buffer.charAt(position++);
                    }
                    continue do_tokenize;
                }

                case 25: {
                    // marked section keyword after "<!["
                    while (state == 25) {
                        // A second '[' ends the keyword, and the content starts after it.
                        if (ch == '[') {
                            state = 24;
                            tagStart = position;
                            nameEnd = position - 1;
                            break;
                        }
                        // "]>" before any second '[' ends a section that has only a keyword.
                        if (ch == '>' && buffer.charAt(position - 2) == ']') {
                            markEnd = position;
                            nameEnd = position - 2;
                            clearAttrs();
                            state = 0;
                            continue do_tokenize;
                        }
                        if (position == end)
                            break do_tokenize;
                        ch = buffer.charAt(position++);
                    }
                    continue do_tokenize;
                }

                case 26: {
                    // single-quoted literal in a declaration
                    while (state == 26) {
                        // The closing quote returns to the declaration state.
                        if (ch == '\'') {
                            state = 23;
                        } else {
                            if (position == end)
                                break do_tokenize;
                            ch = buffer.charAt(position++);
                        }
                    }
                    continue do_tokenize;
                }

                case 27: {
                    // double-quoted literal in a declaration
                    while (state == 27) {
                        if (ch == '"') {
                            state = 23;
                        } else {
                            if (position == end)
                                break do_tokenize;
                            ch = buffer.charAt(position++);
                        }
                    }
                    continue do_tokenize;
                }

                case 28: {
                    // bracketed part of a declaration
                    while (state == 28) {
                        // In the bracketed part only ']' is looked for, so quotes there are not
                        // tracked.
                        if (ch == ']') {
                            state = 23;
                        } else {
                            if (position == end)
                                break do_tokenize;
                            ch = buffer.charAt(position++);
                        }
                    }
                    continue do_tokenize;
                }

                case 30: {
                    // one '-' inside a comment
                    state = ch == '-' ? 31 : 20;
                    continue do_tokenize;
                }

                case 31: {
                    // "--" inside a comment
                    if (relaxedComments) {
                        if (ch == '-') {
                            state = 19;
                            continue do_tokenize;
                        }
                        if (Character.isWhitespace(ch)) {
                            if (buffer.charAt(position - 3) == '-' && buffer.charAt(position - 2) == '-') {
                                markEnd = position;
                                nameEnd = position - 3;
                                emitComment();
                                tagStart = position;
                                state = 8;
                            }
                            continue do_tokenize;
                        }
                    }
                    // Otherwise "--" must be followed by '>', or error 204 is thrown; the body
                    // stops before "--", so "<!-- x -->" reports " x ".
                    if (ch != '>') {
                        throw new CryptoException(204, StringDecoder3.decode(1088, 53, 106));
                    }
                    markEnd = position;
                    nameEnd = position - 3;
                    emitComment();
                    tagStart = position;
                    state = 8;
                    continue do_tokenize;
                }

                // States without a case, such as 9 and 10, consume characters with no effect.
                default:
                    continue do_tokenize;

                case 8: {
                    // after markup: skip whitespace, report it as such
                    while ((charFlags[ch] & 1) != 0) {
                        if (position == end)
                            break do_tokenize;
                        ch = buffer.charAt(position++);
                    }
                    if (ch == '<' || !rawElement) {
                        markEnd = valueEnd = valueStart = position - 1;
                        flushText(1);
                    }
                    state = 0;
                }
                // fall through
                case 0: {
                    // text
                    while (true) {
                        // A branch that changed state leaves this loop here.
                        if (state != 0)
                            continue do_tokenize;
                        if (ch == '\n') {
                            // With trimNewlines, the text through the newline is flushed in mode
                            // 3, which reports the text and leaves its trailing whitespace
                            // pending.
                            if (trimNewlines) {
                                valueEnd = markEnd = position;
                                flushText(3);
                            }
                        } else if (ch == '&') {
                            if (!noEntities) {
                                // Text before the '&' ends at valueEnd, and the entity name starts
                                // after it.
                                valueEnd = position - 1;
                                entityStart = position;
                                state = 14;
                                continue;
                            }
                        } else if (ch == '<') {
                            // Text before '<' is reported with mode 2, and the tag name will start
                            // after the '<'.
                            valueEnd = markEnd = position - 1;
                            valueStart = position;
                            flushText(2);
                            state = 2;
                            // A fresh list per tag, so the list passed to the previous element is
                            // not modified.
                            if (!fragmentMode) attributes = new Vector<>();
                            continue;
                        }

                        if (position == end)
                            break do_tokenize;
                        ch = buffer.charAt(position++);
                    }
                }
            }
        }
        if (autoFlush)
            rethrowPending();
    }

    /**
     * Reports an end tag and closes the current tree node and namespace scope.
     *
     * @param closed true for a self-closing element
     */
    public final void initEntries(boolean closed) {
        // Pending text is reported before the end event.
        flushText(0);

        String tagName;
        // Self-closing elements reuse the start tag's name; explicit end tags take the name
        // between "</" and nameEnd.
        if (closed)
            tagName = this.tagName;
        else
            tagName = slicer.intern(buffer, valueStart, nameEnd);

        if (inRawText && tagName.equalsIgnoreCase(specialTagName)) {
            inRawText = false;
        }
        if (!buildTree && !namespaceAware) {
            String name = lowerCase ? tagName : stripPrefix(tagName);

            if (listener != null) {
                listener.endElement("", name, tagName, closed);
            }
        } else {

            TreeNode unwindNode;
            NameRecord processedTag;

            if (namespaceAware)
                processedTag = matchElement(tagName, false);
            else {
                processedTag = new NameRecord(lowerCase ? tagName : stripPrefix(tagName));
            }

            if (buildTree) {
                if (currentNode != null) {

                    // Records where the element ends: level is just past its end tag and kind is
                    // the '<' of "</", so "<a>hi</a>" at the buffer start gives kind 5; a
                    // self-closing element gets kind equal to index, an empty content span.
                    currentNode.level = position;
                    currentNode.kind = closed ? currentNode.index : rawEnd;

                    // Keep whitespace-only content of raw elements as the node text
                    if (rawElement && currentNode.getText().length() == 0) {
                        int start = currentNode.index;
                        if (currentNode.kind > start) {
                            boolean allWhitespace = true;
                            for (int i = start; allWhitespace && i < currentNode.kind; i++) {
                                if ((charFlags[buffer.charAt(i)] & 1) == 0) {
                                    allWhitespace = false;
                                }
                            }
                            String value = ByteUtil.substringBuilder(buffer, currentNode.index, currentNode.kind);
                            if (allWhitespace) currentNode.textBuffer = value;
                        }
                    }
                }
            }

            // The parent is taken before the listener call; at the root's end the parent is null,
            // so the root stays current.
            unwindNode = currentNode != null ? currentNode.parent : null;

            {
                String suffix = processedTag.suffix;
                String name = processedTag.name;

                if (listener != null) {
                    listener.endElement(suffix, name, tagName, closed);
                }
            }

            if (buildTree && unwindNode != null)
                currentNode = unwindNode;

            if (namespaceAware) {
                // Namespace-aware end tags must close the most recently opened element, otherwise
                // error 201.
                if (openTagStack.isEmpty()
                        || !tagName.equals(openTagStack.lastElement()))
                    throw new CryptoException(201, ConfigLoader.concat(new StringBuilder(), unmatchedTagPrefix, tagName));

                // Remove the tag off the stack
                openTagStack.removeElementAt(openTagStack.size() - 1);

                // Report the end of each prefix mapping in the current scope
                List<LabeledValue> scope = namespaces.currentScope;
                // Each pair in the current scope is reported as ended.
                if (scope != null)
                    for (int i = 0; i < scope.size(); ++i) {
                        String label = scope.get(i).value;
                        if (listener != null)
                            listener.endPrefixMapping(label);
                    }

                // A positive pendingScopes count is consumed first: while it stays above zero the
                // scope list is untouched and the method returns; when it drops to zero no scope
                // is removed but currentScope is reset; only at zero on entry is the last scope
                // popped.
                boolean done = false;
                int pending = namespaces.pendingScopes;
                if (pending > 0) {
                    namespaces.pendingScopes = --pending;
                    if (pending != 0) {
                        valueStart = position;
                        textStart = markEnd;
                        return;
                    }
                    done = true;
                }

                int size = namespaces.scopes.size();

                if (!done && size > 0) {
                    namespaces.scopes.remove(--size);
                }

                // The enclosing scope becomes current
                namespaces.currentScope = size > 0 ? namespaces.scopes.get(size - 1) : null;
            }
        }
        valueStart = position;
        textStart = markEnd;
    }

    /**
     * Reports a marked section such as a CDATA section.
     */
    public final void clearAttrs() {
        // The keyword runs from valueStart to nameEnd and the content from tagStart to valueEnd,
        // both set by states 24 and 25.
        String key = getNameText();
        String value;
        String name;

        if (valueEnd > tagStart) {
            value = currentText();
        } else {
            value = "";
        }

        // The listener gets the trimmed keyword, while the comparison below uses the untrimmed
        // one.
        name = key.trim();
        if (listener != null) {
            listener.markedSection(name, value);
        }

        // When a tree is built, the content of a section with this one keyword is added to the
        // current node's text.
        if (buildTree && key.equals(StringDecoder3.decode(950, 5, 89))) {
            if (currentNode != null) {
                currentNode.textBuffer = ConfigLoader.concat(new StringBuilder(), currentNode.textBuffer, value);
            }
        }

        // The section is consumed, and following text starts at position.
        textStart = markEnd;
        valueStart = tagStart = position;
    }

    /**
     * Resets the tokenizer to its initial state.
     */
    public final void clearState() {
        // Resets parsing to the start of a new document.
        state = 0;
        inRawText = false;
        tagName = "";
        pendingAttrName = "";
        position = 0;
        rawEnd = 0;
        textStart = 0;
        markEnd = 0;
        discardedCount = 0;
        tagStart = 0;
        valueEnd = 0;
        valueStart = 0;
        nameEnd = 0;
        entityStart = 0;
        entityEnd = 0;

        // Clears namespace-aware bookkeeping so no scope or open tag carries over.
        openTagStack.clear();
        namespaces.scopes.clear();
        namespaces.currentScope = null;
        namespaces.pendingScopes = 0;

        rootNode = null;
        currentNode = null;
        attributes.clear();
        namespaceList.clear();
        // A new pool and buffer, so no names or text from the previous document are kept.
        slicer = new StringPool();
        buffer = new StringBuilder();
        setDirectory(StringDecoder3.decode(425, 5, 77));
    }

    /**
     * Sends text to the event handler.
     *
     * @param t the text to deliver
     */
    public void emitCharacters(String t) {
        // State 14 passes entity replacements to the listener directly rather than through this
        // method.
        if (listener != null) {
            listener.characters(t);
        }
    }

    /**
     * @return whether undefined attribute prefixes only produce a warning
     */
    public boolean lenientAttributePrefixes() {
        // Bit 1 of flags4, set by default.
        return ((flags4 & 1) != 0);
    }

    /**
     * Returns the cumulative text content of the current document node.
     *
     * @return the result of the operation
     */
    public String currentTextContent() {
        // Node text holds character runs, entity replacements and marked-section content collected
        // while the node was current.
        if (currentNode == null)
            return "";
        else
            return currentNode.textBuffer.toString();
    }

    /**
     * Strips the namespace prefix from a tag or attribute name.
     */
    public final String stripPrefix(String name) {
        // Only the first colon counts, and only past index 0: "a:b:c" gives "b:c", while ":x"
        // stays ":x".
        int colon = name.indexOf(':');
        String tagVal1;

        if (colon > 0)
        {
            tagVal1 = name.substring(colon + 1);

        } else {
            tagVal1 = name;
        }
        return tagVal1;
    }
}
