/*
 * A trie node with links to its parent and its one and zero children; the constructor never sets
 * symbol, so it stays the zero char until assigned.
 */
package app.format;

/**
 * Node of the binary code trie (BitCodeTrie): the child for a one bit and for a zero bit, and
 * at a leaf the symbol the code stands for.
 */
public class TreeNode2 {
    public TreeNode2 parent;
    public TreeNode2 one;
    public TreeNode2 zero;
    public char symbol;

    public TreeNode2(TreeNode2 parent, TreeNode2 one, TreeNode2 zero) {
        this.parent = parent;
        this.one = one;
        this.zero = zero;
    }
}
