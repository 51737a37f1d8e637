package ice.https;

import java.net.URL;
import java.net.URLConnection;

/**
 * Test helper run in a child JVM: opens the https URL of the argument through ice's URL stream
 * handler factory, as the browser does, and prints what it gets.
 */
public class HttpsTrialMain {

    public static void main(String[] args) throws Exception {
        // A JVM accepts this factory only once, so the trial runs in its own child process.
        URL.setURLStreamHandlerFactory(new ice.util.net.URLStreamHandlerFactory());
        URLConnection connection = new URL(args[0]).openConnection();
        // The test expects neither line to print.
        System.out.println("opened " + connection.getClass().getName());
        System.out.println("read " + connection.getInputStream().read());
    }
}
