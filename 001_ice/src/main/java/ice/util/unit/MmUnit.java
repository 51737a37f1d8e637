/*
 * Converts stored units to points at 2.83465 per unit, and back by dividing: 10 units give 28.3465
 * points.
 */
package ice.util.unit;

public class MmUnit extends Unit
{
    public MmUnit()
    {
	super();
    }

    public MmUnit(double value)
    {
	super(value);
    }

    public double getPoints()
    {
	return getUnits() * 2.83465;
    }

    public void setPoints(double points)
    {
	setUnits(points / 2.83465);
    }
}
