/*
 * Builds a pie chart of failed request counts grouped by page, from the first cached load-test
 * result. Records are walked in order: a page-break record starts a new page, and each later valid
 * record with failures adds its count to that page, keyed by the page-break record's index. The
 * totals become pie slices, and only the ten largest are kept, with the rest merged into "Other
 * Pages". A legend shows each slice's page label, and the GIF is sent with no-cache headers,
 * inline or as a download named after the uploaded file.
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

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * generates an error rate pie-chart image.
 * shows a break down for erroneous URLs, summarized on Pages.
 * @see		AnalyseLoadtestResultErrorRatePerUrlImageWeblet
 */
public class AnalyseLoadtestResultErrorRatePerPageImageWeblet extends GenericPieChartDiagram implements HttpdWebletInterface 
{

public void execute( HttpRequest request, HttpResponse response, HttpdProperties properties ) throws java.lang.Exception
	{
        PerformanceData            testobjarr[] =getPerformanceDataFromCache(request);
        PerformanceDataRecord      prdra[]=testobjarr[0].getPerformanceDataRecord();

	resize(request);

        ServerImage image = new ServerImage("ErrorNumberPerURL", getWidth(), getHeight(), ServerImageColor.prxLightgrey() );
	image.drawImageBorder( ServerImageColor.black() );

	drawTitle(image,"Number of Errors per Page");
	drawInfo(image,testobjarr[0].getTestParameterInfoText() );
	initPieChart(image,ServerImageColor.black());

        // -1 collects failures recorded before the first page break; the legend labels that group
        // "Start Page (unlabeled)".
        int current_page_url_nr=-1;
	Hashtable ht=new Hashtable();
	for(int i=0;i<prdra.length;i++){
		// The page break itself adds no count; its index becomes the key for the records that
		// follow it.
		if(prdra[i].isValidPageBreak()          ){current_page_url_nr=i;continue;}
		if(!prdra[i].isValidPerformanceData()   )continue;
			long failed_count=prdra[i].getFailedCount();
			if(failed_count <1L)continue;

			Integer current_page_url_nr_obj=new Integer(current_page_url_nr);
			Integer failed_count_obj       =(Integer) ht.get(current_page_url_nr_obj);
			 // Each long count is cast to int before it is summed into the page total.
			 if( failed_count_obj == null) ht.put(current_page_url_nr_obj,new Integer( (int) failed_count));
			else                           ht.put(current_page_url_nr_obj,new Integer(failed_count_obj.intValue()+( (int) failed_count)));
			}


	if(ht.size() > 0){
		Enumeration e=ht.keys();
		while( e.hasMoreElements()){
			Integer current_url_nr_obj=(Integer) e.nextElement();
			Integer failed_count_obj  =(Integer) ht.get(current_url_nr_obj);
			int failed_count=failed_count_obj.intValue();
		        // The page index is kept as the slice's foreign key, so the legend can later read
		        // the page-break record's text.
		        addPieChartValue(failed_count, "", current_url_nr_obj);
			}
		recolorSortWithFixedList();
		int aggregate_count=10;
		stripPieChartDownToTop(aggregate_count, ServerImageColor.prxDarkgrey(),"Other Pages", null);
		}
	else{	// no errors
	        // With no failures, a single grey "[No Errors]" slice is shown instead.
	        addPieChartValue(1.0, ServerImageColor.prxDarkgrey(), "[No Errors]");
		}

	drawPieChart();
	// string length of the largest value, for right justifying text
	int link_text_len=0;
	// The digit count of the largest value is used to right-justify counts; with a maximum of 123
	// it is 3, so a count of 7 prints as "  7".
	String tmpstr=""+Math.round(getMaxPieChartValue())+"";

	link_text_len=new String(tmpstr).length();

	int x,y;
	String pieceText;
        ServerImagePieChartItem  pieces[]=getPieChartPieces();
	// Legend rows are drawn from the last piece upward: the last piece sits at the bottom and each
	// earlier one 17 px higher.
	for(int i=pieces.length-1;i>=0;i--){
			x=getLB()+getD()+40;
			y=getTB()+getD()-9-((pieces.length-1-i)*17);
			image.setDefaultColor(pieces[i].getColor());
			 image.fillRect(x,y,9,9);
			image.setDefaultColor(ServerImageColor.black());image.drawRect(x,y,9,9);

			pieceText="";
	 		 Integer v=(Integer) pieces[i].getForeignKey();
			 // A null key marks a slice without a page, such as the merged "Other Pages" slice,
			 // which falls back to its description.
			 if(v!=null){
				 if(v.intValue()!=-1){

					pieceText=prdra[v.intValue()].getInfoText();
					// Labels longer than 46 characters are cut to 44 characters plus "..".
					if(pieceText.length()>46) pieceText=pieceText.substring(0,44)+"..";
					}
				else pieceText="Start Page (unlabeled)";
			 	}
			else pieceText=pieces[i].getTextDescription();
			// The no-errors slice shows only its label, with no count in front.
			if(!pieces[i].getTextDescription().equalsIgnoreCase("[No Errors]")){
				int vi=(int) Math.round( pieces[i].getValue());
				tmpstr=""+vi;
	 			while(tmpstr.length()<link_text_len)tmpstr=" "+tmpstr;
				// The singular form keeps two spaces, so rows with "Error" and "Errors" stay
				// aligned.
				if(vi !=1)
					pieceText=tmpstr+" Errors - "+pieceText;
				else 			// N Error  - info text 	
					pieceText=tmpstr+" Error  - "+pieceText;
				}
			image.draw6x8Text(pieceText, x + 20, y + 2);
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
	    	// The download name reuses the uploaded file's short name without its last extension,
	    	// so "run.log" becomes "run_ErrorsPerPage.gif"; a name without a dot is used whole.
	    	String input_filename=AnalyseLoadtestResultCache.getItem( getPerformanceDataKeysFromCache(request)[0]).getShortUploadFilename() ;
	    	int end_position = input_filename.lastIndexOf(".");
	    	String outfilename = end_position >= 0 ? input_filename.substring(0,end_position) : input_filename;
	    	filename = outfilename+"_ErrorsPerPage.gif";
	
		 response.setContentType("application/force-download; name=\""+filename+"\"");
		 response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
		 response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\""+filename+"\"");
		}
	return;
        }
}
