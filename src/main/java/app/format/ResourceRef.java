/*
 * Bundles a name, path and value, each kept in its own text buffer, with an optional flag; the
 * getters return each buffer's current string.
 */
package app.format;

/** Name, path and value with an optional flag. */
public class ResourceRef extends Base {
	public TextBuffer name = new TextBuffer();
	public TextBuffer path = new TextBuffer();
	public TextBuffer value = new TextBuffer();
	public boolean    optional = false;

	/* BEGIN METHODS */
	public ResourceRef() {
	}

	/**
	 * Assigns into the already created buffers instead of replacing the buffer fields.
	 */
	public ResourceRef(String name, String path, boolean optional, String value) {
		this.name.assign(name);
		this.path.assign(path);
		this.value.assign(value);
		this.optional = optional;
	}

	public String getValue() {
		return value.asString();
	}

	public String getPath() {
		return path.asString();
	}

	public boolean isOptional() {
		return optional;
	}

	public String getName() {
		return name.asString();
	}
	/* END METHODS */
}
