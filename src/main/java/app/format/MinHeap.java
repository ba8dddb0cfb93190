/*
 * Collects the symbols with non-zero frequency as tree nodes, heapifies them once, then hands them
 * out lowest frequency first through poll. siftDown serves both, moving a hole down instead of
 * swapping at every level.
 */
package app.format;

/**
 * Binary min-heap of Huffman tree nodes ordered by frequency, built from the non-zero entries of
 * a frequency table. Error 132 means fewer than two symbols to build a tree from, or an empty
 * heap.
 */
public class MinHeap {
    public CodeTreeNode[] nodes;
    public int size;

    public MinHeap(short[] frequencies, int count) {
        this.nodes = new CodeTreeNode[count];
        this.size = 0;
        // Zero-frequency symbols are skipped; each node keeps its table index i as its symbol.
        for (int i = 0; i < count; i++) {
            if (frequencies[i] != 0) {
                this.nodes[this.size++] = new CodeTreeNode(frequencies[i], i);
            }
        }
        // Checked before heapifying, so a table with one used symbol fails here rather than later
        // in poll.
        if (this.size < 2) {
            throw new CryptoException(132);
        }
        // Bottom-up heapify from the last parent: size 5 starts at index 1, then 0.
        for (int i = this.size / 2 - 1; i >= 0; i--) {
            this.siftDown(i);
        }
    }

    public CodeTreeNode poll() {
        if (this.size == 0) {
            throw new CryptoException(132);
        }
        CodeTreeNode top = this.nodes[0];
        // The last node fills the root and its old slot is cleared.
        this.nodes[0] = this.nodes[--this.size];
        this.nodes[this.size] = null;
        if (this.size > 0) {
            this.siftDown(0);
        }
        return top;
    }

    public final void siftDown(int pos) {
        CodeTreeNode node = this.nodes[pos];
        while (true) {
            int child = 2 * pos + 1;
            if (child >= this.size) {
                break;
            }
            // On equal frequencies the left child is kept.
            if (child + 1 < this.size && this.nodes[child + 1].frequency < this.nodes[child].frequency) {
                child++;
            }
            // Stops on ties, so equal nodes are not moved.
            if (node.frequency <= this.nodes[child].frequency) {
                break;
            }
            this.nodes[pos] = this.nodes[child];
            pos = child;
        }
        this.nodes[pos] = node;
    }
}
