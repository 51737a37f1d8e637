package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;

/**
 * The logo (GIF) of the service provider whose exec agent runs a job, as the agent sends it.
 */
public class ServiceProviderLogoImageWeblet implements HttpdWebletInterface
{
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception
    {
        long connectDataItemId = request.getParameterAsLong("connectDataItemId");
        ExecAgentConnectDataItem connectDataItem = WebAdmin.getExecAgentConnectDataList().getDataItem(connectDataItemId);
        byte[] logo = null;
        if (connectDataItem != null) logo = new ExecAgentNetCmd(connectDataItem).getServiceProviderLogo();
        if (logo == null)
        {
            response.setError(404, "no service provider logo");
            return;
        }
        response.setContentType("image/gif");
        response.setContent(logo);
    }
}
