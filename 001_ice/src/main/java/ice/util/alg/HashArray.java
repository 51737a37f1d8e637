/*
 * Open-addressing hash table keyed either by objects or by plain ints, using double hashing over a
 * power-of-two slot array. Object keys hash through hashOf, while int entries use the number
 * itself as hash and a null key, so both kinds share one table. Lookup, insert and removal all
 * walk the same probe path: a start slot from the top bits of the multiplied hash, then an odd
 * step from probeStep. Removed slots become DELETED so chains stay walkable until findOrInsert
 * rehashes. Mutations and bulk copies run under the optional lock, and a one-entry lastEntry cache
 * short-cuts repeated object-key access.
 */
package ice.util.alg;

import ice.debug.Debug;
import ice.util.Defs;

public class HashArray {
	// Marks a slot whose entry was removed; probing continues past it.
	private static final Entry DELETED = new Entry();
	/**
	 * Null until the first insert or a non-zero capacity; every allocation is 1<<n slots, which
	 * log2 and the masks rely on.
	 */
	private Entry[] table;
	// count: live entries; used: live plus deleted slots, negative once sealed
	private int count, used;
	/**
	 * Monitor for mutations and bulk copies; the constructors without a lock argument use the
	 * table itself, and when it is null the synchronized branches are skipped.
	 */
	private Object lock;
	public Object clone() {
		if (lock != null)
			synchronized (lock) {
				return __clone();
			}
		return __clone();
	}
	/**
	 * Copies each live entry into a new Entry with the same key, hash and value at the same index,
	 * and keeps DELETED markers, so count, used and the probe chains match the copied layout.
	 */
	private Object __clone() {
		HashArray clone = new HashArray();
		clone.comparator = comparator;
		clone.count = count;
		clone.used = used;
		if (table == null) return clone;
		clone.table = new Entry[table.length];
		for (int i=0; i < table.length; i++)
		{
			if (this.table[i] == DELETED) {
				clone.table[i] = DELETED;
				continue;
			}
			Entry e = this.table[i];
			if (e != null) {
				Entry copy = new Entry();
				copy.initKey(e.key(), e.keyHash());
				copy.value = e.value;
				clone.table[i] = copy;
			}
		}
		return clone;
	}
	public HashArray() {
		this(0);
	}
	public HashArray(Object lock) {
		this(lock,0);
	}
	public HashArray(int capacity) {
		lock = this;
		initCapacity(capacity);
	}
	public HashArray(Object lock, int capacity) {
		this.lock = lock;
		initCapacity(capacity);
	}
	final Entry[] access_entries_array() { return table; }
	/**
	 * Allocates the power of two strictly above capacity: 8 gives floorLog2 3 and 16 slots, 5
	 * gives 2 and 8 slots; zero leaves the table null and the first insert allocates 8.
	 */
	private void initCapacity(int capacity) {
		if (capacity != 0)
			table = new Entry[1 << floorLog2(capacity)+1];
	}
	/**
	 * Factory whose newEntry builds every inserted entry, so a subclass of Entry can be stored; it
	 * may only change while the table is empty.
	 */
	private Entry prototype = DELETED;
	public void setEntryPrototype(Entry e) { if (count != 0) Debug.bug(); prototype = e; }
	/**
	 * Last object-key entry found or created by getEntry, ensureEntry or setValue; it starts as
	 * DELETED.
	 */
	private Entry lastEntry = DELETED;
	private Comparator comparator;
	public void setComparator(Comparator key_comparator) {
		if (count != 0) Debug.bug();
		this.comparator = key_comparator;
	}
	public final Object synchronizationLock() { return lock; }
	public Object setSynchronizationLock(Object lock) { if (count != 0) Debug.bug();
															 return this.lock=lock; }
	public boolean isEmpty() { return count == 0; }
	public int size() { return count; }
	public final boolean isSealed() { return used < 0; }
	public void sealObject() {
		if (lock != null)
			synchronized (lock) {
				used = -1;
			}
		else used = -1;
	}

	/**
	 * The cache is checked by identity and skipped once its entry was removed; on a miss the found
	 * entry gets the caller's key object stored, so a repeat call with the same instance hits the
	 * cache.
	 */
	public Entry getEntry(Object key) {
		Entry e = lastEntry;
		if (e.key == key && !e.wasDeleted) return e;
		e = lookup(hashOf(key),key,false);
		if (e != null) { e.key = key; lastEntry = e; }
		return e;
	}

	/**
	 * Int entries have a null key and the number as hash, and lookup treats a null key as matching
	 * exactly those.
	 */
	public Entry getEntry(int num) {
		return lookup(num,null,false);
	}

	public final boolean has(Object key) { return null != getEntry(key); }
	public final boolean has(int num) { return null != getEntry(num); }
	public final Object get(Object key) {
		HashArray.Entry e = getEntry(key);
		return e != null ? e.value : null;
	}
	public final Object get(int num) {
		HashArray.Entry e = getEntry(num);
		return e != null ? e.value : null;
	}

	/**
	 * Finds or inserts under the lock without consulting the cache, then caches the result.
	 */
	public Entry ensureEntry(Object key) {
		Entry e = createEntry(hashOf(key), key);
		lastEntry = e;
		return e;
	}

	public Entry ensureEntry(int num) {
		return createEntry(num, null);
	}

	/**
	 * Returns the previous value, or null for a newly inserted entry because new entries start
	 * with a null value.
	 */
	public final Object put(Object key, Object value) {
		Entry e = ensureEntry(key);
		Object result = e.value;
		e.value = value;
		return result;
	}

	public final Object put(int num, Object value) {
		Entry e = ensureEntry(num);
		Object result = e.value;
		e.value = value;
		return result;
	}

	/**
	 * Reuses lastEntry when the same key object was used last; otherwise it probes once and probes
	 * again to insert only on a miss.
	 */
	public final void setValue(Object key, Object value) {
		if (isSealed()) Debug.bug();
		Entry e = lastEntry;
		if (e.key != key || e.wasDeleted) {
			int h = hashOf(key);
			e = lookup(h,key,false);
			if (e == null) e = createEntry(h,key);
			e.key = key;
			lastEntry = e;
		}
		e.value = value;
	}
	public final void setValue(int num, Object value) {
		if (isSealed()) Debug.bug();
		Entry e = getEntry(num);
		if (e == null) e = ensureEntry(num);
		e.value = value;
	}

	/**
	 * Returns the removed value or null if absent; lookup also sets wasDeleted, so references such
	 * as lastEntry stop matching.
	 */
	public Object remove(Object key) {
		return removeHashed(hashOf(key), key);
	}
	public Object remove(int num) {
		return removeHashed(num, null);
	}

	/**
	 * Drops the whole array instead of marking slots, so the next insert starts over at 8 slots;
	 * resetting the cache keeps a removed entry from being returned.
	 */
	public void clear() {
		if (isSealed()) Debug.bug();
		if (lock != null)
			synchronized (lock) {
				reset();
			}
		else reset();
		lastEntry = DELETED;
	}
	private void reset() {
		table = null;
		count = used = 0;
	}

	public Iterator newIterator() {
		return new Iterator(this);
	}

	public Entry[] getEntries() {
		if (lock != null)
			synchronized(lock) { return entriesArray(); }
		return entriesArray();
	}

	/**
	 * Fills the copy from its end while scanning slots from the start and stops after count live
	 * entries, so the result is in reverse slot order; with count 0 the table is never read.
	 */
	private Entry[] entriesArray() {
		int count = this.count;
		Entry[] copy = new Entry[count];
		Entry[] table = this.table;
		for (int index=0; count != 0; index++)
		{
			Entry e = table[index];
			if (e == null || e == DELETED) continue;
			copy[--count] = e;
		}
		return copy;
	}

	/**
	 * Writes only non-null keys from pos onward, so int entries contribute nothing; the caller
	 * supplies a large enough array.
	 */
	public void getObjectKeys(Object[] a, int pos) {
		if (lock != null)
			synchronized (lock) {
				copyTo(true, a, pos);
			}
		else copyTo(true, a, pos);
	}

	public Object[] getValues() {
		Object[] v;
		if (lock != null)
			synchronized (lock) {
				if (count == 0) return Defs.EMPTY_OBJECT_ARRAY;
				else {
					v = new java.lang.Object[count];
					copyTo(false, v, 0);
				}
			}
		else {
			if (count == 0) return Defs.EMPTY_OBJECT_ARRAY;
			else {
				v = new java.lang.Object[count];
				copyTo(false, v, 0);
			}
		}
		return v;
	}

	public void getValues(Object[] vals, int pos) {
		if (lock != null)
			synchronized (lock) {
				copyTo(false, vals, pos);
			}
		else copyTo(false, vals, pos);
	}

	/**
	 * Stops after count live slots instead of scanning the whole array, so count must equal the
	 * number of slots that are neither null nor DELETED.
	 */
	private void copyTo(boolean refKeys, Object[] ret, int pos) {
		int count = this.count;
		Entry[] table = this.table;
		int j = 0;
		while (count != 0) {
			Entry e = table[j++];
			if (e != null && e != DELETED) {
				if (refKeys) {
					if (e.key != null) ret[pos++] = e.key;
				} else
					ret[pos++] = e.value;
				count--;
			}
		}
	}
	private Object removeHashed(int h, Object k) {
		if (isSealed()) Debug.bug();
		if (lock != null)
			synchronized (lock) {
				return removeAndGet(h, k);
			}
		else return removeAndGet(h, k);
	}
	/**
	 * lookup with the delete flag both marks the slot DELETED and lowers count; the entry's value
	 * is then cleared.
	 */
	private Object removeAndGet(int h, Object k) {
		Object oldv = null;
		Entry e = lookup(h,k,true);
		if (null != e) {
			oldv = e.value;
			e.value = null;
		}
		return oldv;
	}
	/**
	 * Exact logarithm of a table size; any value that is not a power of two calls Debug.bug and
	 * yields 0.
	 */
	private static final int log2(int v) {
		switch (v) {
			case 1<<0: return 0;
			case 1<<1: return 1;
			case 1<<2: return 2;
			case 1<<3: return 3;
			case 1<<4: return 4;
			case 1<<5: return 5;
			case 1<<6: return 6;
			case 1<<7: return 7;
			case 1<<8: return 8;
			case 1<<9: return 9;
			case 1<<10: return 10;
			case 1<<11: return 11;
			case 1<<12: return 12;
			case 1<<13: return 13;
			case 1<<14: return 14;
			case 1<<15: return 15;
			case 1<<16: return 16;
			case 1<<17: return 17;
			case 1<<18: return 18;
			case 1<<19: return 19;
			case 1<<20: return 20;
			case 1<<21: return 21;
			case 1<<22: return 22;
			case 1<<23: return 23;
			case 1<<24: return 24;
			case 1<<25: return 25;
			case 1<<26: return 26;
			case 1<<27: return 27;
			case 1<<28: return 28;
			case 1<<29: return 29;
			case 1<<30: return 30;
			case 1<<31: return 31;
			default: Debug.bug(); return 0;
		}
	}
	/**
	 * For 100 the outer branch shifts by 4 (n=4, x=6), then by 2 (n=6, x=1), bit 1 is clear, so
	 * the result is 6 because 64 <= 100 < 128; 0 and 1 both give 0.
	 */
	private static int floorLog2(int x) {
		int n = 0;
		int t;

		if ((x >> 4)!=0) {
			if ((t = x >> 16) != 0) {
				n |= 16; x = t;
			}
			if ((t = x >> 8) != 0) {
				n |= 8; x = t;
			}
			if ((t = x >> 4) != 0) {
				n |= 4; x = t;
			}
		}
		if ((t = x >> 2) != 0) {
			n |= 2; x = t;
		}
		if ((x & 2) != 0)
			n |= 1;
		return n;
	}
	// Odd probe step taken from the hash bits below the ones used for the start index.
	private static int probeStep(int hash, int hash_mask, int log2_size) {
		int step;
		// With 16 slots (log2 4) the step is hashed >>> 24, masked to 0..15 and forced odd; an odd
		// step is coprime with a power-of-two size, so probing can reach every slot. Above 16 bits
		// of size the shift would be negative, so the mask is narrowed instead.
		if ((32-2*log2_size) >= 0) {
			step = hash >>> (32-2*log2_size) & hash_mask | 1;
		} else {
			step = hash & hash_mask >>> -(32-2*log2_size) | 1;
		}
		return step;
	}
	/**
	 * A null k matches the first int entry (null key) with hash h, which is how int entries are found. Deleting
	 * leaves a DELETED marker so later probe chains stay intact; used is not lowered.
	 */
	private Entry lookup(int h, Object k, boolean _delete) {
		final Entry[] table = this.table;
		if (table == null)
			return null;
		final int size = table.length;
		final int log2_size = log2(size);
		// multiplicative (Fibonacci) hashing, start index from the top bits
		final int hashed = (h * 0x9e3779b9);
		// The top log2_size bits pick the start slot: with 8 slots that is hashed >>> 29.
		int index = hashed >>> (32-log2_size);
		Entry e = table[index];
		if (e == null) return null;
		boolean lookup_ok = false;
		if (e != DELETED && e.hash == h) {
			if (k == null ? e.key == null : (k == e.key || keysEqual(k, e.key))) lookup_ok = true;
		}
		if (!lookup_ok)
		{
			final int hash_mask = size-1;
			final int step = probeStep(hashed, hash_mask, log2_size);
			while (true) {
				index = (index + step) & hash_mask;
				e = table[index];
				// Only a null slot ends the search; DELETED slots are passed because the key may
				// sit further along the chain, and the growth check in findOrInsert keeps null
				// slots present.
				if (e == null) return null;
				if (e == DELETED) continue;
				if (e.hash != h) continue;
				if (k == null ? e.key == null : (k == e.key || keysEqual(k, e.key))) break;
			}
		}
		// count drops but used does not, so the DELETED marker still counts toward the growth
		// threshold; the caller keeps a usable entry reference.
		if (_delete) {
			table[index] = DELETED;
			count--;
			e.wasDeleted = true;
		}
		return e;
	}
	/**
	 * Used only on a freshly rehashed array holding no DELETED slots and no duplicate keys, so it
	 * takes the first null slot on the probe path without comparing keys.
	 */
	private static int findSlot(Entry[] table, int log2_size, int h, Object k) {
		final int size = table.length;
		if (size != (1 << log2_size)) Debug.bug();
		final int hashed = (h * 0x9e3779b9);
		int index = hashed >>> (32-log2_size);
		Entry e = table[index];
		if (e == null) return index;
		final int hash_mask = size-1;
		final int step = probeStep(hashed, hash_mask, log2_size);
		while (true) {
			if (e == DELETED) Debug.bug();
			index = (index + step) & hash_mask;
			e = table[index];
			if (e == null) break;
		}
		return index;
	}
	/**
	 * Moves the same Entry objects into a new array, dropping DELETED markers, and stops once
	 * oldcount live entries are placed.
	 */
	private static Entry[] rehash(final int new_size, final int log2_size, final Entry[] oldtab, final int oldcount) {
		Entry[] new_tab = new Entry[new_size];
		if (oldtab != null) {
			int count = oldcount;
			Entry[] table = oldtab;
			int index = 0;
			while (count != 0)
			{
				Entry e = table[index++];
				if (e == null || e == DELETED) continue;
				new_tab[findSlot(new_tab, log2_size, e.hash, e.key)] = e;
				count--;
			}
		}
		return new_tab;
	}
	private Entry createEntry(int h, Object k) {
		if (isSealed()) Debug.bug();
		Entry e;
		if (lock != null)
			synchronized (lock) {
				e = findOrInsert(h, k);
			}
		else e = findOrInsert(h, k);
		return e;
	}
	/**
	 * Probes like lookup but remembers the earliest DELETED or null slot on the chain, returns an
	 * existing entry when the key matches, and otherwise inserts into that remembered slot.
	 */
	private Entry findOrInsert(int h, Object k) {
		final int hashed;
		final int size;
		int log2_size;
		int index;
		Entry[] table = this.table;
		Entry e;
		final int hash_mask;

		size = table != null ? table.length : 0;
		int free_slot = -1;
		boolean deleted = false;

		if (size != 0) {
			log2_size = log2(size);
			hashed = (h * 0x9e3779b9);
			index = hashed >>> (32-log2_size);
			e = table[index];
			boolean duplicate = false;
			if (e == null) {
				free_slot = index;
			} else {
				if (e != DELETED) {
					if (e.hash == h && (k == null ? e.key == null : (k == e.key || keysEqual(k, e.key))))
						duplicate = true;
				} else {
					free_slot = index;
					deleted = true;
				}
				if (!duplicate)
				{
					hash_mask = size-1;
					final int step = probeStep(hashed, hash_mask, log2_size);
					while (true) {
						index = (index + step) & hash_mask;
						e = table[index];
						// A null slot ends the chain; probing continues past DELETED slots so that
						// a matching key further along is still found.
						if (e == null) {
							if (free_slot < 0)
								free_slot = index;
							break;
						}
						if (e == DELETED) {
							if (free_slot < 0) {
								free_slot = index;
								deleted = true;
							}
							continue;
						}
						if (e.hash != h) continue;
						if (k == null ? e.key == null : (k == e.key || keysEqual(k, e.key))) {
							duplicate = true;
							break;
						}
					}
				}
				if (duplicate) return e;
			}
		}
		// reusing a deleted slot does not raise the fill level
		if (!deleted) {
			// Grows when live plus deleted slots reach three quarters: with 8 slots, used 6
			// triggers it. If fewer than half of used are live, the array is rebuilt at the same
			// size to purge markers, otherwise it doubles, starting at 8 when there is no table;
			// used becomes count since rehash leaves no markers.
			if (used * 4 >= size * 3) {
				int new_size;
				if (count * 2 < used)
					new_size = size;
				else
					new_size = (size == 0) ? 8 : size * 2;
				log2_size = log2(new_size);
				table = rehash(new_size, log2_size, table, count);
				this.table = table;
				this.used = count;
				// The free slot found earlier belongs to the old array, so it is located again.
				free_slot = findSlot(table, log2_size, h, k);
			}
			used++;
		}
		e = prototype.newEntry();
		e.initKey(k, h);
		table[free_slot] = e;
		count++;
		return e;
	}

	/**
	 * Called only after the identity check fails; a null comparator uses equals, the SysComparator
	 * instance means identity, and any other comparator decides.
	 */
	private boolean keysEqual(Object k1, Object k2) {
		if(this.comparator == null)
			return k1.equals(k2);
		if(this.comparator == ice.util.alg.SysComparator.instance)
			return k1 == k2;
		return this.comparator.equals(k1, k2);
	}

	/**
	 * Has to agree with keysEqual, because probing compares stored hashes before it compares keys.
	 */
	private int hashOf(Object key) {
		return this.comparator == null ? key.hashCode() : comparator.hashCode(key);
	}

	/**
	 * wasDeleted lets holders of an entry reference see that it was removed; for int entries key
	 * is null and hash holds the number returned by index().
	 */
	public static class Entry {
		boolean wasDeleted;
		int hash;
		Object key;
		public volatile Object value;
		final void initKey(Object k, int hashCode) {
			hash = hashCode;
			key = k;
		}
		public final boolean isIndex() { return key == null; }
		public final boolean isKey() { return key != null; }
		public final Object key() { return key; }
		public final int keyHash() { return hash; }
		public final int index() { return hash; }
		protected Entry newEntry() { return new Entry(); }
	}

	/**
	 * Walks the array captured by start from the highest slot down, without locking or copying; a
	 * resize after start is not seen, and start must run before done, next, entry or value.
	 */
	public static class Iterator {
		Iterator(HashArray hr) {
			_master = hr;
			index = -1;
		}
		void init(Object[] syncobjs) {
		}
		HashArray _master;
		private Entry[] entries;
		private int index;
		public void start() {
			entries = _master.access_entries_array();
			// With no table, index 0 becomes -1 in next, so done is true immediately.
			index = (entries == null) ? 0 : entries.length;
			next();
		}
		public boolean done() { return index < 0; }
		public void next() {
			if (index < 0) Debug.bug();
			index--;
			while (index >= 0) {
				Entry e = entries[index];
				if (e != null && e != DELETED)
					break;
				index--;
			}
		}
		public Entry entry() { return entries[index]; }
		public Object value() { return entries[index].value; }
	}
}
