/*
 * Converts stored units to points at 28.3465 per unit, and back by dividing: 2 units give 56.693
 * points.
 */
package ice.util.unit;

public class CmUnit extends Unit
{
    public CmUnit()
    {
	super();
    }

    public CmUnit(double value)
    {
	super(value);
    }

    public double getPoints()
    {
	return getUnits() * 28.3465;
    }

    public void setPoints(double points)
    {
	setUnits(points / 28.3465);
    }
}
