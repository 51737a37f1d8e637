/*
 * Drives the template weblets and XML data classes end to end in a temporary folder. The plugin
 * test saves a template through PopupDirectoryNavigatorCreatePluginWeblet, decodes the path from
 * the redirect, loads the template and feeds it to GeneratePluginCodeWeblet. The load-test test
 * builds a LoadTestTemplateXmlData from request parameters, then saves and reloads it. It then
 * stores two templates as a named set and reads that back. secondLine checks the root element that
 * each kind of file must have on its second line.
 */
package syteto.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.WebAdminTestExchange;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.webadmininterface.GeneratePluginCodeWeblet;
import syteto.webadmininterface.PopupDirectoryNavigatorCreatePluginWeblet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplateXmlTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static HttpResponse run(syteto.femtowebserver.httpd.HttpdWebletInterface weblet, String query) throws Exception {
		HttpResponse response = new HttpResponse();
		// The weblet is called directly, so the path /x is never routed. Only the query string
		// carries the form data.
		weblet.execute(WebAdminTestExchange.request("GET /x?" + query + " HTTP/1.1\r\n\r\n"), response, null);
		return response;
	}

	/** the line the directory navigator tells the template kinds by */
	private static String secondLine(File file) throws Exception {
		// get(1) is the second line. A file with fewer than 2 lines throws
		// IndexOutOfBoundsException.
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).get(1).trim();
	}

	@Test
	public void pluginTemplateSavedByTheFormGivesThePluginSource() throws Exception {
		// The folder path goes in as CGI Base64, the same form that decodeForCGI reverses on the
		// Location header below.
		String dirB64 = Base64Encoder.encodeForCGI(folder.getRoot().getPath());
		// execScope=5 and execOrderUrl=1 come back below as getExecScope 5 and getExecOrder 1.
		// Input 1, Count, carries the default value 5.
		HttpResponse response = run(new PopupDirectoryNavigatorCreatePluginWeblet(), "action=save&selectDirB64=" + dirB64
				+ "&className=MyPlugin&pluginLabel=My+Plug-in&description=d&constructScope=1&execScope=5&execOrderUrl=1&inputOptional=-1&outputOptional=-1"
				+ "&inputLabel0=User+Name&inputVar0=userName&inputConvert0=1&inputLabel1=Count&inputVar1=count&inputConvert1=2&inputDefaultValue1=5"
				+ "&outputLabel0=Result&outputVar0=result&outputConvert0=1");
		// Saving answers with a 302. Its Location carries the path after "templateFilePathB64=",
		// which is 20 characters long.
		assertEquals(302, response.getStatus());
		String location = WebAdminTestExchange.headerField(response, "Location");
		// substring reads to the end of the Location, so the path parameter must be its last one.
		String templatePath = Base64Decoder.decodeForCGI(location.substring(location.indexOf("templateFilePathB64=") + 20));
		// The file name is the class name plus "_LT_PluginTemplate.xml", placed in the chosen
		// folder.
		File template = new File(folder.getRoot(), "MyPlugin_LT_PluginTemplate.xml");
		assertEquals(template.getPath(), templatePath);
		assertEquals("<loadTestPluginTemplate>", secondLine(template));

		LoadTestPluginTemplateXmlData data = LoadTestPluginTemplateXmlData.loadFromXml(templatePath);
		assertEquals(5, data.getExecScope());
		assertEquals(1, data.getExecOrder());
		// getInputData(1) is the second input, Count, and its default comes back as the string
		// "5".
		assertEquals("5", data.getInputData(1).getDefaultValue());

		String source = WebAdminTestExchange.content(run(new GeneratePluginCodeWeblet(),
				"pluginClassName=MyPlugin&templateFilePathB64=" + Base64Encoder.encodeForCGI(templatePath)));
		assertTrue(source, source.contains("public class MyPlugin implements LoadtestPluginInterface"));
		assertTrue(source, source.contains("\"User Name\""));
		assertTrue(source, source.contains("\"Count\""));
		assertTrue(source, source.contains("\"Result\""));
	}

	@Test
	public void loadTestTemplateAndSetReadBack() throws Exception {
		// "agent <1>" holds characters that XML must escape. Reading it back unchanged shows that
		// escaping works both ways.
		LoadTestTemplateXmlData template = new LoadTestTemplateXmlData(WebAdminTestExchange.request(
				"GET /x?filePathB64=" + Base64Encoder.encodeForCGI("/t/Test1.class") + "&concurrentUsers=20&testDuration=300&requestTimeout=30"
				+ "&sslOptions=all&USER_INPUT_FIELD_host=www.example.test HTTP/1.1\r\n\r\n"), "agent <1>", "");
		File file = folder.newFile("Test1.xml");
		assertTrue(template.saveToXml(file.getPath()));
		assertEquals("<loadTestTemplate>", secondLine(file));

		LoadTestTemplateXmlData read = LoadTestTemplateXmlData.loadFromXml(file);
		assertEquals("/t/Test1.class", read.getLoadTestProgramPath());
		assertEquals("agent <1>", read.getStartFromExecAgentName());
		assertEquals(template.getProgramParams(), read.getProgramParams());
		assertTrue(read.getProgramParams(), read.getProgramParams().startsWith(" -host \"www.example.test\" -u 20 -d 300 -t 30"));

		LoadTestTemplateSetXmlData set = new LoadTestTemplateSetXmlData("nightly");
		set.addTemplate(read);
		set.addTemplate(template);
		File setFile = folder.newFile("set.xml");
		assertTrue(set.saveToXml(setFile.getPath()));
		assertEquals("<loadTestTemplateSet>", secondLine(setFile));
		LoadTestTemplateSetXmlData readSet = LoadTestTemplateSetXmlData.loadFromXml(setFile);
		assertEquals("nightly", readSet.getSetLabel());
		assertEquals(2, readSet.getTemplates().length);
		// Index 1 is the second template added, the one built from the request with
		// concurrentUsers=20.
		assertEquals(20, readSet.getTemplates()[1].getConcurrentUsers());
	}
}
