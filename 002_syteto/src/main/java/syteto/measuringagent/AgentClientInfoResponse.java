/*
 * Stores the three strings of the reply as passed, without checks, so any of them may be null;
 * getAgentInfo returns the info text unchanged.
 */
package syteto.measuringagent;

/**
 * The reply of a measuring agent to getagentinfo.
 **/
public class AgentClientInfoResponse {

    private String agentInfo = null;
    private String agentId = null;
    private String agentDescription = null;

    //=========================================================================
    public AgentClientInfoResponse(String agentInfo, String agentId, String agentDescription) {
        this.agentInfo = agentInfo;
        this.agentId = agentId;
        this.agentDescription = agentDescription;
    }

    //=========================================================================
    public String getAgentInfo() {
        return agentInfo;
    }
}
