/*
 * Holds the five values of the reply; each is set once by the constructor, has no setter and is
 * returned unchanged by its getter.
 */
package syteto.measuringagent;

/**
 * The reply of a measuring agent to getagentstate.
 **/
public class AgentClientStateResponse {

    /**
     * Each field starts at -1, but the constructor sets all five, so -1 is seen only when the
     * caller passed it, for example an unknown state.
     */
    private int agentState = -1;
    private long agentSystime = -1;
    private int measurementInterval = -1;
    private int activeItemCount = -1;
    private int totalItemCount = -1;

    //=========================================================================
    /**
     * @param agentState 0 stopped, 1 measuring, 2 collecting (-1 unknown)
     * @param agentSystime the agent's clock (milliseconds)
     * @param measurementInterval seconds
     **/
    public AgentClientStateResponse(int agentState, long agentSystime, int measurementInterval,
                                    int activeItemCount, int totalItemCount) {
        this.agentState = agentState;
        this.agentSystime = agentSystime;
        this.measurementInterval = measurementInterval;
        this.activeItemCount = activeItemCount;
        this.totalItemCount = totalItemCount;
    }

    //=========================================================================
    public int getAgentState() {
        return agentState;
    }

    public long getAgentSystime() {
        return agentSystime;
    }

    public int getMeasurementInterval() {
        return measurementInterval;
    }

    public int getActiveItemCount() {
        return activeItemCount;
    }

    public int getTotalItemCount() {
        return totalItemCount;
    }
}
