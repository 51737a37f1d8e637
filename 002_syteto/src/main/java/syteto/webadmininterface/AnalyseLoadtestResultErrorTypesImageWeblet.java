/*
 * Builds a pie chart of failures grouped by failure kind, for the first cached load-test result.
 * Each failure entry of each valid record is resolved to its failed URL, and the URL's status type
 * and status are joined into a "type,status" string that serves as a Hashtable counting key. These
 * strings become the slice descriptions, and only the ten largest are kept, with the rest merged
 * into "Other Errors". The legend parses each description back into the two numbers to print
 * readable text with its count, and the GIF is sent inline or as a download.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.appserver.ServerImagePieChartItem;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.HttpTestURL;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * generates an error rate pie-chart image.
 * shows a break down of the errors by status type and status.
 * @see		GenericPieChartDiagram
 */
public class AnalyseLoadtestResultErrorTypesImageWeblet extends GenericPieChartDiagram implements HttpdWebletInterface 
{

public void execute( HttpRequest request, HttpResponse response, HttpdProperties properties ) throws java.lang.Exception
	{
        PerformanceData            testobjarr[] =getPerformanceDataFromCache(request);
        PerformanceDataRecord      prdra[]=testobjarr[0].getPerformanceDataRecord();

	resize(request);

        ServerImage image = new ServerImage("TopErrorTypes", getWidth(), getHeight(), ServerImageColor.prxLightgrey() );
	image.drawImageBorder( ServerImageColor.black() );
	drawTitle(image,"Top Error Types");
	drawInfo(image,testobjarr[0].getTestParameterInfoText() );
	initPieChart(image,ServerImageColor.black());

        PerformanceDataRecordFailureInfo prdra_fail_it[];
	PerformanceDataRecordFailureInfo failinfo;
	HttpTestURL failedUrlobj;
	String tmp_atom;
	
	// count errors per "status_type,status"
	Hashtable ht=new Hashtable();
	// Counts failure entries, not records, so one record can add several counts.
	for(int i=0;i<prdra.length;i++){
		if(!prdra[i].isValidPerformanceData()   )continue;
		prdra_fail_it=prdra[i].getFailureInfo();
		for(int j=0;j<prdra_fail_it.length;j++){
			failinfo=prdra_fail_it[j];
			failedUrlobj=prdra[i].getFailedUrl(failinfo);
			int status_type=failedUrlobj.getStatusType();
			int status     =failedUrlobj.getStatus();

		// The legend loop below parses this exact format again, so changing it means changing both
		// places.
		tmp_atom=""+status_type+","+status;
			Integer atom_count=(Integer) ht.get(tmp_atom);
			if(atom_count==null) ht.put(tmp_atom,new Integer(1));
			else                 ht.put(tmp_atom,new Integer(atom_count.intValue()+1));
			}
		}
	

	if(ht.size() > 0){
		Enumeration e=ht.keys();
		while( e.hasMoreElements()){

			String error_type_key=(String) e.nextElement();
			Integer failed_count_obj  =(Integer) ht.get(error_type_key);
			int failed_count=failed_count_obj.intValue();

		        // The key string itself becomes the slice description; no foreign key is stored.
		        addPieChartValue(failed_count, error_type_key);
			}
		recolorSortWithFixedList();
		int aggregate_count=10;
		// The legend matches this label text, so it must stay "Other Errors" for that slice to be
		// printed with a count rather than parsed.
		stripPieChartDownToTop(aggregate_count, ServerImageColor.prxDarkgrey(),"Other Errors", null);
		}
	else{	// no errors
	        addPieChartValue(11.0, ServerImageColor.prxDarkgrey(), "[No Errors]");
		}


	drawPieChart();

	int x,y;
	String pieceText;
        ServerImagePieChartItem  pieces[]=getPieChartPieces();
	for(int i=pieces.length-1;i>=0;i--){
			x=getLB()+getD()+40;
			y=getTB()+getD()-9-((pieces.length-1-i)*17);
			image.setDefaultColor(pieces[i].getColor());
			 image.fillRect(x,y,9,9);
			image.setDefaultColor(ServerImageColor.black());image.drawRect(x,y,9,9);
	                 pieceText=pieces[i].getTextDescription();
			// Only the two fixed labels skip parsing: the merged slice gets its count in front,
			// and the no-errors slice is printed as is.
			if(pieceText.equalsIgnoreCase("Other Errors") || pieceText.equalsIgnoreCase("[No Errors]")){
				if(pieceText.equalsIgnoreCase("other errors")){
					long vi=Math.round(  pieces[i].getValue());
					pieceText=vi+" "+pieceText;
					}
				}

			else{

			// Any other description must be a "type,status" key; one without a comma or with
			// non-numeric parts would throw here.
			StringTokenizer state_st=new StringTokenizer(pieceText,",");
			String token_str;
			token_str=state_st.nextToken();
			String tmpstr;
			int status_type=Integer.valueOf(token_str).intValue();
			token_str=state_st.nextToken();
			int status     =Integer.valueOf(token_str).intValue();
				long vi=Math.round(  pieces[i].getValue());

				// Status type 10 is shown by its HTTP status text, plus the code when it is 100 or
				// more, so "10,404" with 3 failures prints that text followed by " - 404 (3
				// Errors)". Other types print only their type text.
				if(status_type==10){
					tmpstr=HttpTestURL.httpStatusToString(status);
					if(status>=100)		tmpstr += " - "+status;
					}
				else
					tmpstr=HttpTestURL.statusTypeToString(status_type);
				pieceText=    tmpstr+" ("+vi+" Error";
				 if(vi !=1L) 	pieceText += "s)";
				else{
					pieceText += ")";
					}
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
	    	String input_filename=AnalyseLoadtestResultCache.getItem( getPerformanceDataKeysFromCache(request)[0]).getShortUploadFilename() ;
	    	int end_position = input_filename.lastIndexOf(".");
	    	String outfilename = end_position >= 0 ? input_filename.substring(0,end_position) : input_filename;
	    	// The download name is the upload name without its last extension plus
	    	// "_ErrorTypes.gif".
	    	filename = outfilename+"_ErrorTypes.gif";
	
		 response.setContentType("application/force-download; name=\""+filename+"\"");
		 response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
		 response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\""+filename+"\"");
		}
	return;
        }
}
