package syteto.measuringagent;

/**
 * One value of a measuring agent's catalog: its id, name, unit and state (active = measured and
 * delivered), and the last measured value with its time stamp (-1 until it is measured).
 * A client gets items of two kinds: catalog entries (id, name, unit, state) and measured values
 * (id, value, time stamp).
 **/
public class CatalogItem {

    private int id = -1;
    private String name = null;
    private String unit = null;
    private boolean active = false;
    private float value = 0;
    private long timeStamp = -1;

    //=========================================================================
    public CatalogItem(int id, String name, String unit, boolean active) {
        this.id = id;
        this.name = name;
        this.unit = unit;
        this.active = active;
    }

    //=========================================================================
    public CatalogItem(int id, float value, long timeStamp) {
        this.id = id;
        this.value = value;
        this.timeStamp = timeStamp;
    }

    //=========================================================================
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** null if the value has no unit */
    public String getUnit() {
        return unit;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public synchronized float getValue() {
        return value;
    }

    /** the time the value was measured (agent clock, milliseconds), -1 if not yet measured */
    public synchronized long getTimeStamp() {
        return timeStamp;
    }

    /** stores a measured value and the time it was measured */
    synchronized void setValue(float value, long timeStamp) {
        this.value = value;
        this.timeStamp = timeStamp;
    }
}
