package ice.demo;

import ice.cert.X500Name;
import ice.cert.X509Certificate;
import ice.debug.Debug;
import ice.ssl.CertificateErrorInfo;
import ice.ssl.CertificateEvent;
import ice.ssl.CertificateListener;
import ice.ssl.SSLSocket;
import ice.ssl.ServerCertificateList;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/*****************************************
 *
 * CertificateWizard
 *
 *****************************************/

/**
 *
 * A certificate reception dialog. This dialog pops when a SSL connection
 * is made and the server certificate is received.
 *
 * This dialog replaces the default certificate listener set in the
 * SSLSocket class and displays certificate errors and certificate
 * info to the user. The user can then choose to accept or reject
 * the certificate.
 *
 */

public class CertificateWizard extends Dialog 
                               implements
                                   CertificateListener,
                                   ActionListener {

  // POP FLAGS (see setPopEvents)
  /** Pop a dialog for all events */
  final public static int POP_ALL_EVENTS = 1; 
  /** Pop a dialog for some events only (mostly on errors) */
  final public static int POP_ERROR_EVENTS = 2;
  /** Do not pop any dialog */
  final public static int POP_NO_EVENTS   = 3;

  /**
   * A relative path, resolved against the process working directory.
   */
  private static final String    TRUSTED_SITE_FILE = "ssl/trustedSite.lst";
  /**
   * The lock is static so reads and writes of the shared file are serialised across all instances
   * in this JVM.
   */
  private static Object          trustedSites_Lock = new Object(); // guards access to the trusted site file

  // the certificate events
  private CertificateEvent lastEvent;
  private boolean          userAccept;

  // some fonts
  private static final Font font = new Font("SansSerif", Font.PLAIN, 10);
  
  private Frame parentFrame;     // needed for opening "see certificate" dialog
  
  // gui components
  private Button acceptNowButton;
  private Button acceptAlwaysButton;
  private Button rejectButton;
  private Button seeCertButton;
  private Button saveCertButton;

  private Panel  generalPanel;

  private ViewCertificateDialog certInfoDialog;

  private static String host = "www.sample-site.example";
  
  public CertificateWizard(Frame parent) {
    super(parent, "Certificate Received", true);
    parentFrame = parent;

    // The currently registered blocking listener is removed first, so this instance becomes the
    // listener in its place.
    SSLSocket.removeBlockingCertificateListener(SSLSocket.getBlockingCertificateListener());
    SSLSocket.setBlockingCertificateListener(this);
    
    // null means the file was missing or unreadable. SSLSocket's existing trusted-site list is
    // then left in place.
    ServerCertificateList scl = readCertList();
    if (scl == null) {
      if (Debug.trace) Debug.trace("Using the default list of trusted sites");
    } else {
      SSLSocket.setTrustedSiteCertList(scl);
      if (Debug.trace) {
        StringBuffer sb = new StringBuffer();
        sb.append("Default list of trusted sites:");
        for (Enumeration e = scl.getList(); e.hasMoreElements();) {
          X509Certificate cert = (X509Certificate) e.nextElement();
          sb.append("\n\n");
          sb.append(cert);
        }
        Debug.trace(sb.toString());
      }
    }
    
    // do the gui
    setFont(font);
    
    generalPanel = new Panel();
    generalPanel.setLayout(new BorderLayout());
    add(generalPanel, BorderLayout.CENTER);

    Panel buttonsPanel = new Panel();

    seeCertButton = new Button("See Certificate");
    seeCertButton.addActionListener(this);
    buttonsPanel.add(seeCertButton);
    
    acceptAlwaysButton = new Button("Accept forever");
    acceptAlwaysButton.addActionListener(this);
    buttonsPanel.add(acceptAlwaysButton);
    
    acceptNowButton = new Button("Accept now only");
    acceptNowButton.addActionListener(this);
    buttonsPanel.add(acceptNowButton);
    
    rejectButton = new Button("Reject");
    rejectButton.addActionListener(this);
    buttonsPanel.add(rejectButton);

    buttonsPanel.setLayout(new FlowLayout());

    add(buttonsPanel, BorderLayout.SOUTH);
  }

  // retrieve the list of trusted sites
  private ServerCertificateList readCertList() {
    ServerCertificateList scl = null;
    // read list from file
    try {
      synchronized(trustedSites_Lock) {
        InputStream in = new FileInputStream(TRUSTED_SITE_FILE);
        if (in != null) {
          try {
            scl = ServerCertificateList.restoreList(in);
          } finally {
            in.close();
          }
        }
      }
    } catch (IOException e) {
      if (Debug.ex) Debug.ex(e);
      if (Debug.trace) Debug.trace("Warning: failed to load the list of trusted sites");
    }
    return scl;
  } // end readCertList()

  // save the list of trusted sites
  private void writeCertList(final ServerCertificateList scl) {
      try {
          synchronized (trustedSites_Lock) {
              // The file is truncated and fully rewritten. The lock keeps a concurrent read in
              // this JVM from seeing it half written.
              OutputStream os = new FileOutputStream(TRUSTED_SITE_FILE);
              try {
                  scl.save(os);
              } finally {
                  os.close();
              }
          }
          if (Debug.trace) Debug.trace("Saved trusted site certifcate list");
      } catch (IOException ex1) {
          if (Debug.ex) Debug.ex(ex1);
          if (Debug.trace) Debug.trace("Cannot save trusted site list");
      }

  } // end writeCertList()


  /**
   * Returns the last event received. If certificateReceived has not been called, returns null
   *
   * @return the event received or null if no such event
   */
  
  public CertificateEvent getLastEvent() {
    return lastEvent;
  } // end getLastEvent()


  /**
   * This method is called each time a certificate is received.
   *
   * This method pops a dialog with all possible errors and
   * some certificate info.
   *
   * @param _evt the event received from the SSLSocket
   *
   * @return true if the connection should be kept alive, false otherwise
   */
  
  public boolean certificateReceived(CertificateEvent _evt) {
    lastEvent = _evt;
    // Reset before each prompt so the previous event's choice does not carry over.
    userAccept = true;
    construct();
    pack();
    
    setVisible(true); // when return from this method, the connection will be kept alive, provided that 'userAccept' is true
    return userAccept;
  } // end certificateReceived()

  
  /**
   * Sets the kind of events required to pop alerts
   *
   * <ul>
   * <li> POP_ALL_EVENTS -> pop on every certificate
   * <li> POP_ERROR_EVENTS -> only pop on errors
   * <li> POP_NO_EVENTS -> never pop
   * </ul>
   *
   */
  
  public void setPopEvents(int _mode) {
    SSLSocket.setCertEvents(_mode);
  }

  public int getPopEvents() {
    return SSLSocket.getCertEvents();
  }

  
  private void construct() {
    // Reads lastEvent, so certificateReceived must assign it before calling this.
    X509Certificate cert = lastEvent.getCertificate();
    CertificateErrorInfo errors[] = lastEvent.getErrors();
    String server = ((SSLSocket)lastEvent.getSource()).getInetAddress().getHostName();

    // start the gui construction
    generalPanel.removeAll();
    generalPanel.add(new Label("A certificate has been received from: "
                        +server), BorderLayout.NORTH);

    if (cert != null) {
      seeCertButton.setVisible(true);
      // A new viewer is built for each event. The previous one was disposed when its prompt was
      // answered.
      certInfoDialog = new ViewCertificateDialog(cert, parentFrame);
      certInfoDialog.pack();
    } else {
      seeCertButton.setVisible(false);
    }
    // Hidden by default and shown again only when an error with id 1 is listed, so "Accept
    // forever" is offered only for an untrusted signer.
    acceptAlwaysButton.setVisible(false);

    if (errors.length > 0) {
      Panel certErrorsPanel = new Panel();
      certErrorsPanel.add(new Label("With the following security errors:"));

      for(int i=0; i<errors.length; i++) {
        // error id 1: the signer of the certificate is not trusted
        if (errors[i].getId() == 1) {
          certErrorsPanel.add(new Label(""+(i+1)+". The certificate's signer is not trusted."));
          certErrorsPanel.add(new Label("   The signer is distinguished name is:"));
          // For error id 1 the faulty object is cast to X500Name, and the cast throws on any other
          // type.
          X500Name signerDN = (X500Name) errors[i].getFaulty();
          // One attribute key can map to several values, each given its own label.
          for (Enumeration avas = signerDN.getAllElements(); avas.hasMoreElements();) {
            String ava = (String) avas.nextElement();
            String desc[] = signerDN.getElementArray(ava);
            for (int k = 0; k < desc.length; k++) certErrorsPanel.add(new Label("      " + desc[k]));
          }
          certErrorsPanel.add(new Label("   Be very careful when accepting certificates signed by untrusted certificate authorities."));
          acceptAlwaysButton.setVisible(true);
        } else {
          certErrorsPanel.add(new Label(""+(i+1)+". "+
                                        errors[i].getMessage()));
        }
      }
      certErrorsPanel.setLayout(new GridLayout(certErrorsPanel.getComponentCount(), 1));
      generalPanel.add(certErrorsPanel, BorderLayout.CENTER);
    } // end if ()
  } // end construct()

  
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == acceptAlwaysButton) {
      ServerCertificateList scl = SSLSocket.getTrustedSiteCertList();
      // The certificate joins the current list, which is set back on SSLSocket and then persisted,
      // so it is trusted now and on later runs.
      scl.addCertificate(lastEvent.getCertificate());
      SSLSocket.setTrustedSiteCertList(scl);
      writeCertList(scl);
      userAccept = true;
      // The viewer is disposed so it does not outlive the decision.
      if (certInfoDialog != null) certInfoDialog.dispose();
      setVisible(false);
    } else if (evt.getSource() == acceptNowButton) {
      userAccept = true;
      if (certInfoDialog != null) certInfoDialog.dispose();
      setVisible(false);
    } else if (evt.getSource() == rejectButton) {
      userAccept = false;
      if (certInfoDialog != null) certInfoDialog.dispose();
      setVisible(false);
    } else if (evt.getSource() == seeCertButton) {
      // This button is visible only when the event carried a certificate, and in that case
      // construct() has already created certInfoDialog.
      certInfoDialog.setVisible(true);
    }
  }
  

} // end class CertificateWizard
