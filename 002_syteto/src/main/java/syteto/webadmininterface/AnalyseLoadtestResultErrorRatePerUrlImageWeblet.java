/*
 * Builds a pie chart of failed request counts per URL record, from the first cached load-test
 * result. A first pass over the valid records with failures finds the widest record index and
 * failure count, so that the second pass can pad every slice label to line up. Each such record
 * becomes one slice labelled with its index, its count and its page text, and the slice also
 * carries the record itself. Only the ten largest slices remain, with the rest merged into "Other
 * URLs". The legend prints the stored labels, and the GIF is sent inline or as a download.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.appserver.ServerImagePieChartItem;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;

/**
 * generates an error rate pie-chart image.
 * shows a break down for erroneous URLs.
 * @see		AnalyseLoadtestResultErrorRatePerPageImageWeblet
 */
public class AnalyseLoadtestResultErrorRatePerUrlImageWeblet extends GenericPieChartDiagram implements HttpdWebletInterface 
{

public void execute( HttpRequest request, HttpResponse response, HttpdProperties properties ) throws java.lang.Exception
	{
        PerformanceData          testobjarr[] =getPerformanceDataFromCache(request);
        PerformanceDataRecord     prdra[]=testobjarr[0].getPerformanceDataRecord();

	resize(request);

        ServerImage image = new ServerImage("ErrorNumberPerURL", getWidth(), getHeight(), ServerImageColor.prxLightgrey() );
	image.drawImageBorder( ServerImageColor.black() );

	drawTitle(image,"Number of Errors per URL");
	drawInfo(image,testobjarr[0].getTestParameterInfoText() );
	initPieChart(image,ServerImageColor.black());

	//---------------- get alignment factors for text
	// find maximum url id length --- to get alignment for text
	// find maximum error count --- to get alignment for text
	int url_id_len_max=0,err_count_len_max=0;
	// This pass uses the same filter as the labelling loop below, so the widths match exactly the
	// labels that get drawn.
	for(int i=0;i<prdra.length;i++){

		if(!prdra[i].isValidPerformanceData()   )continue;
			long failed_count=prdra[i].getFailedCount();
			if(failed_count <1L)continue;
			int url_id_len=new String(""+i).length();
			if(url_id_len > url_id_len_max) url_id_len_max=url_id_len;

			int err_count_len=new String(""+failed_count).length();
			if(err_count_len > err_count_len_max) err_count_len_max=err_count_len;
			}


	// Stays true only if no valid record has a failure; in that case a single "[No Errors]" slice
	// is shown.
	boolean present_no_errors=true;

	for(int i=0;i<prdra.length;i++){

			if(!prdra[i].isValidPerformanceData()   )continue;
			long failed_count=prdra[i].getFailedCount();
			if(failed_count <1L)continue;
			present_no_errors=false;

		// add error count to text
		String url_id_str="[" +i+ "]";

		while(url_id_str.length()-2 < url_id_len_max) url_id_str=" "+url_id_str;

		String err_count_str=""+failed_count;
		while(err_count_str.length() < err_count_len_max) err_count_str=" "+err_count_str;

		// With indices up to 123 and counts up to 45, record 7 with one failure gets "URL   [7]:
		// 1 Error "; the trailing space matches the width of "Errors".
		String pie_desc="URL " +url_id_str+ ": " +err_count_str+ " Error";
		 if(failed_count > 1L)pie_desc += "s";
		 else		       pie_desc += " ";

		// add page URL to text
		String infotext=(testobjarr[0].getPageInfoTextOfUrl(i));
		// Page text is appended only when getPageInfoTextOfUrl returns one, cut to 38 characters
		// plus "..".
		if(infotext != null){
			if(infotext.length()>38) infotext=infotext.substring(0,38)+"..";
			pie_desc += " ("+infotext+")";
			}
	        // The record index is the slice's foreign key, and the record itself is attached to
	        // the returned slice item under "performanceDataRecord".
	        addPieChartValue(failed_count, pie_desc, new Integer(i)).put("performanceDataRecord",prdra[i]);
		}

	if(present_no_errors){ // no errors
	        addPieChartValue(11.0, ServerImageColor.prxDarkgrey(), "[No Errors]");
		}
	else{
		// break up the pie, only leave biggest failed URLs
		recolorSortWithFixedList();
		int aggregate_count=10;
		stripPieChartDownToTop(aggregate_count, ServerImageColor.prxDarkgrey(),"Other URLs", null);
		}


	drawPieChart();

	int x,y;
        ServerImagePieChartItem  pieces[]=getPieChartPieces();
	// Rows go bottom-up in 17 px steps, as in the per-page chart, and each prints the label built
	// above unchanged.
	for(int i=pieces.length-1;i>=0;i--){
			x=getLB()+getD()+40;
			y=getTB()+getD()-9-((pieces.length-1-i)*17);
			image.setDefaultColor(pieces[i].getColor());
			 image.fillRect(x,y,9,9);
			image.setDefaultColor(ServerImageColor.black());image.drawRect(x,y,9,9);
			 image.draw6x8Text(pieces[i].getTextDescription(), x + 20, y + 2);
			}


	// set http response
	response.setContent(image.getImageBytes());
	response.setAdditionalHeaderField("Expires", "0");
	response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
	response.setAdditionalHeaderField("Pragma", "no-cache");

	int downloadimage = request.getParameterAsInt("download");
	if(downloadimage!=1)response.setContentType("IMAGE/GIF");
	else{
		response.setContent(image.getImageBytes());
	    	// form filename from input filename without its extension
	    	String filename;
	    	String input_filename=AnalyseLoadtestResultCache.getItem( getPerformanceDataKeysFromCache(request)[0]).getShortUploadFilename() ;
	    	int end_position = input_filename.lastIndexOf(".");
	    	String outfilename = end_position >= 0 ? input_filename.substring(0,end_position) : input_filename;
	    	// The download name is the upload name without its last extension plus
	    	// "_ErrorsPerUrl.gif".
	    	filename = outfilename+"_ErrorsPerUrl.gif";
	
		response.setContentType("application/force-download; name=\""+filename+"\"");
		response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
		response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\""+filename+"\"");
		}
	return;
        }
}
