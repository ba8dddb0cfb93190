/*
 * Interns substrings of a StringBuilder, so equal character ranges yield one shared String.
 * Entries live in a chained hash table with a power-of-two bucket count, indexed by a hash seeded
 * per instance. The table doubles whenever its entry count reaches its bucket count. The three
 * static helpers each pass their numbers to AddressUtils.decodeString with an empty first
 * argument.
 */
package app.format;

import app.format2.AddressUtils;

public class StringPool {
   public int seed;
   public Entry[] buckets;
   public int mask;
   public int size;

   public StringPool() {
      this.mask = 31;
      this.buckets = new Entry[this.mask + 1];
      // The time-based seed makes bucket placement differ between instances and runs.
      this.seed = (int)System.currentTimeMillis();
   }

   public String intern(StringBuilder source, int start, int end) {
      int len = end - start;
      // Empty or reversed ranges return "" and are not stored.
      if(len <= 0) {
         return "";
      } else {
         // Seeded hash over the length and characters of the range
         int hash = this.seed + len;
         hash += source.charAt(start) ^ hash << 7;

         for(int i = start + 1; i < end; ++i) {
            hash += source.charAt(i) ^ hash << 7;
         }

         // Folding the high bits downward makes the low bits, which mask selects, depend on the
         // whole hash.
         hash -= hash >> 17;
         hash -= hash >> 11;
         hash -= hash >> 5;
         Entry entry = this.buckets[this.mask & hash];

         while(entry != null) {
            // The hash is checked first, then the length, then each character, so entries that
            // collide in a bucket are told apart exactly.
            if(entry.hash == hash) {
               boolean match = false;
               String candidate = entry.value;
               if(len == candidate.length()) {
                  match = true;

                  for(int i = 0; i < len; ++i) {
                     if(candidate.charAt(i) != source.charAt(start + i)) {
                        match = false;
                        break;
                     }
                  }
               }

               if(match) {
                  return entry.value;
               }
            }

            entry = entry.next;
         }

         String token = source.substring(start, end);
         int bucket = hash & this.mask;
         // New entries are pushed onto the head of their chain.
         this.buckets[bucket] = new Entry(token, hash, this.buckets[bucket]);
         // Double the table once it is full
         if(this.size++ == this.mask) {
            int newMask = (this.mask << 1) + 1;
            Entry[] newBuckets = new Entry[newMask + 1];

            for(int i = 0; i < this.buckets.length; ++i) {
               Entry current = this.buckets[i];

               while(current != null) {
                  // Entries keep their stored hash, so they move without being rehashed; a chain's
                  // order may reverse in the move.
                  int index = current.hash & newMask;
                  Entry next = current.next;
                  current.next = newBuckets[index];
                  newBuckets[index] = current;
                  current = next;
               }
            }

            this.buckets = newBuckets;
            this.mask = newMask;
         }

         return token;
      }
   }

   public class Entry {
      public String value;
      public int hash;
      public Entry next;

      public Entry(String value, int hash, Entry next) {
         this.value = value;
         this.hash = hash;
         this.next = next;
      }
   }

    /**
     * get, lookup and formatInts4 make the same call with the same arguments.
     */
    public static String get(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String lookup(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatInts4(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }
}
