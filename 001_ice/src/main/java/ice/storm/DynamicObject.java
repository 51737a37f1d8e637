package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.HashArray;

/**
*  An object that can share scripting data with Java
*  bytecode. The implementation is optimized in order to support
*  java-to-script deep binding techniques like wrapping.
*/
public class DynamicObject
{
  //------------------------------------------------------------------
  /**
  *  Runtime error to be used by slot read/write functions.
  *  @see #getSlot(int, DynEnv)
  *  @see #getSlot(String, DynEnv)
  *  @see #setSlot(int, Object, DynEnv)
  *  @see #setSlot(String, Object, DynEnv)
  *  @see #deleteSlot(int)
  *  @see #deleteSlot(String)
  */
  public static final Object NOT_FOUND = Defs.NOT_FOUND;


  //----------------------------------------------------------------------
  /**
  *  Returned by {@link #setDynamicValue} when implementor 
  *  does not know such property but still it would like to
  *  publish it. In this case subsystem will try to assign
  *  value into hashatble open-slot mechanism.
  */
  public static final int SETD_NOT_FOUND = 0;

  /**
  *  Returned by {@link #setDynamicValue} to signal that
  *  operation was successfull.
  */
  public static final int SETD_OK = 1;


  /**
  *  Returned by {@link #setDynamicValue} to signal that
  *  property is published read-only (ECMA IgnoreWriteError)
  */
  public static final int SETD_IGNORE = 2;


  //------------------------------------------------------------------
  // Open slots.
  private HashArray slots;                    


  //------------------------------------------------------------------
  /**
  *  Implementor must return warn-on lock object (if any) or null if 
  *  DynamicObject does not need to ensure threadsafety.
  */
  protected Object getScriptDataLock() { return this; }


  /**
   * Lazily creates the slot table; with a lock present it re-checks under that lock so two threads
   * never install separate tables.
   */
  private HashArray ensureSlots()
  {
    HashArray slots = this.slots;
    if (slots == null)
    {
      Object lock = getScriptDataLock(); 
      // A null lock means the subclass opted out of thread safety, so creation is unsynchronized.
      if (lock == null) {
        this.slots = slots = new HashArray(lock);
      }
      else
      {
        synchronized (lock)
        {
          slots = this.slots;
          if (slots == null) {
            this.slots = slots = new HashArray(lock);
          }    
        }
      }  
    } 
    return slots;       
  }


  /**
  *  Returns underlying Java objects or null if there is
  *  just Java-side view. This is optional and implementor
  *  does not need to implement this method if there no
  *  Java reflection semantic peculliaries.
  */
  public Object javaReflectionTarget() { return null; }


  /**
  *  Returns true if wrapper does not allow the modifications
  *  of open slots even when JS can update
  *  <code>DynamicObject</code> normally in all other respects
  *  (for example add follow-on methods). Note that changes can
  *  be still made by direct access to {@link #getSlot(String, DynEnv)}
  *  and {@link #setSlot(String, Object, DynEnv)} functions.
  *  </p><p>
  *  In case true value is returned the slots are readOnly
  *  (ECMA IgnoreWriteError).
  */
  public boolean readOnlySlots() { return false; }
       

  //------------------------------------------------------------------
  /**
  *  See {@link #execDynamicMethod}.
  */
  public Object getDynamicValue(String name, DynEnv ie)
  {
    // toString and toSource read as properties yield bound method wrappers.
    if (specialIdOf(name) < 0) {
      return ie.wrapMethod(this, name);
    } 
    return NOT_FOUND;
  }                            


  /**
  *  See {@link #execDynamicMethod}.
  */
  public int setDynamicValue(String name, Object value, DynEnv ie)
  {
    // Writes to toString or toSource are ignored; other names return SETD_NOT_FOUND so the caller
    // may store them in open slots.
    if (specialIdOf(name) < 0) return SETD_IGNORE;
    return SETD_NOT_FOUND;
  }                            


  /**
  *  Override <code>getDynamicValue</code>, <code>setDynamicValue</code> 
  *  and <code>execDynamicMethod</code> in order to provide
  *  Java-function and Java-property binding with Bindery Script
  *  dynamic classes.
  *  </p><p>By default, <code>DynamicObject</code> binds public
  *  methods co-named with its two methods, that is <code>
  *  toString()</code> and <code>toSource()</code>.
  *  </p><p> Implementor does not have to call to 
  *  <code>super</code> if it successfully completes the operation.
  *  </p><p>
  *  Any non-zero ID (&lt;0 and &gt;0) can be uniquely associated 
  *  with its co-name as long as:
  *  <ul>
  *  <li>ID having negative value are associated with <code>execDynamicMethod()</code> 
  *      calls. </li>
  *  <li>ID having positive value are associated with <code>getDynamicValue()</code> 
  *      and <code>setDynamicValue()</code>.
  *  <li>ID having zero value should be used only if no underlying property or
  *      method needs to be undertaken.
  *  </li>
  *  </ul>
  */
  public Object execDynamicMethod(String name, Object[] args, DynEnv ie)
  {
    int id = specialIdOf(name);
    if (id < 0) {
      return invokeSpecial(id, ie); 
    }
    return NOT_FOUND; 
  }                                                            


  //------------------------------------------------------------------           
  /**
  *  See {@link #execDynamicMethod}.
  */
  public DynamicObject getMethodPropertySource(String name, DynEnv ie) {
    return null;
  }


  /**
  *  Whenever implementor has to affect parent of a dope object
  *  to belong to another value (for example reflect prototype
  *  is also reflected in Java class type hierarchy), it can
  *  supply some global scope object (for example window) here.
  */
  public Object getDynamicScopeParent() { return null; }


  //------------------------------------------------------------------
  private Object invokeSpecial(int id, DynEnv ie)
  {
    if (id == -2) {
      return script_toString(ie);
    }
    if (id == -1) {
      return script_toSource(ie);
    }
    // Only ids -1 and -2 exist, so reaching here means specialIdOf and this method disagree.
    Debug.bug();
    return null;
  }


  protected Object script_toSource(DynEnv ie) { 
    return ie.onNotImplemented();
  }


  public String script_toString(DynEnv ie)
  {
    // The wrapped Java object's text is preferred over this wrapper's own.
    Object obj = javaReflectionTarget();
    if (obj == null) obj = this;
    return obj.toString();
  }                       


  private static int specialIdOf(String name)
  {
    int id = 0;
    String compare = null;

    int len = name.length();
    // Both names are 8 characters long and differ at index 3 ('t' versus 'o'), so one char check
    // selects the candidate.
    if (len == 8)
    { 
      char c3 = name.charAt(3);
      if (c3 == 't') {
        id = -2;
        compare = "toString";
      } 
      else   
      if (c3 == 'o') {
        id = -1;
        compare = "toSource";
      }
    }        

    if (compare != null && (compare == name || compare.equals(name))) 
      return id;     

    return 0;
  }                                                            


  //------------------------------------------------------------------
  /**
  *  See {@link #getSlot}.
  */
  public boolean hasSlot(String name, DynEnv ie) {
    // A slot holding null still counts as present; only NOT_FOUND means absent.
    return NOT_FOUND != getSlot(name, ie);
  }                                
                                                        

  /**
  *  See {@link #getSlot}.
  */
  public boolean hasSlot(int index, DynEnv ie) {
    return NOT_FOUND != getSlot(index, ie);
  }                                




  //------------------------------------------------------------------
  /**
  *  Returns open slot value or 
  *  {@link DynamicObject#NOT_FOUND} when open slot does not exists.
  *  This method does not make requests to underlying Java/script
  *  dynamic object. It just looks for data slots which were assigned 
  *  by {@link #setSlot(String, Object, DynEnv)}.
  */
  public Object getSlot(String id, DynEnv ie)
  {
    // Reads never create the table and take no lock, so an object that was never written stays
    // without slots.
    HashArray slots = this.slots;
    if (slots != null)
    {
      HashArray.Entry e = slots.getEntry(id);
      if (e != null) return e.value;
    }
    return NOT_FOUND;
  }                                



  /**
  *  See {@link #getSlot(String,DynEnv)}.
  */
  public Object getSlot(int id, DynEnv ie)
  {
    HashArray slots = this.slots;
    if (slots != null)
    {
      HashArray.Entry e = slots.getEntry(id);
      if (e != null) return e.value;
    }
    return NOT_FOUND;
  }                                      


  /**
  *  Stores data in open slot without looking at underlying
  *  binding. Its value might be further looked up 
  *  by {@link #getSlot} calls.
  */
  public void setSlot(String name, Object data, DynEnv ie) {
    ensureSlots().setValue(name, data);
  }


  /**
  *  See {@link #setSlot(String,Object,DynEnv)}.
  */
  public void setSlot(int name, Object data, DynEnv ie) {
    ensureSlots().setValue(name, data);
  }


  /**
  *  Deletes open slot.
  *  Optimization for DynamicObject derived classes.
  */
  public void deleteSlot(String name)
  {
    HashArray slots = this.slots;
    if (slots != null) {
      slots.remove(name);
    }
  }


  /**
  *  Optimization for DynamicObject derived classes.
  */
  public void deleteSlot(int index)
  {
    HashArray slots = this.slots;
    if (slots != null) {
      slots.remove(index);
    }
  }                                      


  //------------------------------------------------------------------                   
  /**
  *  Stores value under key unless a non-null value is already
  *  present there, and returns the value stored under key.
  *  This method is synchronized on the slots lock.
  */
  public Object setScriptWrapperIfAbsent(Object key, Object value)
  {
    HashArray slots = ensureSlots();
    // The lock makes check and store atomic, so concurrent callers all get the same first non-null
    // value.
    synchronized (slots.synchronizationLock())
    {
      HashArray.Entry entry = slots.ensureEntry(key);
      if (entry.value == null) 
          entry.value = value;
      return entry.value;
    }
  }                   


  public Object getScriptWrapper(Object key)
  {
    HashArray slots = this.slots;
    return slots != null ? slots.get(key) : null;
  }             


  /**
   * Drops every slot and wrapper at once; the next write creates a fresh table.
   */
  public void unlinkAllSlots() { this.slots = null; }
    

  //------------------------------------------------------------------
  /**
  *  Enumerates primitive and object data slots and returns
  *  an array which contains the reserved entries followed by
  *  the slots to be enumerated. 
  *  @param bias Entries reserved for hidden properties (length, tags,...)
  */
  public Object[] getEnumeratableIds(DynEnv ie, int bias)
  {
    HashArray slots = this.slots;
    if (slots != null)
    {
      synchronized (slots.synchronizationLock())
      {
        HashArray.Iterator iter = slots.newIterator();
        // First pass counts only index entries and String keys, so keys of other types, such as
        // script wrapper keys, are not enumerated.
        int slotCount = 0;
        iter.start();
        for(;;)
        {
          if (iter.done()) break;
          HashArray.Entry e = iter.entry();
          if (e.isIndex()) ++slotCount;
          else
          {
            Object key = e.key();
            if (key instanceof String) ++slotCount;
          }                   
          iter.next();
        }

        // The array is sized bias + slotCount and the first bias entries are left null for the
        // caller; with bias 3 and two slots ids has length 5.
        if (slotCount != 0) 
        {
          Object[] ids = new Object[bias + slotCount];
          iter.start();
          for(;;)
          {
            if (iter.done()) break;
            Object id = null;
            HashArray.Entry e = iter.entry();
            if (e.isIndex()) id = ie.wrapInt(e.index());
            else
            {
              Object key = e.key();
              if (key instanceof String) id = key;
            }                   
            if (id != null) ids[bias++] = id;
            iter.next();
          }
          return ids;
        }
      }
    }
    // Without slots, only the reserved entries are returned, sharing one constant empty array when
    // bias is 0.
    return bias == 0 ? Defs.EMPTY_OBJECT_ARRAY : new Object[bias];
  }
}
