/*
 * Groups three SettingSlot references. The no-argument constructor fills each one with a new slot,
 * while the other constructor stores whatever it is given, null included.
 */
package app.format;

public class KeyTriple {
	public SettingSlot primary;
	public SettingSlot secondary;
	public SettingSlot tertiary;

	public KeyTriple() {
		this.primary = new SettingSlot();
		this.secondary = new SettingSlot();
		this.tertiary = new SettingSlot();
	}

	public KeyTriple(SettingSlot primary, SettingSlot secondary, SettingSlot tertiary) {
		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = tertiary;
	}
}
