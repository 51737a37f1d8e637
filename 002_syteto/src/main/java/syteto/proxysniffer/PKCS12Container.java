/*
 * Keeps a list of PKCS#12 items and caches the certificate chain and private key decrypted from
 * the active item, so callers fetch them without reparsing. addItem and setActive mark one item
 * active and clear the flag on the others. Activation through the constructors, addItem, setActive
 * and readObject refreshes the cache via createActiveCertsAndKey, and dropping or deactivating the
 * active item clears it. The list is persisted as an item count followed by each item's own
 * record, deflate-compressed into a fixed file.
 */
package syteto.proxysniffer;

import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.utils.ASN1InputStream;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class PKCS12Container
{
/**
 * Items in insertion order; lookups scan linearly by id and the first match wins.
 */
private Vector itemList = new Vector();
/**
 * Chain and key decrypted from the active item; both null when no item is active or decryption
 * failed.
 */
private X509Certificate[] activeCertArray = null;
private PrivateKey activePrivateKey = null;
/**
 * Relative name, so the file lives in the process working directory.
 */
private static final String FILENAME = "prxsniff.pkcs12";

public PKCS12Container()
{
}

/**
 * Builds a one-item container from text made by PKCS12ContainerItem.writeToStringFormat; the item
 * is forced active whatever flag it was saved with.
 */
public PKCS12Container (String strFormat) throws IOException
{
PKCS12ContainerItem newItem = new PKCS12ContainerItem();
newItem.readFromStringFormat (strFormat);

newItem.setActive (true);
createActiveCertsAndKey (newItem);
itemList.addElement (newItem);
}

public PKCS12Container (PKCS12ContainerItem addItem)
{
addItem.setActive (true);
createActiveCertsAndKey (addItem);
itemList.addElement (addItem);
}

public synchronized void addItem (PKCS12ContainerItem addItem)
{
// Only an active newcomer takes over: every existing item is deactivated and the cache is rebuilt
// from it, while an inactive item is appended without touching the cache.
if (addItem.isActive())
	{
	for (int i = 0; i < itemList.size(); ++i)
		((PKCS12ContainerItem)itemList.elementAt (i)).setActive (false);
	createActiveCertsAndKey (addItem);
	}
itemList.addElement (addItem);
}

public synchronized void dropItem (long removeId)
{
for (int i = 0; i < itemList.size(); ++i)
	{
	PKCS12ContainerItem item = (PKCS12ContainerItem)itemList.elementAt (i);
	if (removeId == item.getId())
		{
		// Removing the active item leaves none active, so the cache is cleared; only the first
		// item with this id is removed.
		if (item.isActive())
			{
			activeCertArray = null;
			activePrivateKey = null;
			}
		itemList.removeElementAt (i);
		break;
		}
	}
}

public synchronized int getItemCount()
{
return (itemList.size());
}

/**
 * Activates the matching item and deactivates every other one in a single pass; with duplicate ids
 * each match is decrypted in turn and the last one fills the cache.
 */
public synchronized void setActive (long mainId)
{
for (int i = 0; i < itemList.size(); ++i)
	{
	PKCS12ContainerItem item = (PKCS12ContainerItem)itemList.elementAt (i);
	if (mainId == item.getId())
		{
		item.setActive (true);
		createActiveCertsAndKey (item);
		}
	else
		{
		item.setActive (false);
		}
	}
}

public synchronized void setInactive (long mainId)
{
for (int i = 0; i < itemList.size(); ++i)
	{
	PKCS12ContainerItem item = (PKCS12ContainerItem)itemList.elementAt (i);
	if (mainId == item.getId())
		{
		if (item.isActive())
			{
			activeCertArray = null;
			activePrivateKey = null;
			}
		item.setActive (false);
		break;
		}
	}
}

public synchronized PKCS12ContainerItem getActiveItem()
{
for (int i = 0; i < itemList.size(); ++i)
	{
	PKCS12ContainerItem item = (PKCS12ContainerItem)itemList.elementAt (i);
	if (item.isActive())
		return (item);
	}
return null;
}

public synchronized boolean hasActiveItem()
{
for (int i = 0; i < itemList.size(); ++i)
	{
	PKCS12ContainerItem item = (PKCS12ContainerItem)itemList.elementAt (i);
	if (item.isActive())
		return (true);
	}
return false;
}

public X509Certificate[] getActiveCertArray()
{
return (activeCertArray);
}

public PrivateKey getActivePrivateKey()
{
return (activePrivateKey);
}

public synchronized PKCS12ContainerItem getItem (long id)
{
for (int i = 0; i < itemList.size(); ++i)
	{
	PKCS12ContainerItem item = (PKCS12ContainerItem)itemList.elementAt (i);
	if (id == item.getId())
		return (item);
	}
return null;
}

/**
 * Returns a new array; the item objects in it are the same ones the container holds.
 */
public synchronized PKCS12ContainerItem[] getItemList()
{
PKCS12ContainerItem retObjArr[] = new PKCS12ContainerItem[itemList.size()];
for (int i = 0; i < itemList.size(); ++i)
	retObjArr[i] = (PKCS12ContainerItem)itemList.elementAt (i);
return (retObjArr);
}

/**
 * Layout: int count, then each item's writeObject record; readObject expects exactly this.
 */
public synchronized void writeObject (DataOutputStream dos) throws IOException
{
dos.writeInt (itemList.size());
for (int i = 0; i < itemList.size(); ++i)
	((PKCS12ContainerItem)itemList.elementAt (i)).writeObject (dos);
}

public synchronized void readObject (DataInputStream dis) throws IOException
{
// Items are appended to the current list rather than replacing it; each item stored as active
// refreshes the cache, so the last active one wins.
int size = dis.readInt ();
for (int i = 0; i < size; ++i)
	{
	PKCS12ContainerItem item = new PKCS12ContainerItem();
	item.readObject (dis);
	if (item.isActive())
		createActiveCertsAndKey (item);
	itemList.addElement (item);
	}
}

public synchronized void writeToFile() throws IOException
{
// Closing finishes the deflate stream; the compressed file is complete only after close.
DataOutputStream dos = new DataOutputStream (new DeflaterOutputStream (new FileOutputStream (FILENAME)));
writeObject (dos);
dos.close ();
}

public synchronized void readFromFile() throws IOException
{
DataInputStream dis = new DataInputStream (new InflaterInputStream (new FileInputStream (FILENAME)));
try 
	{
	readObject (dis);
}
	finally 
	{
	dis.close();
	}
}

/**
 * Decryption failures are printed and clear the cached chain and key.
 */
private void createActiveCertsAndKey (PKCS12ContainerItem addItem)
{
ByteArrayInputStream bais = null;
try {
	bais = new ByteArrayInputStream (addItem.getData());
	// The item bytes are parsed as an ASN.1 PKCS#12 structure, then decrypted with the item's
	// password.
	PKCS12 pkcs12 = new PKCS12 (new ASN1InputStream (bais));
	pkcs12.decrypt (addItem.getPassword ().toCharArray ());
	CertificateBag[] cb = pkcs12.getCertificateBags ();
	iaik.x509.X509Certificate[] xc = CertificateBag.getCertificates (cb);
	// The key bag's key becomes the active key, and the certificates from all certificate bags go
	// through Util.convertCertificateChain to form the active chain.
	activePrivateKey = pkcs12.getKeyBag ().getPrivateKey ();
	activeCertArray = Util.convertCertificateChain (xc);
	} catch (Exception ex) 
		{
		ex.printStackTrace();
		activeCertArray = null;
		activePrivateKey = null;
		} 
	finally 
		{
		// Failures while closing the byte array stream are ignored.
		try 
			{
			if (null != bais)
				bais.close();
			} catch (Exception ex) 
			  	{
			  	}
		}
}

} // public class PKCS12Container
