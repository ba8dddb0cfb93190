/*
 * Groups four SettingSlot objects, each created fresh along with its holder.
 */
package app.format;

public class QuadBuffer {
   public SettingSlot first = new SettingSlot();
   public SettingSlot second = new SettingSlot();
   public SettingSlot third = new SettingSlot();
   public SettingSlot fourth = new SettingSlot();
}
