/*
 * Frame whose payload is two integers followed by optional trailing bytes, read and written with
 * DerReader. parse lets the base class extract the payload first, then decodes it. serialize
 * rebuilds the payload from the fields and sets versionMajor to 7 before handing off to the base
 * class.
 */
package app.format;

public class GoAwayFrame extends FrameRecord {

   public int major = 0;
   public int minor = 0;
   public byte[] extra = null;


   @Override
   public void parse(byte[] data) {
      super.parse(data);
      DerReader reader = new DerReader(this.payload);
      this.major = reader.readInt();
      this.minor = reader.readInt();
      // When nothing follows the two integers, extra keeps its previous value, which is null on a
      // fresh object.
      if(reader.remaining() > 0) {
         this.extra = reader.readRemaining();
      }

   }

   @Override
   public byte[] serialize() {
      DerReader writer = new DerReader();
      writer.writeInt(this.major);
      writer.writeInt(this.minor);
      if(this.extra != null) {
         writer.writeBytes(this.extra);
      }
      this.versionMajor = 7;
      this.payload = writer.toByteArray();
      return super.serialize();
   }
}
