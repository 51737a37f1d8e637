/*
 * Acts as an ECMAScript console. parse copies the text at the content URL into the input area,
 * reporting progress as it reads. The Evaluate button sends the whole input text to the storm's
 * ECMAScript scripter and appends any non-null result to the output area.
 */
package ice.pilots.es;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Scripter;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public
class ThePilot extends Pilot implements ActionListener {

	private Panel panel;
	private TextArea input;
	private TextArea output;
	private Button evaluate;

	public Component createComponent() {
		panel = new Panel();
		panel.setLayout(new BorderLayout(0, 0));
		input = new TextArea(30, 40);
		panel.add(input, BorderLayout.CENTER);
		output = new TextArea("Output\n", 5, 40);
		panel.add(output, BorderLayout.NORTH);
		evaluate = new Button("--- Evaluate ---");
		evaluate.addActionListener(this);
		panel.add(evaluate, BorderLayout.SOUTH);
		return panel;
	}

	public void parse(ContentLoader cl) {
		try {
			URL url = cl.getURL();
			String loc = url.toExternalForm();
			firePropertyChange("location", null, loc);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			// Counts characters without line terminators, so a two-line file "ab\ncd" reports 4.
			int length = 0;
			String line = in.readLine();
			while (line != null) {
				input.append(line+"\n");
				length+=line.length();
				// Each progress value is "location loaded total", with -1 as the total while the
				// size is still unknown.
				firePropertyChange("contentLoadingProgress", null, loc+" "+length+" -1");
				line = in.readLine();
			}
			in.close();
			// The final event repeats the loaded count as the total to mark the load as complete.
			firePropertyChange("contentLoadingProgress", null, loc+" "+length+" "+length);
		} catch(Exception e) {
			// Failures are logged only when debug output is on; any text already appended stays in
			// the input area.
			if (Debug.ex) Debug.ex(e);
		}
	}

	public void actionPerformed(ActionEvent ae) {
		Scripter s = getStorm().getScripter("ECMAScript");
		if (s != null) {
			// Evaluates the entire input each time with line number 0. Nothing happens if no
			// ECMAScript scripter is registered, and a null result writes nothing.
			Object result = s.eval(getPilotViewport(), input.getText(), "<ecmascript console>", 0);
			if (result != null) output.append(result.toString()+"\n");
		}
	}
}
