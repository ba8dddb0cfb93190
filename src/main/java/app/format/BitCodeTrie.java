/*
 * Builds a binary decoding trie from the parallel lists TrieCodec.codes and TrieCodec.symbols.
 * Each code's bits walk down from root, creating children as needed, and the symbol is stored on
 * the node where the code ends.
 */
package app.format;

public class BitCodeTrie {

    public TreeNode2 root = new TreeNode2(null, null, null);

    public BitCodeTrie() {
        for (int i = 0; i < TrieCodec.codes.size(); i++) {
            byte[] code = (byte[]) TrieCodec.codes.get(i);
            char symbol = (Character) TrieCodec.symbols.get(i);
            TreeNode2 node = this.root;
            for (int bit = 0; bit < code.length; bit++) {
                // Any bit value other than 1 takes the zero branch. A repeated code overwrites the
                // earlier symbol.
                if (code[bit] == 1) {
                    if (node.one == null) {
                        node.one = new TreeNode2(node, null, null);
                    }
                    node = node.one;
                } else {
                    if (node.zero == null) {
                        node.zero = new TreeNode2(node, null, null);
                    }
                    node = node.zero;
                }
            }
            node.symbol = symbol;
        }
    }
}
