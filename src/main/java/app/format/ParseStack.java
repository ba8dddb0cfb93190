/*
 * Stack of StateHolder frames, each holding a step and an offset, with top caching the last frame.
 * While the stack is empty, current and setCurrent use emptyState instead, and pop sets emptyState
 * to 4 when the last frame is removed.
 */
package app.format;

import java.util.Vector;

public class ParseStack {
   public Vector stack = new Vector();
   public StateHolder top = null;
   public int emptyState = 0;

   public boolean isOpen() {
      return this.top != null;
   }

   /**
    * Requires an open frame; when top is null this throws NullPointerException.
    */
   public void increment() {
      ++this.top.offset;
   }

   public void push(int state) {
      // Only states 0 and 1 create a frame; any other value is ignored.
      if (state == 0 || state == 1) {
         this.stack.add(new StateHolder(state));
         this.top = (StateHolder)this.stack.get(this.stack.size() - 1);
      }

   }

   public int current() {
      return this.top == null ? this.emptyState : this.top.step;
   }

   public void setCurrent(int step) {
      if (this.top != null) {
         this.top.step = step;
      } else {
         this.emptyState = step;
      }

   }

   public void pop() {
      if (this.stack.size() > 0) {
         this.stack.removeElementAt(this.stack.size() - 1);
         this.top = this.stack.size() > 0 ? (StateHolder)this.stack.get(this.stack.size() - 1) : null;
         if (this.top == null) {
            this.emptyState = 4;
         }

      }
   }
}
