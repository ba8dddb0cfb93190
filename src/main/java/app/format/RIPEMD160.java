/*
 * Computes RIPEMD-160 digests by streaming bytes into 64-byte blocks and compressing each block
 * into five 32-bit chaining words. update packs every full block into sixteen little-endian words
 * for processBlock, and keeps any partial tail in buffer. finish pads the tail, appends the bit
 * length, runs the last one or two blocks and writes the state out as 20 little-endian bytes.
 * reset sets the counters and state to their starting values, and clone makes an independent copy
 * of a stream part-way through. Every method reads and writes the same instance fields without any
 * locking.
 */
package app.format;

import app.format2.AddressUtils;

/**
 * Keeps a running digest; tag and result come from TransformBase, and finish sizes result as tag/8
 * bytes.
 */
public class RIPEMD160 extends TransformBase
{
    /**
     * Upper 32 bits of the total byte count; it rises only when update carries byteCount past
     * 0xFFFFFFFF.
     */
    public int     highCount   =0;
    /**
     * Lower 32 bits of the total byte count, held in a long so the carry test in update can see
     * the overflow before reducing it.
     */
    public long    byteCount   =0;
    /**
     * Number of bytes waiting in buffer, from 0 to 63; it equals byteCount modulo 64, which finish
     * relies on.
     */
    public int     bufferOffset=0;
    public byte[]  buffer      =new byte[64];
    /**
     * Five chaining words that carry the compression result from one block to the next.
     */
    public int[]   state       =new int[5];

    /**
     * Sets the digest width to 160 bits, which finish turns into a 20-byte result, and loads the
     * starting state through reset.
     */
    public              RIPEMD160()
    {
        tag=160; reset();
    }

    /**
     * Appends len bytes from src starting at ofs, compressing every block this completes and
     * buffering the rest; a len of zero changes nothing.
     */
    @Override
    public void         update(byte[] src,int ofs,int len)
    {
        // A null source throws MessageException before any counter is touched, so a failed call
        // leaves the stream as it was.
        if(
            src        ==null)
        throw new MessageException(AddressUtils.decodeString("",0,4,24));
        // carry the byte count into the high word once it passes 32 bits
        long total=byteCount+len;
        // byteCount is below 2^32 and len is below 2^31, so one subtraction is enough; for example
        // 0xFFFFFFF0 plus 0x20 gives highCount one higher and byteCount 0x10.
        if(total>0xFFFFFFFFl)
        {
            highCount++; total=(total-0xFFFFFFFFl)-1;
        }
        byteCount=total;
        // Each pass fills the rest of buffer and compresses it. With bufferOffset 60 and len 10,
        // one pass copies 4 bytes, then len becomes 6 and bufferOffset becomes 0, and the loop
        // stops.
        for(;len>=(buffer.length-bufferOffset);len-=(buffer.length-bufferOffset),ofs+=(buffer.length-bufferOffset),bufferOffset=0)
        {
            System.arraycopy(src,ofs,buffer,bufferOffset,(buffer.length-bufferOffset));
            // Packs the 64 bytes into sixteen words with the lowest address as the low byte, so 01
            // 02 03 04 becomes 0x04030201; the masks remove sign extension from negative bytes.
            int[]   k=new int[16]; for(int i=0,j=0;i<(buffer.length/4);i++,j+=4)
            {
                k[i]=
                    (buffer[j+3]<<24)&0xFF000000|
                    (buffer[j+2]<<16)&0x00FF0000|
                    (buffer[j+1]<< 8)&0x0000FF00|
                    (buffer[j  ]    )&0x000000FF
                ;
            }
            processBlock(k);
        }
        // Any leftover bytes fewer than a block stay in buffer until a later update or finish.
        if(len>0)
        {
            System.arraycopy(src,ofs,buffer,bufferOffset,len);
            bufferOffset+=len;
        }
    }

    /**
     * Builds a fresh instance and copies the counters plus the contents of buffer and state, so
     * hashing on either copy does not change the other; result is not carried over.
     */
    @Override
    public Object       clone()
    {
        RIPEMD160    b=new RIPEMD160();
        b.highCount   =highCount;
        b.byteCount   =byteCount;
        b.bufferOffset=bufferOffset;
        for(int i=0;i<buffer.length;i++) b.buffer[i]=buffer[i];
        for(int i=0;i<state .length;i++) b.state [i]=state [i];
        return b;
    }           @Override public byte[]       finish()
    {
        // Pads the buffered tail and compresses it, then returns the 20-byte digest. It does not
        // call reset, so state still holds the final chaining values afterwards.
        int[]   tail=new int[16];

        // Repacks the byteCount mod 64 pending bytes little-endian into tail, in the same way
        // update packs full blocks.
        for(int i=0;i<((int)byteCount&0x3F);i++)
        tail[i>>2]|=((int)buffer[i]&0xFF)<<((i&0x03)*8);

        // Sets a single 0x80 byte just after the last data byte. With 3 pending bytes, n is 0 and
        // the marker lands in the top byte of tail[0].
        int n=((int)byteCount>>>2)&0x0F; tail[n]|=0x80<<(((int)byteCount&0x03)*8);

        // Words 14 and 15 must hold the length. With more than 55 pending bytes the marker already
        // reaches into them (56 bytes puts it in tail[14]), so that block is compressed first and
        // the length goes into a new, zeroed block.
        if(((int)byteCount&0x3F)>55)
        {
            processBlock(tail); tail=new int[16];
        }
        // Low 32 bits of the length in bits; the shift drops the top three bits of byteCount.
        tail[14]= ((int)byteCount)<<3;
        // High word of the bit length: the three bits that tail[14] lost, plus highCount times
        // eight. For byteCount 0x20000000, tail[14] is 0 and tail[15] is 1.
        tail[15]=((((int)byteCount)>>>29)|(highCount<<3));
        processBlock(tail);
        result=new byte[tag/8];
        // Each state word is written little-endian in order, filling bytes 0 to 19.
        writeIntLittleEndian(state[0],result, 0);
        writeIntLittleEndian(state[1],result, 4);
        writeIntLittleEndian(state[2],result, 8);
        writeIntLittleEndian(state[3],result,12);
        writeIntLittleEndian(state[4],result,16);
        return result;
    }

    /**
     * Clears the counters and loads the five starting chaining words. Old bytes in buffer remain,
     * but bufferOffset 0 makes them dead.
     */
    @Override
    public void         reset()
    {
        bufferOffset=0;
        highCount   =0;
        byteCount   =0;
        state[0]=0x67452301;
        state[1]=0xefcdab89;
        state[2]=0x98badcfe;
        state[3]=0x10325476;
        state[4]=0xc3d2e1f0;
    }

    /**
     * Rotates the bits of x left by n, where n is from 1 to 31; for example
     * rotateLeft(0x80000001,1) is 0x00000003.
     */
    public static int rotateLeft(int x,int n)
    {
        return (x>>>(32-n))|(x<<n);
    }

    /**
     * Each step adds the mixing function of b, c and d, the message word x and the step constant
     * to a, rotates by r, and adds e. It returns {new a, c rotated left by 10}, and the caller
     * stores them back into whichever variables it passed as a and c. This one uses b^c^d with no
     * constant.
     */
    public static int[]      stepXorA(int a,int b,int c,int d,int e,int x,int r)
    {
        int a2=rotateLeft(a+(b^c^d)+x,r)+e;
        int c2=rotateLeft(c,10);
        int[]   rArray={a2,c2};
        return rArray;
    }

    /**
     * Same XOR mix as stepXorA; the explicit zero constant keeps it in the same form as the other
     * right-line steps.
     */
    public static int[]      stepXorB(int a,int b,int c,int d,int e,int x,int r)
    {
        int a2=rotateLeft(a+(b^c^d)+x+0x00000000,r)+e;
        int c2=rotateLeft(c,10);
        int[]   rArray={a2,c2};
        return rArray;
    }

    /**
     * Mix takes b's bits where d is set and c's bits where d is clear.
     */
    public static int[]      stepChooseA(int a,int b,int c,int d,int e,int x,int r)
    {
        int a2=rotateLeft(a+((b&d)|(~d&c))+x+0x8f1bbcdc,r)+e;
        int c2=rotateLeft(c,10); int[] rArray={a2,c2}; return rArray;
    }

    public static int[]      stepChooseB(int a,int b,int c,int d,int e,int x,int r)
    {
        int a2=rotateLeft(a+((b&d)|(~d&c))+x+0x5c4dd124,r)+e;
        int c2=rotateLeft(c,10); int[] rArray={a2,c2}; return rArray;
    }

    /**
     * Mix is (b or not c) xor d.
     */
    public static int[]      stepNotOrA(int a,int b,int c,int d,int e,int x,int r)
    {
        int a2=rotateLeft(a+((b|~c)^d)+x+0x6d703ef3,r)+e;
        int c2=rotateLeft(c,10); int[] rArray={a2,c2}; return rArray;
    }

    public static int[]      stepNotOrB(int a,int b,int c,int d,int e,int x,int r)
    {
        int a2=rotateLeft(a+((b|~c)^d)+x+0x6ed9eba1,r)+e;
        int c2=rotateLeft(c,10); int[] rArray={a2,c2}; return rArray;
    }

    /**
     * Mix takes c's bits where b is set and d's bits where b is clear.
     */
    public static int[]      stepMajorA(int a,int b,int c,int d,int e,int x,int r)
    {
        int a2=rotateLeft(a+((~b&d)|(b&c))+x+0x5a827999,r)+e;
        int c2=rotateLeft(c,10); int[] rArray={a2,c2}; return rArray;
    }

    public static int[]      stepMajorB(int a,int b,int c,int d,int e,int x,int r)
    {
        int a2=rotateLeft(a+((~b&d)|(b&c))+x+0x7a6d76e9,r)+e;
        int c2=rotateLeft(c,10); int[] rArray={a2,c2}; return rArray;
    }

    /**
     * Mix is b xor (c or not d).
     */
    public static int[]      stepXorNotA(int a,int b,int c,int d,int e,int x,int r)
    {
        int a2=rotateLeft(a+(b^(~d|c))+x+0x50a28be6,r)+e;
        int c2=rotateLeft(c,10); int[] rArray={a2,c2}; return rArray;
    }

    public static int[]      stepXorNotB(int a,int b,int c,int d,int e,int x,int r)
    {
        int a2=rotateLeft(a+(b^(~d|c))+x+0xa953fd4e,r)+e;
        int c2=rotateLeft(c,10); int[] rArray={a2,c2}; return rArray;
    }

    /**
     * Writes x as four bytes, lowest byte first; 0x04030201 becomes 01 02 03 04 at out[outOff].
     */
    public static void         writeIntLittleEndian(int x,byte[] out,int outOff)
    {
        out[outOff+3]=(byte)((x>>>24)&0xFF);
        out[outOff+2]=(byte)((x>>>16)&0xFF);
        out[outOff+1]=(byte)((x>>> 8)&0xFF);
        out[outOff  ]=(byte)( x      &0xFF);
    }

    // two parallel lines of five rounds each, merged into the state at the end
    public final void                processBlock(int[] x)
    {
        // The unsuffixed variables run the left line and the variables ending in 2 run the right
        // line; both start from the same five state words.
        int a ,b ,c ,d ,e ,a2 ,b2 ,c2 ,d2 ,e2 ;
        a=a2=state[0];
        b=b2=state[1];
        c=c2=state[2];
        d=d2=state[3];
        e=e2=state[4];
        int[] r ;
        // From each step to the next, the five variables are passed one position later, so a
        // different variable takes the a and c role on each call and the rotation lines up again
        // after five steps. The word order and shift amounts in each group of sixteen fix the
        // result.
        r=stepXorA(a,b,c,d,e,x[ 0],11);a =r[0];c =r[1];
        r=stepXorA(e,a,b,c,d,x[ 1],14);e =r[0];b =r[1];
        r=stepXorA(d,e,a,b,c,x[ 2],15);d =r[0];a =r[1];
        r=stepXorA(c,d,e,a,b,x[ 3],12);c =r[0];e =r[1];
        r=stepXorA(b,c,d,e,a,x[ 4], 5);b =r[0];d =r[1];
        r=stepXorA(a,b,c,d,e,x[ 5], 8);a =r[0];c =r[1];
        r=stepXorA(e,a,b,c,d,x[ 6], 7);e =r[0];b =r[1];
        r=stepXorA(d,e,a,b,c,x[ 7], 9);d =r[0];a =r[1];
        r=stepXorA(c,d,e,a,b,x[ 8],11);c =r[0];e =r[1];
        r=stepXorA(b,c,d,e,a,x[ 9],13);b =r[0];d =r[1];
        r=stepXorA(a,b,c,d,e,x[10],14);a =r[0];c =r[1];
        r=stepXorA(e,a,b,c,d,x[11],15);e =r[0];b =r[1];
        r=stepXorA(d,e,a,b,c,x[12], 6);d =r[0];a =r[1];
        r=stepXorA(c,d,e,a,b,x[13], 7);c =r[0];e =r[1];
        r=stepXorA(b,c,d,e,a,x[14], 9);b =r[0];d =r[1];
        r=stepXorA(a,b,c,d,e,x[15], 8);a =r[0];c =r[1];
        // Each later group of sixteen left-line steps uses a different mix and constant, and reads
        // x in a permuted order.
        r=stepMajorA(e,a,b,c,d,x[ 7], 7);e =r[0];b =r[1];
        r=stepMajorA(d,e,a,b,c,x[ 4], 6);d =r[0];a =r[1];
        r=stepMajorA(c,d,e,a,b,x[13], 8);c =r[0];e =r[1];
        r=stepMajorA(b,c,d,e,a,x[ 1],13);b =r[0];d =r[1];
        r=stepMajorA(a,b,c,d,e,x[10],11);a =r[0];c =r[1];
        r=stepMajorA(e,a,b,c,d,x[ 6], 9);e =r[0];b =r[1];
        r=stepMajorA(d,e,a,b,c,x[15], 7);d =r[0];a =r[1];
        r=stepMajorA(c,d,e,a,b,x[ 3],15);c =r[0];e =r[1];
        r=stepMajorA(b,c,d,e,a,x[12], 7);b =r[0];d =r[1];
        r=stepMajorA(a,b,c,d,e,x[ 0],12);a =r[0];c =r[1];
        r=stepMajorA(e,a,b,c,d,x[ 9],15);e =r[0];b =r[1];
        r=stepMajorA(d,e,a,b,c,x[ 5], 9);d =r[0];a =r[1];
        r=stepMajorA(c,d,e,a,b,x[ 2],11);c =r[0];e =r[1];
        r=stepMajorA(b,c,d,e,a,x[14], 7);b =r[0];d =r[1];
        r=stepMajorA(a,b,c,d,e,x[11],13);a =r[0];c =r[1];
        r=stepMajorA(e,a,b,c,d,x[ 8],12);e =r[0];b =r[1];

        r=stepNotOrB(d,e,a,b,c,x[ 3],11);d =r[0];a =r[1];
        r=stepNotOrB(c,d,e,a,b,x[10],13);c =r[0];e =r[1];
        r=stepNotOrB(b,c,d,e,a,x[14], 6);b =r[0];d =r[1];
        r=stepNotOrB(a,b,c,d,e,x[ 4], 7);a =r[0];c =r[1];
        r=stepNotOrB(e,a,b,c,d,x[ 9],14);e =r[0];b =r[1];
        r=stepNotOrB(d,e,a,b,c,x[15], 9);d =r[0];a =r[1];
        r=stepNotOrB(c,d,e,a,b,x[ 8],13);c =r[0];e =r[1];
        r=stepNotOrB(b,c,d,e,a,x[ 1],15);b =r[0];d =r[1];
        r=stepNotOrB(a,b,c,d,e,x[ 2],14);a =r[0];c =r[1];
        r=stepNotOrB(e,a,b,c,d,x[ 7], 8);e =r[0];b =r[1];
        r=stepNotOrB(d,e,a,b,c,x[ 0],13);d =r[0];a =r[1];
        r=stepNotOrB(c,d,e,a,b,x[ 6], 6);c =r[0];e =r[1];
        r=stepNotOrB(b,c,d,e,a,x[13], 5);b =r[0];d =r[1];
        r=stepNotOrB(a,b,c,d,e,x[11],12);a =r[0];c =r[1];
        r=stepNotOrB(e,a,b,c,d,x[ 5], 7);e =r[0];b =r[1];
        r=stepNotOrB(d,e,a,b,c,x[12], 5);d =r[0];a =r[1];

        r=stepChooseA(c,d,e,a,b,x[ 1],11);c =r[0];e =r[1];
        r=stepChooseA(b,c,d,e,a,x[ 9],12);b =r[0];d =r[1];
        r=stepChooseA(a,b,c,d,e,x[11],14);a =r[0];c =r[1];
        r=stepChooseA(e,a,b,c,d,x[10],15);e =r[0];b =r[1];
        r=stepChooseA(d,e,a,b,c,x[ 0],14);d =r[0];a =r[1];
        r=stepChooseA(c,d,e,a,b,x[ 8],15);c =r[0];e =r[1];
        r=stepChooseA(b,c,d,e,a,x[12], 9);b =r[0];d =r[1];
        r=stepChooseA(a,b,c,d,e,x[ 4], 8);a =r[0];c =r[1];
        r=stepChooseA(e,a,b,c,d,x[13], 9);e =r[0];b =r[1];
        r=stepChooseA(d,e,a,b,c,x[ 3],14);d =r[0];a =r[1];
        r=stepChooseA(c,d,e,a,b,x[ 7], 5);c =r[0];e =r[1];
        r=stepChooseA(b,c,d,e,a,x[15], 6);b =r[0];d =r[1];
        r=stepChooseA(a,b,c,d,e,x[14], 8);a =r[0];c =r[1];
        r=stepChooseA(e,a,b,c,d,x[ 5], 6);e =r[0];b =r[1];
        r=stepChooseA(d,e,a,b,c,x[ 6], 5);d =r[0];a =r[1];
        r=stepChooseA(c,d,e,a,b,x[ 2],12);c =r[0];e =r[1];

        r=stepXorNotB(b,c,d,e,a,x[ 4], 9);b =r[0];d =r[1];
        r=stepXorNotB(a,b,c,d,e,x[ 0],15);a =r[0];c =r[1];
        r=stepXorNotB(e,a,b,c,d,x[ 5], 5);e =r[0];b =r[1];
        r=stepXorNotB(d,e,a,b,c,x[ 9],11);d =r[0];a =r[1];
        r=stepXorNotB(c,d,e,a,b,x[ 7], 6);c =r[0];e =r[1];
        r=stepXorNotB(b,c,d,e,a,x[12], 8);b =r[0];d =r[1];
        r=stepXorNotB(a,b,c,d,e,x[ 2],13);a =r[0];c =r[1];
        r=stepXorNotB(e,a,b,c,d,x[10],12);e =r[0];b =r[1];
        r=stepXorNotB(d,e,a,b,c,x[14], 5);d =r[0];a =r[1];
        r=stepXorNotB(c,d,e,a,b,x[ 1],12);c =r[0];e =r[1];
        r=stepXorNotB(b,c,d,e,a,x[ 3],13);b =r[0];d =r[1];
        r=stepXorNotB(a,b,c,d,e,x[ 8],14);a =r[0];c =r[1];
        r=stepXorNotB(e,a,b,c,d,x[11],11);e =r[0];b =r[1];
        r=stepXorNotB(d,e,a,b,c,x[ 6], 8);d =r[0];a =r[1];
        r=stepXorNotB(c,d,e,a,b,x[15], 5);c =r[0];e =r[1];
        r=stepXorNotB(b,c,d,e,a,x[13], 6);b =r[0];d =r[1];


        // Right line: it uses the same sixteen words as the left line, with its own word order,
        // shifts, mixes and constants.
        r=stepXorNotA(a2,b2,c2,d2,e2,x[ 5], 8);a2=r[0];c2=r[1];
        r=stepXorNotA(e2,a2,b2,c2,d2,x[14], 9);e2=r[0];b2=r[1];
        r=stepXorNotA(d2,e2,a2,b2,c2,x[ 7], 9);d2=r[0];a2=r[1];
        r=stepXorNotA(c2,d2,e2,a2,b2,x[ 0],11);c2=r[0];e2=r[1];
        r=stepXorNotA(b2,c2,d2,e2,a2,x[ 9],13);b2=r[0];d2=r[1];
        r=stepXorNotA(a2,b2,c2,d2,e2,x[ 2],15);a2=r[0];c2=r[1];
        r=stepXorNotA(e2,a2,b2,c2,d2,x[11],15);e2=r[0];b2=r[1];
        r=stepXorNotA(d2,e2,a2,b2,c2,x[ 4], 5);d2=r[0];a2=r[1];
        r=stepXorNotA(c2,d2,e2,a2,b2,x[13], 7);c2=r[0];e2=r[1];
        r=stepXorNotA(b2,c2,d2,e2,a2,x[ 6], 7);b2=r[0];d2=r[1];
        r=stepXorNotA(a2,b2,c2,d2,e2,x[15], 8);a2=r[0];c2=r[1];
        r=stepXorNotA(e2,a2,b2,c2,d2,x[ 8],11);e2=r[0];b2=r[1];
        r=stepXorNotA(d2,e2,a2,b2,c2,x[ 1],14);d2=r[0];a2=r[1];
        r=stepXorNotA(c2,d2,e2,a2,b2,x[10],14);c2=r[0];e2=r[1];
        r=stepXorNotA(b2,c2,d2,e2,a2,x[ 3],12);b2=r[0];d2=r[1];
        r=stepXorNotA(a2,b2,c2,d2,e2,x[12], 6);a2=r[0];c2=r[1];

        r=stepChooseB(e2,a2,b2,c2,d2,x[ 6], 9);e2=r[0];b2=r[1];
        r=stepChooseB(d2,e2,a2,b2,c2,x[11],13);d2=r[0];a2=r[1];
        r=stepChooseB(c2,d2,e2,a2,b2,x[ 3],15);c2=r[0];e2=r[1];
        r=stepChooseB(b2,c2,d2,e2,a2,x[ 7], 7);b2=r[0];d2=r[1];
        r=stepChooseB(a2,b2,c2,d2,e2,x[ 0],12);a2=r[0];c2=r[1];
        r=stepChooseB(e2,a2,b2,c2,d2,x[13], 8);e2=r[0];b2=r[1];
        r=stepChooseB(d2,e2,a2,b2,c2,x[ 5], 9);d2=r[0];a2=r[1];
        r=stepChooseB(c2,d2,e2,a2,b2,x[10],11);c2=r[0];e2=r[1];
        r=stepChooseB(b2,c2,d2,e2,a2,x[14], 7);b2=r[0];d2=r[1];
        r=stepChooseB(a2,b2,c2,d2,e2,x[15], 7);a2=r[0];c2=r[1];
        r=stepChooseB(e2,a2,b2,c2,d2,x[ 8],12);e2=r[0];b2=r[1];
        r=stepChooseB(d2,e2,a2,b2,c2,x[12], 7);d2=r[0];a2=r[1];
        r=stepChooseB(c2,d2,e2,a2,b2,x[ 4], 6);c2=r[0];e2=r[1];
        r=stepChooseB(b2,c2,d2,e2,a2,x[ 9],15);b2=r[0];d2=r[1];
        r=stepChooseB(a2,b2,c2,d2,e2,x[ 1],13);a2=r[0];c2=r[1];
        r=stepChooseB(e2,a2,b2,c2,d2,x[ 2],11);e2=r[0];b2=r[1];

        r=stepNotOrA(d2,e2,a2,b2,c2,x[15], 9);d2=r[0];a2=r[1];
        r=stepNotOrA(c2,d2,e2,a2,b2,x[ 5], 7);c2=r[0];e2=r[1];
        r=stepNotOrA(b2,c2,d2,e2,a2,x[ 1],15);b2=r[0];d2=r[1];
        r=stepNotOrA(a2,b2,c2,d2,e2,x[ 3],11);a2=r[0];c2=r[1];
        r=stepNotOrA(e2,a2,b2,c2,d2,x[ 7], 8);e2=r[0];b2=r[1];
        r=stepNotOrA(d2,e2,a2,b2,c2,x[14], 6);d2=r[0];a2=r[1];
        r=stepNotOrA(c2,d2,e2,a2,b2,x[ 6], 6);c2=r[0];e2=r[1];
        r=stepNotOrA(b2,c2,d2,e2,a2,x[ 9],14);b2=r[0];d2=r[1];
        r=stepNotOrA(a2,b2,c2,d2,e2,x[11],12);a2=r[0];c2=r[1];
        r=stepNotOrA(e2,a2,b2,c2,d2,x[ 8],13);e2=r[0];b2=r[1];
        r=stepNotOrA(d2,e2,a2,b2,c2,x[12], 5);d2=r[0];a2=r[1];
        r=stepNotOrA(c2,d2,e2,a2,b2,x[ 2],14);c2=r[0];e2=r[1];
        r=stepNotOrA(b2,c2,d2,e2,a2,x[10],13);b2=r[0];d2=r[1];
        r=stepNotOrA(a2,b2,c2,d2,e2,x[ 0],13);a2=r[0];c2=r[1];
        r=stepNotOrA(e2,a2,b2,c2,d2,x[ 4], 7);e2=r[0];b2=r[1];
        r=stepNotOrA(d2,e2,a2,b2,c2,x[13], 5);d2=r[0];a2=r[1];

        r=stepMajorB(c2,d2,e2,a2,b2,x[ 8],15);c2=r[0];e2=r[1];
        r=stepMajorB(b2,c2,d2,e2,a2,x[ 6], 5);b2=r[0];d2=r[1];
        r=stepMajorB(a2,b2,c2,d2,e2,x[ 4], 8);a2=r[0];c2=r[1];
        r=stepMajorB(e2,a2,b2,c2,d2,x[ 1],11);e2=r[0];b2=r[1];
        r=stepMajorB(d2,e2,a2,b2,c2,x[ 3],14);d2=r[0];a2=r[1];
        r=stepMajorB(c2,d2,e2,a2,b2,x[11],14);c2=r[0];e2=r[1];
        r=stepMajorB(b2,c2,d2,e2,a2,x[15], 6);b2=r[0];d2=r[1];
        r=stepMajorB(a2,b2,c2,d2,e2,x[ 0],14);a2=r[0];c2=r[1];
        r=stepMajorB(e2,a2,b2,c2,d2,x[ 5], 6);e2=r[0];b2=r[1];
        r=stepMajorB(d2,e2,a2,b2,c2,x[12], 9);d2=r[0];a2=r[1];
        r=stepMajorB(c2,d2,e2,a2,b2,x[ 2],12);c2=r[0];e2=r[1];
        r=stepMajorB(b2,c2,d2,e2,a2,x[13], 9);b2=r[0];d2=r[1];
        r=stepMajorB(a2,b2,c2,d2,e2,x[ 9],12);a2=r[0];c2=r[1];
        r=stepMajorB(e2,a2,b2,c2,d2,x[ 7], 5);e2=r[0];b2=r[1];
        r=stepMajorB(d2,e2,a2,b2,c2,x[10],15);d2=r[0];a2=r[1];
        r=stepMajorB(c2,d2,e2,a2,b2,x[14], 8);c2=r[0];e2=r[1];

        r=stepXorB(b2,c2,d2,e2,a2,x[12], 8);b2=r[0];d2=r[1];
        r=stepXorB(a2,b2,c2,d2,e2,x[15], 5);a2=r[0];c2=r[1];
        r=stepXorB(e2,a2,b2,c2,d2,x[10],12);e2=r[0];b2=r[1];
        r=stepXorB(d2,e2,a2,b2,c2,x[ 4], 9);d2=r[0];a2=r[1];
        r=stepXorB(c2,d2,e2,a2,b2,x[ 1],12);c2=r[0];e2=r[1];
        r=stepXorB(b2,c2,d2,e2,a2,x[ 5], 5);b2=r[0];d2=r[1];
        r=stepXorB(a2,b2,c2,d2,e2,x[ 8],14);a2=r[0];c2=r[1];
        r=stepXorB(e2,a2,b2,c2,d2,x[ 7], 6);e2=r[0];b2=r[1];
        r=stepXorB(d2,e2,a2,b2,c2,x[ 6], 8);d2=r[0];a2=r[1];
        r=stepXorB(c2,d2,e2,a2,b2,x[ 2],13);c2=r[0];e2=r[1];
        r=stepXorB(b2,c2,d2,e2,a2,x[13], 6);b2=r[0];d2=r[1];
        r=stepXorB(a2,b2,c2,d2,e2,x[14], 5);a2=r[0];c2=r[1];
        r=stepXorB(e2,a2,b2,c2,d2,x[ 0],15);e2=r[0];b2=r[1];
        r=stepXorB(d2,e2,a2,b2,c2,x[ 3],13);d2=r[0];a2=r[1];
        r=stepXorB(c2,d2,e2,a2,b2,x[ 9],11);c2=r[0];e2=r[1];
        r=stepXorB(b2,c2,d2,e2,a2,x[11],11);b2=r[0];d2=r[1];

        // New state[0] is parked in d2 because state[4] below still needs the old state[0];
        // writing state[0] here would corrupt that sum.
        d2=(state[1]+c+d2);
        state[1]=(state[2]+d+e2);
        state[2]=(state[3]+e+a2);
        state[3]=(state[4]+a+b2);
        state[4]=(state[0]+b+c2);
        // Each new word is an old word shifted one position, plus one left-line value and one
        // right-line value, all added modulo 2^32.
        state[0]=d2;
    }
}
