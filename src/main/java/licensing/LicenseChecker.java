/*
 * Checks license keys in two ways: verifyLicense decodes a 128-hex-digit key string and checks its
 * parts, type byte, class number, host binding and day count. loadLicense finds a license file,
 * reads one bracketed section of key=value lines, and checks its '@' key against a system entry
 * chosen by the host key. describeFailure runs loadLicense for the licenseFile section, retrying a
 * class-specific section when needed, and turns a nonzero code into a RuntimeException message;
 * for some accepted key types it returns a generated hex key instead. checkOrThrow calls
 * verifyLicense on a supplied string and falls back to describeFailure only when that fails. The
 * static licensePath caches the located file so later loads skip the search.
 */
package licensing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

import app.format.IntTripleFormatter;
import app.format.LicenseKeys;

public class LicenseChecker extends LicenseKeys {

   /** path of the license file, once found */
   public static String licensePath;

   /**
    * Section name passed to loadLicense by describeFailure; it is also the base of a
    * class-specific section such as this name plus \12.
    */
   public final static String licenseFile = IntTripleFormatter.formatTriple08(487, 27, 77);

   /**
    * initialize the key
    * @param key .. key to initialize
    */
   public static void initKey( byte[] key )
   {
      // Writes indices 0 to 15, so callers must pass at least 16 bytes; addToKeyBytes then
      // finishes the key.
      key[ 0] = (byte) 'K';
      key[ 1] = (byte) 'E';
      key[ 2] = (byte) 'Y';
      key[ 3] = (byte) '_';
      key[ 4] = (byte) 'P';
      key[ 5] = (byte) 'L';
      key[ 6] = (byte) 'A';
      key[ 7] = (byte) 'C';
      key[ 8] = (byte) 'E';
      key[ 9] = (byte) 'H';
      key[10] = (byte) 'O';
      key[11] = (byte) 'L';
      key[12] = (byte) 'D';
      key[13] = (byte) 'E';
      key[14] = (byte) 'R';
      key[15] = (byte) '_';
      addToKeyBytes( key, (byte)'G', (byte)'V' );
   }

   /**
    * verify hexadecimal license key
    * @param vtype .. class number expected in the license, 0 accepts any
    * @return 0 or error code
    */
   public static int verifyLicense( int vtype, Class clazz, byte[] license )
   {
      // Codes: 18 no key or a non-hex digit, 17 too short, 10 unknown type, 11 class mismatch, 20
      // host mismatch, 21 neither type V nor '2' at position 3, plus whatever checkKey and
      // checkExpiry return; a key failing the day test throws instead.
      int rc = 0;

      // check license file
      if( license == null )
      {
         // license file not found
         return 18;
      }

      // initKey fills the first 16 bytes of this 17-byte array.
      byte[] key = new byte[17];
      initKey( key );
      byte b;

      // check length
      int license_len = license.length - 1; // remove terminating NUL
      // Callers append a NUL, so a full 128-digit key arrives as 129 bytes and passes with
      // license_len 128; characters beyond the first 128 digits are ignored.
      if( license_len < 128 )
      {
         // invalid key str length
         return 17;
      }

      // extract keys
      for( int i = 0; i < 64; ++i )
      {
         // Decodes in place: byte i is rebuilt from the hex digits at 2i and 2i+1, which are read
         // before being overwritten because 2i >= i. Example: '3','A' gives (3 << 4) + 10 = 58.
         // Only digits and uppercase A-F are accepted.
         b = license[2 * i];

         // transform hex digits into two values
         if( b >= (byte)'0' && b <= (byte)'9' )
         {
            b -= (byte)'0';
            license[i] = (byte)( b << 4 );
         }
         else if( b >= (byte)'A' && b <= (byte)'F' )
         {
            b -= (byte)'A';
            license[i] = (byte)( ( b + 10 ) << 4 );
         }
         else
         {
            // A non-hex character zeroes the buffer so license[0] is 0 below and the method
            // returns 18.
            for( int j = 0; j < 128; ++j ) license[j] = (byte)0;
            break;
         }
         b = license[2 * i + 1];
         if( b >= (byte)'0' && b <= (byte)'9' )
         {
            b -= (byte)'0';
            license[i] += (byte)b;
         }
         else if( b >= (byte)'A' && b <= (byte)'F' )
         {
            b -= (byte)'A';
            license[i] += (byte)( b + 10 );
         }
         else
         {
            for( int j = 0; j < 128; ++j ) license[j] = (byte)0;
            break;
         }
      }
      // Terminates the 64 decoded bytes; the caller's array is changed by this decoding.
      license[64] = 0;

      if( license[0] != 0 )
      {
         byte[] lic_key_str = new byte[40];
         byte[] sys_key_str = new byte[9];
         byte[] chk_key_str = new byte[16];

         // separate keys
         for( int i = 0; i < 40; i++ ) lic_key_str[i] = license[i];
         for( int i = 40; i < 49; i++ ) sys_key_str[ i - 40 ] = license[ i ];
         for( int i = 50; i < 62; i++ ) chk_key_str[ i - 50 ] = license[ i ];

         // verify license key
         rc = LicenseKeys.checkKey( lic_key_str, sys_key_str, chk_key_str,
                                    key );
         if( rc == 0 )
         {
            // Byte 5 holds the key type; for F and C, bytes 6 and 7 are read as two decimal digits
            // giving the class, e.g. '0','7' gives 7, and vtype 0 skips the class test.
            switch( LicenseKeys.toUpperByte( license[5] ) )
            {
            case 'F':
            case 'C':
               if( vtype != 0 &&
                   vtype != (license[6]-'0')*10+(license[7]-'0') )
               {
                  rc = 11;   // class error
               }
               else
               {
                  rc = 0;
               }
               break;
            case 'X':
               // Type X is bound to one machine: the first 8 bytes of deriveHostKey must equal
               // decoded bytes 40-47, or rc is 20.
               String sk = LicenseKeys.deriveHostKey();
               byte[] systemInf = sk.getBytes();
               for( int i = 0; i < 8; ++i )
               {
                  if( systemInf[i] != license[i+40] )
                  {
                     // system id error
                     rc = 20;
                     break;
                  }
               }
               if( rc == 0 )
               {
                  rc = LicenseKeys.checkExpiry( license );
               }
               break;
            case 'Z':
               // Type Z gets the expiry check only, with no host test.
               rc = LicenseKeys.checkExpiry( license );
               break;
            case 'A':
            case 'B':
            case 'D':
            case 'V':
               // Types A, B, D and V need no further test at this step.
               rc = 0;
               break;
            default:
               // key type error
               rc = 10;
               break;
            }
         }
      }
      else
      {
         rc = 18;
      }

      /* accept only type 'V' keys or keys with '2' at position 3 */
      if( rc == 0 )
      {
         // Applies after the type-specific tests, so an accepted F, C, X or Z key is still refused
         // with 21 unless its type is V or byte 3 is '2'.
         if( LicenseKeys.toUpperByte( license[5] ) == (byte)'V' ||
             LicenseKeys.toUpperByte( license[3] ) == (byte)'2' )
         {
            rc = 0;
         }
         else
         {
            rc = 21;
         }
      }

      /* check expiry */
      if( rc == 0 )
      {
         int rcd = 0;
         b = LicenseKeys.toUpperByte( license[5] );
         // The day test runs only for types isTypeDEFG accepts; a daysSince2000 value below 8070
         // sets rcd to 13.
         if( LicenseKeys.isTypeDEFG( b ) )
         {
            if( 8070 > LicenseKeys.daysSince2000( license ) )
            {
               rcd = 13;
            }
         }
         if( rcd != 0 )
         {
            // This failure is reported by exception, not return code; the message carries the day
            // count, the 8070 threshold, the letter 'A'+13 = 'N' and the host key.
            int days = LicenseKeys.daysSince2000( license );
            String sk = LicenseKeys.deriveHostKey();
            String msg = IntTripleFormatter.formatTriple08(48, 25, 77);
            if( clazz != null )
            {
               msg = new StringBuilder(msg).append(" (")
                                           .append(clazz.getName())
                                           .append(IntTripleFormatter.formatTriple08(73, 7, 24))
                                           .toString();
            }
            msg = new StringBuilder(msg).append(IntTripleFormatter.formatTriple08(80, 92, 12))
                                        .append(days)
                                        .append(IntTripleFormatter.formatTriple08(172, 40, 95))
                                        .append(8070)
                                        .append(IntTripleFormatter.formatTriple08(212, 10, 33))
                                        .append(IntTripleFormatter.formatTriple08(222, 86, 57))
                                        .append(IntTripleFormatter.formatTriple08(308, 62, 43))
                                        .append((char)('A' + rcd))
                                        .append(IntTripleFormatter.formatTriple08(370, 9, 94))
                                        .append(sk)
                                        .append("].")
                                        .toString();
            throw new RuntimeException( msg );
         }
         else
         {
            // rcd can only be 0 here, so an accepted key returns 0.
            rc = rcd;
         }
      }

      return rc;
   }

   /**
    * load the license of the given section and check it
    * @return 0 or error code
    */
   public static int loadLicense( String flags_path,
                                  byte[] vendor,
                                  int vtype,
                                  String[] prt_id_str,
                                  byte[][] license )
      throws java.io.IOException
   {
      Hashtable<String,String> flags = null;

      // Starts as '*' followed by NUL; it is replaced by the host key unless the key type is B or
      // Z.
      byte[] sk = new byte[ 12 + 8 ];
      sk[ 0] = (byte) '*';
      sk[ 1] = (byte) 0;

      String flags_path_str;
      InputStreamReader fileReader = null;
      // Reuses the path found by an earlier call as long as that file still exists.
      if( licensePath != null && (new File(licensePath)).exists() )
      {
         flags_path_str = licensePath;
      }
      else
      {
         // Without a cached path, the file is sought beside the location this class was loaded
         // from: the class resource URL is cut at the jar separator '!' and then at the last '/'
         // before a fixed marker, giving a directory to which a file name is appended.
         String name = "/" + LicenseChecker.class.getName().replace('.', '/') + IntTripleFormatter.formatTriple08(388, 6, 13);
         URL url = LicenseChecker.class.getResource(name);
         if( url != null )
         {
            String str = url.getFile();
            int    offs = 0;
            // Skips a five-character prefix when present so the rest can be used as a file path.
            if( str.startsWith(IntTripleFormatter.formatTriple08(394, 5, 127)) )
               offs = 5;
            int ofs2 = str.indexOf("!");
            if( ofs2 < 0 ) ofs2 = str.length();
            int ofs1 = str.lastIndexOf(IntTripleFormatter.formatTriple08(399, 14, 20), ofs2);
            if( ofs1 < 0 ) ofs1 = str.lastIndexOf(IntTripleFormatter.formatTriple08(413, 10, 101), str.length());
            if( ofs1 < 0 ) ofs1 = str.lastIndexOf(name, str.length());
            // When no marker matches, the whole URL string is searched, and its last '/' marks the
            // directory.
            if( ofs1 < 0 ) ofs1 = str.length();
            ofs1 = str.lastIndexOf("/", ofs1);
            if( ofs1 < 0 )
            {
               licensePath = null;
               flags_path_str = null;
            }
            else
            {
               str = str.substring(offs, ofs1) + IntTripleFormatter.formatTriple08(423, 10, 14);
               // URL decoding turns escapes such as %20 back into characters before the existence
               // test.
               File f = new File( URLDecoder.decode( str ) );
               if( f.exists() )
               {
                  licensePath = f.getAbsolutePath();
                  flags_path_str = licensePath;
               }
               else
               {
                  // Second location: a directory named by a system property, with two fixed path
                  // segments appended.
                  str = System.getProperty(IntTripleFormatter.formatTriple08(433, 9, 25));
                  if( str == null )
                  {
                     licensePath = null;
                     flags_path_str = null;
                  }
                  else
                  {
                     String fs = File.separator;
                     // Adds a separator only when the property value lacks a trailing one.
                     if( !str.endsWith(fs) ) str += fs;
                     str += IntTripleFormatter.formatTriple08(442, 10, 54) + fs + IntTripleFormatter.formatTriple08(452, 9, 3);
                     f = new File( URLDecoder.decode( str ) );
                     if( !f.exists() )
                     {
                        licensePath = null;
                        flags_path_str = null;
                     }
                     else
                     {
                        licensePath = f.getAbsolutePath();
                        flags_path_str = licensePath;
                     }
                  }
               }
            }
         }
         else
         {
            licensePath = null;
            flags_path_str = null;
         }
      }
      if( flags_path_str == null )
      {
         // With no file found, falls back to a class path resource; a missing class loader or
         // resource leads to code 6.
         ClassLoader loader = LicenseChecker.class.getClassLoader();
         InputStream in = loader == null ? null :
            loader.getResourceAsStream(IntTripleFormatter.formatTriple08(379, 9, 119));
         fileReader = in == null ? null : new InputStreamReader(in);
      }
      else
      {
         fileReader = new FileReader( flags_path_str );
      }

      if( fileReader == null )
      {
         return 6;
      }
      else
      {
         flags = new Hashtable<String,String>();
         BufferedReader reader = new BufferedReader( fileReader );
         String line;
         try
         {
            // The header is a fixed prefix, flags_path and ']'; lines are skipped until one equals
            // it exactly, and code 6 is returned if none does.
            String propertyId = IntTripleFormatter.formatTriple08(461, 20, 49) + flags_path + "]";
            do
            {
               line = reader.readLine();
            }
            while( line != null && !line.equals(propertyId) );
            if( line == null )
            {
               return 6;
            }
            do
            {
               // Reads pairs until end of file or an empty line; the text before '=' becomes the
               // map key and the text after it the value, both stripped of surrounding double
               // quotes, and a repeated key keeps its last value. A line without '=' makes
               // substring throw StringIndexOutOfBoundsException.
               line = reader.readLine();
               if( line == null || line.length() == 0 ) break;
               int ix = line.indexOf( '=' );
               String v = line.substring( 0, ix );
               String k = line.substring( ix + 1 );
               flags.put( trimChars( v, "\"" ),
                          trimChars( k, "\"" ) );
            }
            while( true );
         }
         finally
         {
            // Runs on every exit from the try, including the early return of 6.
            reader.close();
         }
         // The '@' entry carries the license key; without it the section counts as absent (code
         // 6).
         if( !flags.containsKey( "@" ) )
         {
            return 6;
         }
         prt_id_str[0] = flags.get("@");
         // A NUL is appended to match the terminated form verifyLicense also expects; a zero first
         // byte after normalizeKey yields code 7.
         license[0] = (prt_id_str[0] + (char)0).getBytes();
         /* test if key type is compatible with software type */
         LicenseKeys.normalizeKey( license[0], 0 );
         if( license[0][0] == 0 )
         {
            return 7;
         }
         boolean compat;
         // The type byte at position 5 must be one of the fourteen listed letters, otherwise code
         // 10.
         switch( (char)license[0][5] )
         {
         case 'A':
         case 'B':
         case 'C':
         case 'D':
         case 'E':
         case 'F':
         case 'G':
         case 'M':
         case 'P':
         case 'V':
         case 'S':
         case 'T':
         case 'Z':
         case 'X':
            compat = true;
            break;
         default:
            compat = false;
            break;
         }
         if( !compat )
         {
            // key type error
            return 10;
         }

         // When the section has this entry, an alternative license value is tried first with
         // verifyLicense and no class: success returns 0 at once, and failure falls through to the
         // '@' key. A missing value becomes null and yields 18 there, and verifyLicense can also
         // throw for a key failing its day test.
         if( flags.containsKey(IntTripleFormatter.formatTriple08(481, 3, 3)) )
         {
            String alt_license = flags.get(IntTripleFormatter.formatTriple08(484, 3, 24));
            if( verifyLicense( vtype, null, alt_license==null?null:(alt_license+(char)0).getBytes() ) == 0 )
            {
               return 0;
            }
         }

         // Types B and Z are not host-bound: sk stays '*' and the system entry is looked up under
         // '*'; other types use the first 8 characters of the host key as the lookup name.
         boolean wc_flag = license[0][5] == (byte)'B' ||
                           license[0][5] == (byte)'Z';
         if( wc_flag )
         {
            sk[1] = 0;
         }
         else
         {
            sk = LicenseKeys.deriveHostKey().getBytes();
         }
         byte[] sys_id_str;
         try
         {
            String sk_str = LicenseKeys.bytesToString( sk, 0, 8 );
            // Any lookup name starting with '*' is reduced to exactly '*', whatever bytes follow
            // it in the buffer.
            if( sk_str.charAt(0) == '*' ) sk_str = "*";
            String sys_id = flags.get( sk_str );
            if( sys_id == null )
            {
               /* system key data not found */
               return 8;
            }
            sys_id_str = (sys_id + (char)0).getBytes();
         }
         catch( Exception e )
         {
            return 8;
         }

         int rc;
         // In the wildcard case checkKey gets null in place of a system key.
         if( sk[0] == (byte)'*' )
         {
            rc = LicenseKeys.checkKey( license[0], null, sys_id_str, vendor );
         }
         else
         {
            rc = LicenseKeys.checkKey( license[0], sk, sys_id_str, vendor );
         }

         /* accept only type 'V' keys or keys with '2' at position 3 */
         if( rc == 0 )
         {
            // Same V-or-'2' rule as verifyLicense; a refused key returns 21 directly.
            if( LicenseKeys.toUpperByte( license[0][5] ) == (byte)'V' ||
                LicenseKeys.toUpperByte( license[0][3] ) == (byte)'2' )
            {
               rc = 0;
            }
            else
            {
               rc = 21;
            }
            if( rc != 0 )
            {
               return rc;
            }
         }

         /* check expiry */
         if( rc == 0 )
         {
            int rcd;
            byte b = LicenseKeys.toUpperByte( license[0][5] );
            // Unlike verifyLicense, a key failing the day test returns 14 instead of throwing;
            // describeFailure words 14 itself.
            if( LicenseKeys.isTypeDEFG( b ) &&
                8070 > LicenseKeys.daysSince2000( license[0] ) )
            {
               rcd = 14;
            }
            else
            {
               rcd = 0;
            }
            if( rcd != 0 )
            {
               return rcd;
            }
            rc = rcd;
         }

         // A nonzero rc here can only come from checkKey, and it is reported as 8 whatever value
         // checkKey gave.
         if( rc != 0 )
         {
            /* the key check failed */
            return 8;
         }
         else
         {
            // A fully accepted key still goes through checkExpiry, whose code is returned as is.
            return LicenseKeys.checkExpiry( license[0] );
         }
      }
   }

   public static String describeFailure( int vtype, Class clazz, int[] error )
      throws java.io.IOException
   {
      // Returns null or a generated key string when the file license is accepted, and throws
      // RuntimeException otherwise; error[0] receives the code before any throw.
      int rc = 0;
      String[] prt_id_str = new String[1];

      String extra_path = licenseFile;

      String msg = IntTripleFormatter.formatTriple08(514, 25, 120);
      if( clazz != null ) msg += " (" + clazz.getName() + IntTripleFormatter.formatTriple08(539, 11, 67);
      msg += ". ";

      // Vendor key passed through loadLicense to checkKey; it is built like initKey's key and
      // finished by addToKeyBytes.
      byte[] vendor = { (byte)'V', (byte)'E', (byte)'N', (byte)'D', (byte)'O', (byte)'R', (byte)'_',
                        (byte)'P', (byte)'L', (byte)'A', (byte)'C', (byte)'E', (byte)'H', (byte)'O',
                        (byte)'L', (byte)'D' };
      addToKeyBytes( vendor, (byte)'G', (byte)'V' );

      byte[][] tmp_lat_ll = new byte[1][];

      // vtype -1 loads the base section only; any other value may retry a class-specific section.
      if( vtype == -1 )
      {
         rc = loadLicense( extra_path, vendor, vtype, prt_id_str, tmp_lat_ll );
      }
      else
      {
         rc = loadLicense( extra_path, vendor, vtype, prt_id_str, tmp_lat_ll );
         // Retries when isTypeXZ accepts the type and the class digits in bytes 6 and 7 differ
         // from vtype; e.g. vtype 12 with digits '0','5' gives 5, so the section licenseFile + \12
         // is loaded.
         if( rc == 0 && tmp_lat_ll[0] != null &&
             LicenseKeys.isTypeXZ(tmp_lat_ll[0][5]) &&
             vtype != (tmp_lat_ll[0][6]-'0')*10+(tmp_lat_ll[0][7]-'0') )
         {
            extra_path = extra_path + "\\" + vtype;
            rc = loadLicense( extra_path, vendor, vtype, prt_id_str, tmp_lat_ll );
            if( rc == 0 )
            {
               // In the class section the key must again pass isTypeXZ (else 10) and carry the
               // class digits (else 11); a missing section, code 6, also becomes 11.
               if( !LicenseKeys.isTypeXZ(tmp_lat_ll[0][5]) )
               {
                  rc = 10; // key type error
               }
               else if( vtype != (tmp_lat_ll[0][6]-'0')*10+(tmp_lat_ll[0][7]-'0') )
               {
                  rc = 11; // class error
               }
            }
            else if( rc == 6 )
            {
               // no section for this class
               rc = 11;
            }
         }
      }
      error[0] = rc;

      if( error[0] != 0 )
      {
         // Codes 8, 9 and 14 get specific wording, 14 with the key's day count and the 8070
         // threshold; any other code gets a generic text.
         switch( error[0] )
         {
            case 8:
               msg = new StringBuilder(msg).append(IntTripleFormatter.formatTriple08(550, 171, 73))
                                           .toString();
               break;
            case 9:
               msg = new StringBuilder(msg).append(IntTripleFormatter.formatTriple08(721, 211, 34))
                                           .toString();
               break;
            case 14:
            {
               int days = LicenseKeys.daysSince2000( tmp_lat_ll[0] );
               msg = new StringBuilder(msg).append(IntTripleFormatter.formatTriple08(932, 100, 95))
                                           .append(days)
                                           .append(IntTripleFormatter.formatTriple08(1032, 39, 6))
                                           .append(8070)
                                           .append(IntTripleFormatter.formatTriple08(1071, 84, 0))
                                           .toString();
            }
            break;
            default:
               msg = new StringBuilder(msg).append(IntTripleFormatter.formatTriple08(1155, 172, 17))
                                           .toString();
               break;
         }
         // The code becomes a letter, e.g. 8 gives 'I' and 14 gives 'O', and is followed by the
         // host key.
         char tc = (char)('A'+rc);
         String sk = LicenseKeys.deriveHostKey();
         msg = new StringBuilder(msg).append(IntTripleFormatter.formatTriple08(1327, 8, 101))
                                     .append(tc)
                                     .append(IntTripleFormatter.formatTriple08(1335, 10, 33))
                                     .append(sk)
                                     .append("].")
                                     .toString();
         throw new RuntimeException( msg );
      }
      else if( !LicenseKeys.isTypeCFGT(tmp_lat_ll[0][5]) )
      {
         char type = (char) tmp_lat_ll[0][5];
         boolean toolboxValidation = false;
         switch( type )
         {
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'F':
            case 'V':
            case 'Z':
               toolboxValidation = true;
               break;
            default:
               toolboxValidation = false;
               break;
         }
         if( toolboxValidation )
         {
            byte[] proper_key = new byte[16];
            initKey( proper_key );

            byte[] key_buf = new byte[129];
            // The '@' value plus a fixed suffix is normalized and combined with the host key in
            // the layout verifyLicense decodes: bytes 0-39 license, 40-47 host key, 50-61 from
            // encodeKey; bytes 48, 49, 62 and 63 stay 0.
            prt_id_str[0] += IntTripleFormatter.formatTriple08(1372, 44, 104);
            byte[] license = prt_id_str[0].getBytes();
            byte[] chk_key_str = LicenseKeys.deriveHostKey().getBytes();

            key_buf[0] = 0;

            LicenseKeys.normalizeKey( license, 0 );
            if( license[0] != 0 )
            {
               byte[] sys_key_str = LicenseKeys.encodeKey( license, chk_key_str, proper_key );
               for( int i = 0; i < 40; ++i )
               {
                  key_buf[i] = license[i];
               }
               for( int i = 40; i < 48; ++i )
               {
                  /* host key */
                  key_buf[i] = chk_key_str[i-40];
               }
               for( int i = 50; i < 62; ++i )
               {
                  key_buf[i] = sys_key_str[i-50];
               }

               /* hex encode the key */
               byte[] hexValues = {
                  (byte)'0',
                  (byte)'1',
                  (byte)'2',
                  (byte)'3',
                  (byte)'4',
                  (byte)'5',
                  (byte)'6',
                  (byte)'7',
                  (byte)'8',
                  (byte)'9',
                  (byte)'A',
                  (byte)'B',
                  (byte)'C',
                  (byte)'D',
                  (byte)'E',
                  (byte)'F' };
               // Expands from the end so each byte is read before positions 2i and 2i+1 overwrite
               // it; e.g. 0x3A becomes '3','A'.
               for( int i = 63; i >= 0; --i )
               {
                  byte b = key_buf[i];
                  key_buf[2*i+1] = hexValues[(int)( b & 15 )];
                  key_buf[2*i]   = hexValues[(int)( b >> 4 )];
               }
               key_buf[128] = 0;
            }
            return LicenseKeys.bytesToString( key_buf, 0, 128 );
         }
      }
      return null;
   }

   /**
    * Strips leading and trailing characters that appear in chars, e.g. a value wrapped in double
    * quotes loses both quotes; a string made only of such characters becomes empty, and an
    * untouched string is returned as the same object.
    */
   public static String trimChars( String str, String chars )
   {
      int str_len, i;
      char[] str_arr;

      str_arr = str.toCharArray();
      str_len = str_arr.length;
      for( i = 0; i < str_len && chars.indexOf(str_arr[i])>-1; i++ );
      // The i < str_len bound stops the trailing scan at the first kept character, so an
      // all-stripped string ends with i equal to str_len.
      for( ; i < str_len && chars.indexOf(str_arr[str_len-1])>-1; str_len--);
      if( i > 0 || str_len < str_arr.length )
      {
         str = str.substring( i, str_len );
      }
      return str;
   }

   /**
    * Checks the license.
    * @param license license string
    * @throws RuntimeException
    */
   public static void checkOrThrow( int vtype, Class clazz, String license )
   {
      // A NUL is appended for verifyLicense's length rule; a null license is passed as null and
      // yields 18.
      int rc = verifyLicense( vtype, clazz, license!=null?(license+"\0").getBytes():null );
      if( rc != 0 )
      {
         try
         {
            // On failure the license file is consulted: describeFailure throws its detailed
            // message, rethrown here as a plain RuntimeException with only that message. If the
            // file license is accepted, describeFailure returns normally and so does this method;
            // a RuntimeException from verifyLicense itself propagates unchanged.
            describeFailure( vtype, clazz, new int[1] );
         }
         catch( Exception e )
         {
            throw new RuntimeException(e.getMessage());
         }
      }
   }

}
