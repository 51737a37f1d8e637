package ice.util.unit;

import ice.debug.Debug;

/**
 * A length stored as a raw number in the unit of its subclass. getPoints and setPoints convert to
 * and from points. Arithmetic returns a modified clone and leaves the receiver unchanged.
 */
public abstract class Unit implements Cloneable{
  private double units = 0;

  public Unit(){
  }

  /**
   * @param newUnits, a double
   */
  public Unit(double newUnits){
    super();

    units = newUnits;
  }
  
  /**
   * @param newUnits, double
   */
  public void setUnits(double newUnits){
    units = newUnits;
  }
  
  /**
   * @return double
   */
  public double getUnits(){
    return units;
  }
  
    
  public abstract double getPoints();
  
  public abstract void setPoints(double newUnits);

  /** 
   * return a new Unit with values changed 
   * @param u Unit
   * @return Unit 
   */
  public Unit add(Unit u){
    Unit clone = (Unit)clone();

    // Raw values are combined whatever the argument's subclass, and the result keeps the
    // receiver's class. So 1 cm plus 1 inch gives a CmUnit of 2.
    clone.setUnits(clone.getUnits()+u.getUnits());

    return clone;
  }
  
  /** 
   * return a new Unit with values changed 
   * @param u double 
   * @return Unit 
   */
  public Unit add(double u){
    Unit clone = (Unit)clone();

    clone.setUnits(getUnits()+u);

    return clone;
  }
  
  /** 
   * return a new Unit with values changed 
   * @param u Unit
   * @return Unit 
   */
  public Unit substract(Unit u){
    Unit clone = (Unit)clone();

    clone.setUnits(clone.getUnits()-u.getUnits());

    return clone;
  }
  
  /** 
   * return a new Unit with values changed 
   * @param u double 
   * @return Unit 
   */
  public Unit substract(double u){
    Unit clone = (Unit)clone();

    clone.setUnits(getUnits()-u);

    return clone;
  }
  
  /** 
   * return a new Unit with values changed 
   * @param u Unit
   * @return Unit 
   */
  public Unit multiply(Unit u){
    Unit clone = (Unit)clone();

    clone.setUnits(clone.getUnits()*u.getUnits());

    return clone;
  } 
  
  /** 
   * return a new Unit with values changed 
   * @param u double 
   * @return Unit 
   */
  public Unit multiply(double u){
    Unit clone = (Unit)clone();

    clone.setUnits(getUnits()*u);

    return clone;
  } 
  
  /** 
   * return a new Unit with values changed 
   * @param u Unit
   * @return Unit 
   */
  public Unit divide(Unit u){
	// Division by zero returns null instead of a unit, so callers must check the result.
	if(u.getUnits()!=0){
		Unit clone = (Unit)clone();

		clone.setUnits(clone.getUnits()/u.getUnits());
	
		return clone;
	}
	else
		return null;
  }  
  
  /** 
   * return a new Unit with values changed
   * @param u double
   * @return Unit 
   */
  public Unit divide(double u){
	if(u!=0){
		Unit clone = (Unit)clone();

		clone.setUnits(clone.getUnits()/u);
	
		return clone;
	}
	else
		return null;
  }
  
  /** 
   * @param u Object
   * @return boolean 
   */
  public boolean equals(Object u){
    // Only raw values are compared, not classes or points. A CmUnit and an InchUnit both holding 1
    // are equal.
    if(
      u instanceof Unit
      &&
      ((Unit)u).getUnits() == getUnits()
    )
      return true;
    else
      return false;
  }
  
  /** 
   * @return Object 
   */
  public Object clone(){
    // Unit is Cloneable, so this is a shallow field copy. If cloning fails, the error is logged
    // and null is returned.
    try{
      return super.clone();
    }
    catch(CloneNotSupportedException cloneNotSupportedException){
      Debug.ex(cloneNotSupportedException);
    }
    
    return null;
  }
  
  /** 
   * @return String 
   */
  public String toString(){
    String buffer = new String();

    return String.valueOf(units);
  }
}
