/*
 * Wraps the measuring agent's request/response protocol in one method per agent operation. Each
 * method asks AgentClient to build a request string and sends it in a new CollectorCall, made from
 * this object's connection data and current timeout. Methods that return something parse the reply
 * with the matching AgentClient reader. Any failure in building, sending or parsing reaches the
 * caller as an Exception.
 */
package syteto.collector;

import syteto.measuringagent.AgentClient;
import syteto.measuringagent.AgentClientCatalogResponse;
import syteto.measuringagent.AgentClientInfoResponse;
import syteto.measuringagent.AgentClientStateResponse;
import syteto.measuringagent.CatalogItem;

import java.util.Vector;

public class CollectorNetCmd {

  /**
   * Built in the constructor and reused by every call.
   */
  private CollectorConnectDataItem connectDataItem = null;
  /**
   * Passed to each CollectorCall when it is created, so a new value set by setRequestTimeout
   * applies only to calls started afterwards.
   */
  private int requestTimeout = 30;

  /**
   * Keeps a CollectorConnectDataItem built from the given one through its copy constructor, rather
   * than holding the caller's object.
   */
  public CollectorNetCmd( CollectorConnectDataItem connectDataItem ) {
    this.connectDataItem = new CollectorConnectDataItem( connectDataItem );
  }

  public void setRequestTimeout( int requestTimeout ) {
    this.requestTimeout = requestTimeout;
  }

  public AgentClientInfoResponse getAgentInfo() throws Exception {
    String request = AgentClient.getAgentInfoRequest();

    CollectorCall call = new CollectorCall( connectDataItem, request, requestTimeout );
    String response = call.execute();

    return AgentClient.readAgentInfoResponse( response );
  }

  public AgentClientStateResponse getAgentState() throws Exception {
    String request = AgentClient.getAgentStateRequest();

    CollectorCall call = new CollectorCall( connectDataItem, request, requestTimeout );
    String response = call.execute();

    return AgentClient.readAgentStateResponse( response );
  }

  /**
   * The reply is not read, so only a failed call is reported, through the exception.
   */
  public void setAgentState( int state ) throws Exception {
    String request = AgentClient.setAgentStateRequest( state );
    CollectorCall call = new CollectorCall( connectDataItem, request, requestTimeout );
    call.execute();
  }

  public void setAgentInterval( int interval ) throws Exception {
    String request = AgentClient.setAgentIntervalRequest( interval );
    CollectorCall call = new CollectorCall( connectDataItem, request, requestTimeout );
    call.execute();
  }

  public AgentClientCatalogResponse getAgentCatalog() throws Exception {
    String request = AgentClient.getAgentCatalogRequest();
    CollectorCall call = new CollectorCall( connectDataItem, request, requestTimeout );
    String response = call.execute();
    return AgentClient.readAgentCatalogResponse( response );
  }

  /**
   * The ids are boxed into a Vector of Integer because that is the form
   * AgentClient.setAgentCatalogRequest takes. An empty array still sends a request, with an empty
   * Vector.
   */
  public void setAgentCatalog( int[] ids, boolean on ) throws Exception {
    Vector ids_vector = new Vector();
    for( int i = 0; i < ids.length; i++ ) {
      ids_vector.addElement( new Integer( ids[i] ) );
    }
    String request = AgentClient.setAgentCatalogRequest( ids_vector, on );
    CollectorCall call = new CollectorCall( connectDataItem, request, requestTimeout );
    call.execute(); // ignore return value
  }

  /**
   * Wraps the single id in a one-element array and reuses the array overload, so both send the
   * same request format.
   */
  public void setAgentCatalog( int id, boolean on ) throws Exception {
    int[] ids = new int[1];
    ids[0] = id;
    setAgentCatalog( ids, on );
  }
  
  /**
   * Converts the ids to a Vector of Integer and delegates. For example, {3, 7} becomes [3, 7]
   * before the request is built.
   */
  public CatalogItem[] getAgentValues( int[] ids ) throws Exception {

    Vector ids_vector = new Vector();
    for( int i = 0; i < ids.length; i++ ) {
      ids_vector.addElement( new Integer( ids[i] ) );
    }

    return getAgentValues( ids_vector );
  }

  public CatalogItem[] getAgentValues( Vector ids_vector ) throws Exception {

    String request = AgentClient.getAgentValueRequest( ids_vector );
    CollectorCall call = new CollectorCall( connectDataItem, request, requestTimeout );
    String response = call.execute();
    return AgentClient.readAgentValueResponse( response );
  }

  /**
   * The reply is parsed with the same reader as getAgentValues, so both return CatalogItem arrays
   * built the same way.
   */
  public CatalogItem[] getAgentActiveValues() throws Exception {
    String request = AgentClient.getAgentActiveValuesRequest();
    CollectorCall call = new CollectorCall( connectDataItem, request, requestTimeout );
    String response = call.execute();
    return AgentClient.readAgentValueResponse( response );
  }

  /**
   * The reply text is returned as parsed by readConfigurationCallResponse, which load also uses.
   */
  public String saveAgentConfiguration() throws Exception {
    String request = AgentClient.saveConfigurationRequest();
    CollectorCall call = new CollectorCall( connectDataItem, request, requestTimeout );
    String response = call.execute();
    return AgentClient.readConfigurationCallResponse( response );
  }

  public String loadAgentConfiguration() throws Exception {
    String request = AgentClient.loadConfigurationRequest();
    CollectorCall call = new CollectorCall( connectDataItem, request, requestTimeout );
    String response = call.execute();
    return AgentClient.readConfigurationCallResponse( response );
  }

}
