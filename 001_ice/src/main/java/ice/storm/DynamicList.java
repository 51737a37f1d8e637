package ice.storm;

abstract public class DynamicList extends DynamicObject
{
  /**
  *  Implementor must return length value.
  */
  abstract protected int getLength();


  /**
  *  Implementor must return index item or null when index is out of range.
  */
  abstract protected Object script_item(int index, DynEnv ie);


  /**
  *  Implementor must look up item or null associated with given name and
  *  return it.
  */
  abstract protected Object script_namedItem(String name, DynEnv ie);



  //--------------------------------------------------------------------
  private Object findItem(Object [] args, DynEnv ie)
  {
    // Each argument is looked up on the item found by the previous one; item("a", 2) returns the
    // third item of whatever "a" names.
    Object item = null;
    DynamicList holder = this;
    for (int i = 0; i != args.length; i++)
    {
      Object id = args[i];
      // A null id, a null or NOT_FOUND lookup, or a non-list item ends the walk, and the last item
      // found so far is returned, or null if the first lookup failed.
      if (id == null) break;
      // Non-negative results select positional lookup, anything else goes through the name lookup
      // with the id converted to a string.
      int index = ie.nativeIndexTest(id);
      Object found;
      if (index >= 0) {
        found = holder.script_item(index, ie);
      } 
      else {
        found = holder.script_namedItem(ie.toStr(id), ie);
      }
      if (found == null) break;
      if (found == NOT_FOUND) break;
      item = found;
      if (!(item instanceof DynamicList)) break;
      holder = (DynamicList) item;
    }
    return item;
  }



  //------------------------------------------------------------------
  /**
  *  Default implementation performs the following steps:
  *  <ol>
  *  <li>Call to <code>script_namedItem</code> to find out
  *      if requested property is a BD array traversed by 'name'string.
  *  <li>If not, then the first item of the array is asked for
  *      a property named <code>name</code>.
  *  <li>If still not found, open slots are checked.
  *  </ol>  
  *  Derived classes are encouranged to override this method in
  *  order to introduce some fancier lookup techniques if necessary.
  */
  public Object getSlot(String name, DynEnv ie)
  {
    // Named items take precedence over the first item's properties and over open slots.
    Object v =  script_namedItem(name, ie);
    if (v != null) return v;

    v = NOT_FOUND;
    // Falling back to item 0 makes a single-element list answer property reads as if it were that
    // element.
    Object item0 = script_item(0, ie);
    if (item0 instanceof DynamicObject)
    {
      DynamicObject obj0 = (DynamicObject) item0;
      v = obj0.getDynamicValue(name, ie);
      if (v == NOT_FOUND) {
        v = obj0.getSlot(name, ie);
      } 
    }
    // v is still NOT_FOUND when item 0 is missing, is not a DynamicObject, or knows neither a
    // dynamic value nor a slot of that name.
    if (v == NOT_FOUND) {
      v = super.getSlot(name, ie);
    } 
    return v;
  }                       


  public Object getSlot(int index, DynEnv ie) 
  {
    Object v = script_item(index, ie);
    // A null item falls through to open slots, so indexes past the end can still hold
    // script-assigned values.
    if (v != null) return v;

    return super.getSlot(index, ie);
  }                               


  public Object[] getEnumeratableIds(DynEnv ie, int bias)
  {
    int len = getLength();
    // z keeps the caller's reserved count; the extra len + 1 entries are reserved for "length" and
    // one id per index, placed right after the caller's reserved entries and before open slots.
    int z = bias;

    bias += len;
    ++bias;

    Object[] ids = super.getEnumeratableIds(ie, bias);
    ids[z++] = "length";

    for (int i = 0; i != len; i++) {
      ids[z++] = ie.wrapInt(i);
    }                              

    return ids;
  }                               


  //------------------------------------------------------------------
  public DynamicObject getMethodPropertySource(String slot, DynEnv ie)
  {
    Object v = script_namedItem(slot, ie);
    if (v instanceof DynamicObject) {
      return (DynamicObject) v;
    }
    return super.getMethodPropertySource(slot, ie);
  }                                        

    
  //--------------------------------------------------------------------
  public Object getDynamicValue(String name, DynEnv ie)
  {
    // Negative ids are methods returned as bound wrappers, positive ids are readable properties,
    // and 0 defers to the base class (toString, toSource).
    int id = specialIdOf(name);
    if (id < 0) {
      return ie.wrapMethod(this, name);
    } 
    if (id > 0) return getSpecialValue(id, ie);
    return super.getDynamicValue(name, ie);
  }                            


  public int setDynamicValue(String name, Object value, DynEnv ie)
  {
    int id = specialIdOf(name);
    // Assigning to item, namedItem or tags is silently ignored.
    if (id < 0) return SETD_IGNORE;
    if (id > 0) return setSpecialValue(id, value, ie);
    return super.setDynamicValue(name, value, ie);
  }                            


  public Object execDynamicMethod(String name, Object[] args, DynEnv ie)
  {
    int id = specialIdOf(name);
    // Only negative ids are method calls; "length" and unknown names go to the base class.
    if (id < 0) return callSpecial(id, args, ie);
    return super.execDynamicMethod(name, args, ie);
  }                                                            


  //--------------------------------------------------------------------
  private static int specialIdOf(String name)
  {
    int id = 0;
    String compare = null;

    int len = name.length();
    // The length and first character choose one candidate name, and a single equals check confirms
    // it; "tick" picks "tags" then fails the comparison and returns 0.
    if (len == 4)
    {
      char c0 = name.charAt(0);

      if (c0 == 'i') {
        id = -1;
        compare = "item";
      } 
      else
      if (c0 == 't') {
        id = -3;
        compare = "tags";
      } 
    }       
    else
    if (len == 6) {
      id = 1;
      compare = "length";
    }  
    else
    if (len == 9) {
      id = -2;
      compare = "namedItem";
    }
    // The identity test is a shortcut for interned literals before the full comparison.
    if (compare != null && (compare == name || compare.equals(name))) 
      return id;     

    return 0;
  }                                                            


  private Object getSpecialValue(int id, DynEnv ie)
  {
    switch (id)
    {
      case 1:
        return ie.wrapInt(getLength());
    }
    return null;
  }  


  private int setSpecialValue(int id, Object v, DynEnv ie)
  {
    return SETD_IGNORE;
  }  


  /**
  *  Dispatches to:
  *  <ul>
  *  <li>{@link #script_item}</li>
  *  <li>{@link #script_namedItem}</li>
  *  <li>{@link #script_tags}</li>
  *  </ul>
  *  in order to perform item()/namedItem()/tags() lookups.
  */
  private Object callSpecial(int id, Object[] args, DynEnv ie)
  {
    switch (id)
    {
      case -1: 
        return findItem(args, ie);  
      case -2: 
        // Only the first argument is used; ie.toStr(args, 0) receives the whole array and the
        // index.
        return script_namedItem(ie.toStr(args, 0), ie);  
      case -3: 
        return script_tags(ie.toStr(args, 0), ie);
    }
    // Reached only for an id callSpecial has no case for.
    return ie.wrapVoid();
  }


  /**
  *  Default implementation returns null.
  */
  protected Object script_tags(String name, DynEnv ie) {
    return null;
  }  
}
