package app.format;

public class DefaultSettings extends Asn1Choice {
   public Leaf options;

   public DefaultSettings() {
      this.options = new Leaf();
      this.tag.value = Constants.defaultSettingsTag;
      this.content = this.options;
      this.options.content.checked = false;
      this.options.tag.value = Constants.optionsTag;
   }
}
