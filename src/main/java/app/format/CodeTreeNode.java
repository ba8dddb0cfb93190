/*
 * Node of a binary code tree: a leaf carries an index, and an inner node sums its children's
 * frequencies. writeCode stores each leaf's depth into codeList at that leaf's index.
 */
package app.format;

public class CodeTreeNode {
		  public int frequency;
		  public int index;
		  public CodeTreeNode left, right;
		  public CodeTreeNode(int i, int index_) {
		    frequency = i;
		    index = index_;
			left=null;right=null;
		  }
		  public CodeTreeNode(CodeTreeNode left, CodeTreeNode right) {
		    this.left = left;
		    this.right = right;
		    frequency = left.frequency + right.frequency;
		    index = -1;
		  }
		  public void writeCode(byte[] codeList, int code) {
			// A node without a left child counts as a leaf.
			if (left==null) {
				codeList[index]=(byte)(code);
				return;
			}
			 left.writeCode(codeList, code+1);
			right.writeCode(codeList, code+1);
		  }
}
