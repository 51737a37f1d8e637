/*
 * Points and stored units are the same value, so both accessors pass it through unchanged.
 */
package ice.util.unit;

public class PointUnit extends Unit
{
    public PointUnit()
    {
	super();
    }

    public PointUnit(double value)
    {
	super(value);
    }

    public double getPoints()
    {
    	return super.getUnits();
    }

    public void setPoints(double points)
    {
		setUnits(points);
    }
}
