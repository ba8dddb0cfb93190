/*
 * Groups three SettingSlot instances, each created together with the holder.
 */
package app.format;

public class BufferSet {

    public SettingSlot bufferA = new SettingSlot();
    public SettingSlot bufferB = new SettingSlot();
    public SettingSlot bufferC = new SettingSlot();
}
