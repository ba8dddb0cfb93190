/*
 * Holds response fields with empty defaults: blank strings, a zero count, empty vectors, and data
 * and backup both set to the same shared empty array.
 */
package app.format;

import java.util.Vector;

public class ResponseData extends Base {
     public int count;
     public Vector items;
	public String label, text;
	public byte[] data;
	public Vector entries;
	public byte[] backup;
	
	public ResponseData()
	{
	   label="";
	   text="";
	   count=0;
		data=Environment2.EMPTY_BYTES;
	   items=new Vector();
	   entries=new Vector();
	   backup=data;
	}
	
		@Override
		public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
