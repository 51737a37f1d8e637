/*
 * Abstract base for page-break action data: subclasses supply a key and an action type, and the
 * shared record holds a fixed marker string that readObject reads and discards.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class PageBreakActionDataInstance
{
public static final int ACTION_INNER_LOOP = 1;

public PageBreakActionDataInstance()
{
}

public abstract String getUniqueKey();
public abstract int getActionType();

public void writeObject (DataOutputStream dos) throws IOException
{
ObjectTransfer.writeObjectString (dos, "V4.1-C");
}

public void readObject (DataInputStream dis) throws IOException
{
ObjectTransfer.readObjectString (dis);
}

} // abstract public class PageBreakActionDataInstance
