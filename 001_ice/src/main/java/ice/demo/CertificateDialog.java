package ice.demo;

import ice.cert.X509Certificate;
import ice.ssl.CertificateErrorInfo;
import ice.ssl.CertificateEvent;
import ice.ssl.CertificateListener;
import ice.ssl.SSLSocket;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A modal accept/reject prompt that installs itself as SSLSocket's blocking certificate listener.
 */
public class CertificateDialog extends Dialog 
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

  Button acceptButton, rejectButton;
  Panel  generalPanel;

  private CertificateEvent lastEvent;
  private boolean          accepted;

  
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

  public CertificateDialog(Frame parent) {
    // true makes the dialog modal. setVisible(true) in certificateReceived then blocks until a
    // button hides it.
    super(parent, "Certificate Received", true);
    // The currently registered blocking listener is removed first, so this instance becomes the
    // listener in its place.
    SSLSocket.removeBlockingCertificateListener(SSLSocket.getBlockingCertificateListener());
    SSLSocket.setBlockingCertificateListener(this);
    
    setFont(new Font("SansSerif", Font.PLAIN, 10));
    
    generalPanel = new Panel();
    generalPanel.setLayout(new BorderLayout());
    add(generalPanel, BorderLayout.CENTER);

    Panel buttonsPanel = new Panel();

    acceptButton = new Button("Accept");
    acceptButton.addActionListener(this);
    buttonsPanel.add(acceptButton);
    
    rejectButton = new Button("Reject");
    rejectButton.addActionListener(this);
    buttonsPanel.add(rejectButton);

    buttonsPanel.setLayout(new FlowLayout());

    add(buttonsPanel, BorderLayout.SOUTH);
  }


  /**
   * Returns the last event received
   *
   * @return the event received or null if no such event
   */
  
  public CertificateEvent getLastEvent() {
    return lastEvent;
  }

  /**
   * This method is called each time a certificate is received.
   *
   * This method pops a dialog with all possible errors and
   * some certificate info.
   *
   * @param _evt the event received from the SSLSocket
   *
   * @return true if the certificate should be accepted, false otherwise
   */
  
  public boolean certificateReceived(CertificateEvent _evt) {
    // Stored before the dialog opens so getLastEvent() reflects the certificate being decided on.
    lastEvent = _evt;
    buildContent(_evt);
    pack();
    // Blocks until actionPerformed hides the dialog. accepted then holds the button's choice.
    setVisible(true);
    return accepted;
  }

  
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
    // The POP_* values are passed straight through as SSLSocket's certificate event mode.
    SSLSocket.setCertEvents(_mode);
  }

  public int getPopEvents() {
    return SSLSocket.getCertEvents();
  }

  private void buildContent(CertificateEvent _evt) {
    X509Certificate cert = _evt.getCertificate();
    CertificateErrorInfo errors[] = _evt.getErrors();
    // The event source must be an SSLSocket, or the cast throws.
    String hostname = ((SSLSocket)_evt.getSource()).getInetAddress().getHostName();

    // The dialog is reused for every event, so the previous contents are cleared.
    generalPanel.removeAll();
    generalPanel.add(new Label("A certificate has been received from: "
	   			+hostname), BorderLayout.NORTH);

    if (cert != null) {
      Panel certInfoPanel = new Panel();
      certInfoPanel.add(new Label("Certificate information:"));
      certInfoPanel.add(new Label("* Issued by: "+
			    cert.getIssuerDN().getName()));
      certInfoPanel.add(new Label("* Issued to: "+
			    cert.getSubjectDN().getName()));
      certInfoPanel.add(new Label("* Signature algorithm: "+
			    cert.getSigAlgName()));
      certInfoPanel.add(new Label("* Valid from: "+
			    cert.getNotBefore().toString()));
      certInfoPanel.add(new Label("* Valid to: "+
			    cert.getNotAfter().toString()));
      // One column with one row per label, counting the heading.
      certInfoPanel.setLayout(new GridLayout(certInfoPanel.getComponentCount(), 1));
      generalPanel.add(certInfoPanel, BorderLayout.SOUTH);
    }

    // getErrors() must return an array, possibly empty. An empty one shows no error panel.
    if (errors.length > 0) {
      
      Panel certErrorsPanel = new Panel();
      certErrorsPanel.add(new Label("With the following security errors:"));
      
      for(int i=0; i<errors.length; i++) {
	// Errors are numbered from 1 for display.
	certErrorsPanel.add(new Label(""+(i+1)+". "+
                                      errors[i].getMessage()));
      }
      certErrorsPanel.setLayout(new GridLayout(certErrorsPanel.getComponentCount(), 1));
      generalPanel.add(certErrorsPanel, BorderLayout.CENTER);
    }

  }

  
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == acceptButton) {
      accepted = true;
      setVisible(false);
    } else if (evt.getSource() == rejectButton) {
      accepted = false;
      setVisible(false);
    }
  }
  
  // The following is just for test
  // connect to host given as arg.
  
  private static String host = "www.sample-site.example";
  public static void main(String []args) {
    SSLSocket.init(); 

    Toolkit.getDefaultToolkit().getScreenSize();
    Frame f = new Frame();
      
    CertificateDialog cw = new CertificateDialog(f);
    cw.setPopEvents(CertificateDialog.POP_ERROR_EVENTS);

    if (args.length >0)
      host = args[0];
    
    System.out.println("connecting to "+"https://"+host+" ..."); 
    InetAddress destination = null;

    try {
      destination = InetAddress.getByName(host);
    } catch(UnknownHostException unknow) {
      System.err.println("Unknown host "+host);
      System.exit(1);
    }
    
    try {
      // 443 is the HTTPS port. Creating the socket triggers the certificate callback that shows
      // the dialog.
      SSLSocket s = new SSLSocket(destination, 443); // default https port
      OutputStream out = s.getOutputStream();

      System.out.println("connected.");
      
      // send the http request
      System.out.println("sending http request...");
      
      StringBuffer message = new StringBuffer();
      message.append("GET / HTTP/1.1\r\n");
      // The request line and headers end in CRLF, and the lone CRLF below ends the header block.
      message.append("host: "+host+":"+443+"\r\n");
      message.append("\r\n");
        
      // message.length() counts chars, so the whole request is sent only when every char encodes
      // to one byte.
      out.write(message.toString().getBytes(), 0, message.length());
      
      System.out.println("request sent.");

      InputStream in = s.getInputStream();
      int ch = 0;
      int nl = 0;

      System.out.println("reading answer...");
      int i = 0;
      
      while ((ch = in.read())!=-1) {
        // nl counts consecutive CR/LF bytes. Four in a row is CRLFCRLF, the end of the response
        // headers, so the body is not read.
        if (ch==13 || ch==10) nl++;
        else nl = 0;
        System.out.print(""+(char)ch);
        if (nl>=4) break;
      }
      
      // ch is -1 only when the stream ended before the header block closed. After the break it
      // holds the last LF.
      if (ch == -1){
	   System.out.println("nothing to read : socket might be closed");
	   System.out.println("(this is what happends if the certificate is rejected)");
	 }
	 
      System.out.println("end of connection.");
      s.close();
      System.exit(1);
    } catch(IOException io) {
      System.err.println("IOException caught in connection: \n"+io.getMessage());
      System.exit(1);
    }
  }

}
