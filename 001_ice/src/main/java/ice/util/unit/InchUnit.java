/*
 * Converts stored units to points at 72 per unit, and back by dividing: 1.5 units give 108 points.
 */
package ice.util.unit;

public class InchUnit extends Unit
{
    public InchUnit()
    {
	super();
    }

    public InchUnit(double value)
    {
	super(value);
    }

    public double getPoints()
    {
	return getUnits() * 72f;
    }

    public void setPoints(double points)
    {
	setUnits(points / 72f);
    }
}
