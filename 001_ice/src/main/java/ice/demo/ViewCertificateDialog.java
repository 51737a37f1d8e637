/*
 * Shows a modal AWT dialog that summarizes an X.509 certificate and lets the user write the
 * certificate to disk. The constructor builds the whole view once: a button row at the bottom, the
 * validity dates at the top, and two side-by-side columns in the center that list every issuer and
 * subject name value. The same object listens to both buttons, and actionPerformed tells them
 * apart by event source. OK hides the dialog. Save asks for a file, writes the kept certificate to
 * it, and reports any IOException in a small modal error dialog.
 */
package ice.demo;

import ice.cert.X500Name;
import ice.cert.X509Certificate;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * A dialog which displays some information about a certificate.
 */
public class ViewCertificateDialog extends Dialog implements ActionListener {

    private Button okButton;
    private Button saveCertButton;
    /**
     * Kept only so the save button can write this certificate after construction.
     */
    private X509Certificate cert;
    /**
     * Shared by every instance. setFont is called before any child is added, so labels and buttons
     * take this 10-point face unless they are given their own.
     */
    private static final Font font = new Font("SansSerif", Font.PLAIN, 10);

    public ViewCertificateDialog(final X509Certificate cert, Frame parent) {
        // The final true makes the dialog modal, so showing it blocks input to the parent frame
        // until the dialog is hidden.
        super(parent, "Certificate Information", true);
        this.cert = cert;
        Panel buttonPanel = new Panel();
        setFont(font);
        saveCertButton = new Button("Save certificate");
        saveCertButton.addActionListener(this);
        buttonPanel.add(saveCertButton);
        okButton = new Button("OK");
        okButton.addActionListener(this);
        buttonPanel.add(okButton);
        buttonPanel.setLayout(new FlowLayout());
        add(buttonPanel, BorderLayout.SOUTH);
        Panel datePanel = new Panel();
        datePanel.add( new Label("Certificate valid from : " + cert.getNotBefore().toString()));
        datePanel.add( new Label("Certificate valid to : " + cert.getNotAfter().toString()));
        datePanel.setLayout(new GridLayout(2, 1));
        add(datePanel, BorderLayout.NORTH);
        Panel issuerPanel = new Panel();
        issuerPanel.add(new Label("Certificate issued by: "));
        // Both names are cast to X500Name, so the certificate must return that type for issuer and
        // subject, or construction fails with a ClassCastException.
        X500Name issuer = (X500Name) cert.getIssuerDN();
        Enumeration allElements = issuer.getAllElements();
        while (allElements.hasMoreElements()) {
            // Each value gets one label and the attribute name gets none, so a name with two
            // attributes of three values each adds six labels after the heading.
            String attribute = (String) allElements.nextElement();
            String[] values = issuer.getElementArray(attribute);
            for (int i = 0; i < values.length; i++) {
                issuerPanel.add(new Label(values[i]));
            }
        }
        Panel subjectPanel = new Panel();
        subjectPanel.add(new Label("Certificate issued for: "));
        X500Name subject = (X500Name) cert.getSubjectDN();
        allElements =subject.getAllElements();
        while (allElements.hasMoreElements()) {
            String attribute = (String) allElements.nextElement();
            String[] values = subject.getElementArray(attribute);
            for (int i = 0; i < values.length; i++) {
                subjectPanel.add(new Label(values[i]));
            }
        }
        // Both columns get the same row count so their rows line up. An issuer with 3 values has 4
        // components and a subject with 5 has 6, so both grids get 6 rows and the shorter column
        // leaves its bottom rows empty.
        int nbComponents = Math.max(subjectPanel.getComponentCount(), issuerPanel.getComponentCount());
        subjectPanel.setLayout(new GridLayout(nbComponents, 1));
        issuerPanel.setLayout(new GridLayout(nbComponents, 1));
        Panel certPanel = new Panel();
        certPanel.add(issuerPanel);
        certPanel.add(subjectPanel);
        certPanel.setLayout(new GridLayout(1, 2));
        add(certPanel, BorderLayout.CENTER);
    }

    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource() == okButton) {
            // Hides rather than disposes, so the same dialog can be shown again.
            this.setVisible(false);
        } else if (ev.getSource() == saveCertButton) {
            FileDialog fd = new FileDialog((Frame) this.getParent(), "Save certificate", FileDialog.SAVE);
            fd.setFile("*.der");
            // A FileDialog is modal, so this call blocks until the user picks a file or cancels.
            fd.setVisible(true);
            String dir = fd.getDirectory();
            String file = fd.getFile();
            // Cancelling leaves these null, so nothing is written.
            if (dir == null || file == null) {
                return;
            }
            try {
                // The chosen directory and file name are joined with the platform separator, and
                // an existing file of that name is overwritten.
                FileOutputStream fos = new FileOutputStream(dir + File.separator + file);
                cert.save(fos);
                fos.close();
            } catch (IOException ex) {
                // Failures in opening, writing or closing all end here and show one generic
                // message. The error dialog disposes itself through its own OK button.
                final Dialog dlg = new Dialog((Frame) this.getParent(), "Error", true);
                dlg.add(new Label("Error while saving file."), BorderLayout.CENTER);
                Button okB = new Button("OK");
                dlg.add(okB, BorderLayout.SOUTH);
                okB.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        dlg.dispose();
                    }
                });
                dlg.pack();
                dlg.setVisible(true);
            }
        }
    }
}
