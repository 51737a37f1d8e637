package ice.demo;

import ice.storm.StormBase;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Opens a page in a window: a URL, a file, or an HTML text that starts with '<'.
 *
 * <pre>java ice.demo.ShowPage &lt;url | file | "&lt;html&gt;..."&gt;</pre>
 */
public class ShowPage {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java ice.demo.ShowPage <url | file | \"<html>...\">");
            System.exit(2);
        }
        final String arg = args[0];
        final StormBase storm = new StormBase();
        storm.setComponentToolkitName("swing");

        final JFrame frame = new JFrame("ShowPage " + arg);
        final JPanel panel = new JPanel();
        frame.getContentPane().add(panel);
        frame.setSize(800, 600);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                storm.dispose();
                System.exit(0);
            }
        });
        frame.setVisible(true);
        storm.setContainer(panel, "main");

        if (arg.startsWith("<")) {
            storm.renderStringContent(arg, "text/html", "main");
        } else if (arg.indexOf(':') > 1) {
            storm.renderContent(arg, null, "main");
        } else {
            storm.renderContent(new File(arg).toURI().toURL().toExternalForm(), null, "main");
        }
    }
}
