/*
 * A tagged ASN.1 choice whose content is a Leaf with its own tag, and that leaf's content is read
 * without a tag check.
 */
package app.format;

public class DefaultSettings extends Asn1Choice {
   public Leaf options;

   public DefaultSettings() {
      this.options = new Leaf();
      this.tag.oidString = Constants.defaultSettingsTag;
      this.content = this.options;
      this.options.content.checkTag = false;
      this.options.tag.oidString = Constants.optionsTag;
   }
}
