/*
 * Holds ten text slots for RSA key components and copies the non-empty ones into an RsaKeyParams2
 * before normalizing it. copyTo reads eight slots and isEmpty checks the same eight; reservedSlot
 * and extraSlot take part in neither. The constructor creates every slot, then resets them all.
 */
package app.format;

public class RequestQueue extends Base {

   public TextBuffer modulusSlot;
   public TextBuffer publicExponentSlot;
   public TextBuffer slotC;
   public TextBuffer slotD;
   public TextBuffer exponent1Slot;
   public TextBuffer slotF;
   public TextBuffer coefficientSlot;
   public TextBuffer privateExponentSlot;
   public TextBuffer reservedSlot;
   public TextBuffer extraSlot;
   public int cursor;

   public RequestQueue() {
      this.modulusSlot = new TextBuffer();
      this.publicExponentSlot = new TextBuffer();
      this.slotC = new TextBuffer();
      this.slotD = new TextBuffer();
      this.exponent1Slot = new TextBuffer();
      this.slotF = new TextBuffer();
      this.coefficientSlot = new TextBuffer();
      this.privateExponentSlot = new TextBuffer();
      this.reservedSlot = new TextBuffer();
      this.extraSlot = new TextBuffer();
      this.resetAll();
      this.cursor = 0;
   }

   public void resetAll() {
      this.modulusSlot.reset();
      this.publicExponentSlot.reset();
      this.slotC.reset();
      this.slotD.reset();
      this.exponent1Slot.reset();
      this.slotF.reset();
      this.coefficientSlot.reset();
      this.privateExponentSlot.reset();
      this.reservedSlot.reset();
      this.extraSlot.reset();
   }

   /**
    * Copies only slots with content, so empty slots leave the matching params fields as they were.
    * slotC goes to prime1, slotD to prime2 and slotF to exponent2. normalizeRsaKey runs even when
    * nothing was copied.
    */
   public void copyTo(RsaKeyParams2 params) {
      if (this.modulusSlot.length() > 0) {
         params.modulus = this.modulusSlot.toBytes();
      }

      if (this.publicExponentSlot.length() > 0) {
         params.publicExponent = this.publicExponentSlot.toBytes();
      }

      if (this.privateExponentSlot.length() > 0) {
         params.privateExponent = this.privateExponentSlot.toBytes();
      }

      if (this.slotC.length() > 0) {
         params.prime1 = this.slotC.toBytes();
      }

      if (this.slotD.length() > 0) {
         params.prime2 = this.slotD.toBytes();
      }

      if (this.exponent1Slot.length() > 0) {
         params.exponent1 = this.exponent1Slot.toBytes();
      }

      if (this.slotF.length() > 0) {
         params.exponent2 = this.slotF.toBytes();
      }

      if (this.coefficientSlot.length() > 0) {
         params.crtCoefficient = this.coefficientSlot.toBytes();
      }

      CryptoUtils.normalizeRsaKey(params);
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   /**
    * True only when all eight slots used by copyTo are empty; reservedSlot and extraSlot are
    * ignored.
    */
   public boolean isEmpty() {
      return this.publicExponentSlot.length() <= 0 && this.modulusSlot.length() <= 0 && this.slotC.length() <= 0 && this.slotD.length() <= 0 && this.exponent1Slot.length() <= 0 && this.slotF.length() <= 0 && this.coefficientSlot.length() <= 0 && this.privateExponentSlot.length() <= 0;
   }
}
