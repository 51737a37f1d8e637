/*
 * Builds a landscape A4 PDF report comparing the cached load-test results named by the request's
 * "key_" parameters, and sends it back as the HTTP response body. execute gathers the results,
 * writes a title page with a summary table, logo and abstract, then a page with a response-time
 * diagram, then one page for each page position whose title matches across the tests. The diagrams
 * are images fetched over HTTP from other weblets on the same server, with the same key parameters
 * forwarded to them. The private helpers create table cells and fonts in fixed styles. The
 * document must be opened before content is added and closed before its buffer is read.
 */
package syteto.webadmininterface;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;

import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.itextextensions.ExtTable;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.ZoneTime;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

/**
 * The embedded httpd calls execute once per request through the weblet interface. There are no
 * fields, so each call builds its own document and buffer.
 */
public class AnalyseLoadtestResultPdfFinalDiffWeblet implements HttpdWebletInterface
{
public AnalyseLoadtestResultPdfFinalDiffWeblet()
{
}





/**
 * Gets its result by writing the whole PDF into an in-memory buffer and then handing the bytes to
 * the response. Any failure to load an image or build a table throws out of this method, so no
 * partial PDF is sent.
 */
public void execute( HttpRequest request, HttpResponse response, HttpdProperties httpdProperties ) throws Exception
  {
  // Rebuilds the "key_" parameters as a query string to forward to the image weblets. For example,
  // key_a=1 and key_b=2 give "?key_a=1&key_b=2".
  String parameterString = "";
  String[] parameterNames = request.getParameterNames();
  for ( int i = 0; i < parameterNames.length; i++ )
    {
    if ( parameterNames[ i ].startsWith( "key_" ) == true )
      {
      if ( parameterString.length() == 0 )
        parameterString += "?";
      else  
        parameterString += "&";
      parameterString += parameterNames[ i ] + "=" + request.getParameter( parameterNames[ i ] );
      }  
    } 
  
  // The array follows the order of the parameter names. Keys with no cache entry are dropped, so
  // it can be shorter than the number of keys. The code below reads pda[0], so at least one cached
  // result is required.
  PerformanceData[] pda = getPerformanceDataFromCache( request );
  
  WebAdminJavaSetup wajs = WebAdmin.getWebAdminJavaSetup();
  String testersName = request.getParameterString( "testersName" );
  // The name is stored before it is used, and the abstract is stored below before it gets its
  // prefix, so the raw text is what is kept.
  WebAdminHashtable.putString( "pdfReportTestersName", testersName );
  String abstractComment = request.getParameterString( "abstractComment" );
  WebAdminHashtable.putString( "pdfReportFinalDiffAbstractComment", abstractComment );
  // The prefix is added only to a non-empty abstract, so an empty one becomes an empty paragraph
  // in the summary table.
  if ( abstractComment.length() > 0 )
    abstractComment = "Abstract : " + abstractComment;
    
    
  Document document = new Document();
  // 10000 is only the starting capacity; the buffer grows as the writer fills it.
  ByteArrayOutputStream bs = new ByteArrayOutputStream( 10000 );
  PdfWriter pdfWriter = PdfWriter.getInstance( document, bs );
 
  // Metadata, page size and the first footer are set before document.open so that they apply from
  // the first page.
  document.addTitle( wajs.reportComparisonTitle );
  document.addCreator( "Proxy Sniffer V4.1-C" );
  document.addAuthor( testersName );
  document.setPageSize( PageSize.A4.rotate() );
  String defFooterString = Lib.replaceTextPattern( wajs.reportFirstPageFooter, "{$prxVersion}", "V4.1-C", 0 );
  // The false argument gives a footer without a page number, used on the title page. The version
  // placeholder was already replaced in the template on the line above.
  HeaderFooter headerFooter = new HeaderFooter( new Phrase( defFooterString, getFooterFont() ), false );
  headerFooter.setBorder( 0 );
  document.setFooter( headerFooter );

  document.open();

  StringBuffer titleBuffer = new StringBuffer();
  titleBuffer.append( wajs.reportComparisonTitle );
  document.add( new Paragraph( titleBuffer.toString(), getTitleFont() ) );
  document.add( new Paragraph( " ", getTitle2Font() ) );
  
  // true if the selected results belong to different tests
  boolean mixedTests = false;
  // Compares every result's info text with the first one and stops at the first difference. A
  // single result leaves mixedTests false.
  for ( int i = 1; i < pda.length; i++ )
    {
    if ( pda[ i ].getInfoText().compareTo( pda[ 0 ].getInfoText() ) != 0 )
      {
      mixedTests = true;
      break;  
      }  
    }
  
  if ( mixedTests == false )
    document.add( new Paragraph( "Load Test: " + pda[ 0 ].getInfoText(), getTitleFontRed() ) );
  else  
    document.add( new Paragraph( "Mixed Tests", getTitleFontRed() ) );
    
  // Only mixed selections are sorted. Results of one test keep request order. Sorting happens
  // before the summary table is filled, so the [n] numbers follow start date.
  if ( mixedTests == true )
    PerformanceData.sortByStartDate( pda );  
  
  
  if ( testersName.length() > 0 )
    {  
    document.add( new Paragraph( "Conducted By: " + testersName, getTitle1FontRed() ) );
    }
  else
    document.add( new Paragraph( " ", getTitle1Font() ) );
  

  
  // The loop below fills rows 0 to pda.length and columns 0 to 5, which matches the 6 and 1 +
  // pda.length given here.
  ExtTable startTable = new ExtTable( 6, 1 +  pda.length );
  startTable.setOffset( 0f );

  startTable.setAlignment( Table.ALIGN_LEFT );
  startTable.setWidths( new float[] { 0.09f, 0.45f, 0.60f, 0.14f, 0.30f, 0.20f } );  
  startTable.setWidth( 125f );  
  startTable.setAutoFillEmptyCells( true );
  startTable.setBorderColor( new Color(0, 0, 0) );
  startTable.setCellpadding( 1 );
  startTable.setCellspacing( 1 );
  
  // Row 0 is the header row, with every cell on the orange-yellow background.
  addFont4CellBold( startTable, 0, 0, 1, "Nr.", ServerImageColor.orangeyellow().getAwtColor() );
  addFont4CellBold( startTable, 0, 1, 1, " Start Date", ServerImageColor.orangeyellow().getAwtColor() );
  addFont4CellBold( startTable, 0, 2, 1, " Test", ServerImageColor.orangeyellow().getAwtColor() );
  addFont4CellBoldAlignCenter( startTable, 0, 3, 1, "User", ServerImageColor.orangeyellow().getAwtColor() );
  addFont4CellBoldAlignCenter( startTable, 0, 4, 1, "AV Time/Page", ServerImageColor.orangeyellow().getAwtColor() );
  addFont4CellBoldAlignCenter( startTable, 0, 5, 1, "Failures", ServerImageColor.orangeyellow().getAwtColor() );
  // Result i goes into row i + 1 and is labelled [i + 1], because row 0 holds the header.
  for ( int i = 0; i < pda.length; i++ )
    {
    addFont4CellBold( startTable, i + 1, 0, "[" + (i + 1) + "]" );
    addFont4CellBold( startTable, i + 1, 1, " " + ZoneTime.dateToShortString( new Date( pda[ i ].getStartDate() ), false ) );
    addFont4CellBold( startTable, i + 1, 2, " " + pda[ i ].getInfoText() );
    addFont4CellBoldAlignRight( startTable, i + 1, 3, pda[ i ].getParallelUsers() + " " );
    long averagePageTime = pda[ i ].getAveragePageTime();
    String averagePageTimeText = "---";
    // A negative average means no value and prints "---". Otherwise milliseconds become seconds:
    // 1234 ms gives 1.234f, which is passed to Lib.formatFloat with 2 decimals.
    if ( averagePageTime >= 0 )
      averagePageTimeText = Lib.formatFloat( averagePageTime / 1000f, 2 );
    addFont4CellBoldAlignRight( startTable, i + 1, 4, averagePageTimeText + " sec " );
    float sessionErrorRate = pda[ i ].getSessionErrorRate();
    // Rates of 0.01 or more get the failure background; for example, 0.004 prints with no colour.
    // The value is printed with a "%" sign after it.
    if ( sessionErrorRate >= 0.01f )
      addFont4CellBoldAlignRight( startTable, i + 1, 5, Lib.formatFloat( sessionErrorRate, 2 ) + "% ", ServerImageColor.prxFailure().getAwtColor() );
    else
      addFont4CellBoldAlignRight( startTable, i + 1, 5, Lib.formatFloat( sessionErrorRate, 2 ) + "% " );
    }
  
  // The logo comes from the URL in the web admin setup. If it cannot be fetched, Image.getInstance
  // throws and the report is not produced.
  Image image = Image.getInstance( new URL( wajs.reportLogo ) );

  image.scalePercent( 50 );
  image.setAlignment( 5 );
  
  // These are layout cells, not a data table. Cells are added in order: the summary goes to row 0
  // column 0, the spacer and logo span two rows in columns 1 and 2, and so the abstract lands in
  // row 1 column 0.
  Table logoMemberSummaryTable = new Table( 3, 2 );
  logoMemberSummaryTable.setOffset( 0f );
  logoMemberSummaryTable.setAlignment( Table.ALIGN_LEFT );
  logoMemberSummaryTable.setWidths( new float[] { 1.8f, 0.1f, 1.1f } );
  logoMemberSummaryTable.setWidth( 100f );
  logoMemberSummaryTable.setBorderWidth( 0f );
  // White borders on a white page make the layout tables look borderless.
  logoMemberSummaryTable.setBorderColor( new Color(255, 255, 255) );
  logoMemberSummaryTable.setPadding( 1.0f );
  logoMemberSummaryTable.setSpacing( 1.0f );
  
  // The 0.01 column holds an empty cell that works as a narrow indent before the summary table in
  // the wide column.
  Table leftCellTable = new Table( 2, 1 );
  leftCellTable.setOffset( 0f );
  leftCellTable.setWidths( new float[] { 0.01f, 0.99f } );
  leftCellTable.setAlignment( Table.ALIGN_LEFT );
  leftCellTable.setPadding( 1.0f );
  leftCellTable.setSpacing( 1.0f );
  leftCellTable.setBorderColor( new Color(255, 255, 255) );

  Cell tempCell = new Cell( "" );
  tempCell.setBorderColor( new Color(255, 255, 255) );
  tempCell.setHorizontalAlignment( Cell.ALIGN_BOTTOM );
  leftCellTable.addCell( tempCell );

  tempCell = new Cell();
  tempCell.setHorizontalAlignment( Cell.ALIGN_TOP );
  tempCell.setBorderColor( new Color(255, 255, 255) );
  tempCell.add( startTable );
  leftCellTable.addCell( tempCell );

  
  tempCell = new Cell();
  tempCell.setBorderColor( new Color(255, 255, 255) );
  tempCell.setHorizontalAlignment( Cell.ALIGN_TOP );
  tempCell.add( leftCellTable );
  
  logoMemberSummaryTable.addCell( tempCell );

  tempCell = new Cell();
  tempCell.setRowspan( 2 );
  tempCell.setBorderColor( new Color(255, 255, 255) );
  tempCell.add( new Paragraph( " ", getTitle2Font() ) );
  logoMemberSummaryTable.addCell( tempCell );
  
  tempCell = new Cell();
  tempCell.setRowspan( 2 );
  tempCell.setBorderColor( new Color(255, 255, 255) );
  tempCell.add( image );
  logoMemberSummaryTable.addCell( tempCell );

  tempCell = new Cell();
  tempCell.setBorderColor( new Color(255, 255, 255) );
  tempCell.add( new Paragraph( abstractComment, getTitle2FontRed() ) );
  logoMemberSummaryTable.addCell( tempCell );

  document.add( logoMemberSummaryTable );

  // The true argument adds a page number after the phrase. The long run of spaces pushes "Page" to
  // the right. This footer replaces the unnumbered one, so the title page keeps the first footer
  // and the pages started after this point carry the numbered one.
  HeaderFooter headerFooter2 = new HeaderFooter( new Phrase( wajs.reportComparisonTitle + "                                                                                                                                                Page ", getFooterFont() ), true );
  headerFooter2.setBorder( 0 );
  headerFooter2.setAlignment( Cell.ALIGN_RIGHT );
  document.setFooter( headerFooter2 );

   
  document.newPage();
  
  document.add( new Paragraph( "2. Response Time Comparison per Page", getFont3Bold() ) );
  document.add( new Paragraph( " ", getSmallUrlFont() ) );
  document.add( new Paragraph( " ", getSmallUrlFont() ) );
  
  String diagramImageURL;
    // The bottom border grows by 10 for each result, for example 36 + 3 * 10 = 66 for three
    // results. The diagram is fetched over HTTP from this same server on its httpd port.
    diagramImageURL = "http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultDiffImageWeblet" +
              parameterString + "&action=display&suggestFinalDiagramType=2"
              + "&BW=600&BH=270&RB=300"
              + "&BB=" + (36 + pda.length * 10);

    // The request is sent over HTTP to this same server, so the image weblet must answer while
    // this request is still running. A failed fetch throws from execute.
    Image diagramImage = Image.getInstance( new URL( diagramImageURL ) );
  
  diagramImage.scalePercent( 80 );
  document.add( diagramImage );
  
  document.newPage();
  
  document.add( new Paragraph( "2. Response Time Comparison per URL", getFont3Bold() ) );
  document.add( new Paragraph( " ", getSmallUrlFont() ) );

  
  document.add( new Paragraph( " ", getSmallUrlFont() ) );
  
  // collect the page titles of all tests; pages whose titles differ between the tests are marked as not comparable (-2)
  String lastPageInfoUrlText;
  // These two vectors are parallel and indexed by page position k. They hold the page title and
  // the URL index where that page breaks. The first test that has a k-th page fills the entry.
  // Later tests compare titles, and once an entry becomes "???" it never matches again. For
  // example, pages Login,Search against Login,Order mark position 1 as -2. Extra pages of a longer
  // test are appended without a check.
  Vector lastPageInfoUrlTextVector = new Vector();
  Vector lastPageBreakIndexTextVector = new Vector();
  for ( int x = 0; x < pda.length; x++ )
    {
    int[] allPageBreakIndexes = pda[ x ].getPageBreakIndexes();
  
    for ( int k = 0; k < allPageBreakIndexes.length; k++ )
      {
      lastPageInfoUrlText = pda[ x ].getPageInfoTextOfUrl( allPageBreakIndexes[ k ] );
      if ( ( lastPageInfoUrlTextVector.size() - 1 ) < k )
        {
        lastPageInfoUrlTextVector.addElement( lastPageInfoUrlText );
        lastPageBreakIndexTextVector.addElement( new Integer( allPageBreakIndexes[ k ] ) );
        }
      else
      if ( ( (String)lastPageInfoUrlTextVector.elementAt( k ) ).compareTo( lastPageInfoUrlText ) != 0 )
        {
        lastPageInfoUrlTextVector.setElementAt( "???", k );
        lastPageBreakIndexTextVector.setElementAt( new Integer( -2 ), k );
        }
      }
    }  
  
  int i = 0;
  // At most 33 positions, 0 to 32, are rendered. Skipped positions still use up their number, so
  // section 2.n and pageNumber n stay equal to the page position.
  while ( ( i < lastPageInfoUrlTextVector.size() ) && ( i <= 32 ) )
    {
    // Negative break indexes mark pages whose titles differ between tests. They get no section.
    if ( ((Integer)lastPageBreakIndexTextVector.elementAt( i )).intValue() >= 0 )  
      {
      document.add( new Paragraph( "2." + (i + 1) + "  " + (String)lastPageInfoUrlTextVector.elementAt( i ), getFont4Bold() ) );
      document.add( new Paragraph( " ", getSmallUrlFont() ) );
  
      // pageNumber is 1-based (i + 1). The bottom border uses the same 36 + 10 per result formula
      // as the overall diagram.
      String urlImageURL = "http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultDiffUrlImageWeblet" + parameterString;
      urlImageURL += "&action=display";
      urlImageURL += "&selectedPerformanceIndex=0";
      urlImageURL += "&pageNumber=" + (i + 1);
      urlImageURL += "&BW=810&BH=270&RB=90&BB=" + (36 + ( pda.length * 10 ));
    
      Image urlImage = Image.getInstance( new URL( urlImageURL ) );
      urlImage.scalePercent( 80 );    
      document.add( urlImage );
    
      // One header row sits above the URL rows, so data row i2 goes into table row i2 + 1 and the
      // Nr column counts from 1.
      int totalPageRows = 1;
      // URL indexes are taken from the first result only, using the break index stored for this
      // position.
      int[] allValidPageRowIndex = pda[ 0 ].getValidUrlIndexesOfPage( ((Integer)lastPageBreakIndexTextVector.elementAt( i )).intValue() );
      ExtTable infoTable = new ExtTable( 3, allValidPageRowIndex.length + totalPageRows );
      infoTable.setAlignment( Table.ALIGN_LEFT );
      infoTable.setWidths( new float[] { 0.03f, 0.04f, 1.00f } );
      infoTable.setWidth( 98.65f );
      infoTable.setCellpadding( 1.0f );
      infoTable.setCellspacing( 1.0f );
      infoTable.setAutoFillEmptyCells( true );
      addSmallUrlFontCellBold( infoTable, 0, 0, " Nr. " );
      addSmallUrlFontCellBold( infoTable, 0, 1, " Test " );
      addSmallUrlFontCellBold( infoTable, 0, 2, " URL " );
      for ( int i2 = 0; i2 < allValidPageRowIndex.length; i2++ )
        {
        PerformanceDataRecord pdr = pda[ 0 ].getPerformanceDataRecord( allValidPageRowIndex[ i2 ] );
        addSmallUrlFontCellAlignRight( infoTable, i2 + totalPageRows, 0,  "" + (i2 + totalPageRows) + " " );
        // The bracketed value is the record index inside the first result, not a test number.
        addSmallUrlFontCellAlignRight( infoTable, i2 + totalPageRows, 1, "[" + allValidPageRowIndex[ i2 ] + "] ");
        // The URL text is passed to Lib.truncateString with a limit of 145 and ".." as the suffix,
        // to keep the row within the narrow font width.
        addSmallUrlFontCell( infoTable, i2 + totalPageRows, 2, " " + Lib.truncateString( pdr.getInfoText(), 145, ".." ) );
        }
      document.add( infoTable );
    
      // Each comparable page ends with a page break, so every page position gets its own PDF page.
      document.newPage();
      }
    i++;
    }  

  // The document is closed first so that all content is flushed into the buffer before toByteArray
  // reads it. Closing a ByteArrayOutputStream has no effect on its data.
  document.close();
  pdfWriter.close();
  bs.close();
  response.setContent( bs.toByteArray() );
  response.setContentType( "application/pdf" );
  // With no-cache, each request gets a fresh report rather than a stored copy.
  response.setAdditionalHeaderField( "Pragma", "no-cache" );
  }



  /**
   * The cell helpers all share one pattern: create a Cell, add a Paragraph in a given font, centre
   * it vertically, and place it at an explicit row and column of the ExtTable. The overloads
   * differ only in font, horizontal alignment, background colour and column span.
   */
  private void addFont4Cell( ExtTable table, int row, int col, String data ) throws BadElementException
    {
    Cell cell = new Cell();
    cell.add( new Paragraph( data, getFont4() ) );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }

  private void addFont4CellAlignRight( ExtTable table, int row, int col, String data ) throws BadElementException
    {
    Cell cell = new Cell();
    Paragraph para = new Paragraph( data, getFont4() );
    cell.add( para );
    cell.setHorizontalAlignment( Cell.ALIGN_RIGHT );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }


  private void addFont4Cell( ExtTable table, int row, int col, String data, Color cellColor ) throws BadElementException
    {
    Cell cell = new Cell();
    cell.setBackgroundColor( cellColor );
    cell.add( new Paragraph( data, getFont4() ) );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }

  /**
   * The column span is set before placing the cell, so one call can cover several columns starting
   * at col.
   */
  private void addFont4Cell( ExtTable table, int row, int col, int colSpan, String data, Color cellColor ) throws BadElementException
    {
    Cell cell = new Cell();
    cell.setColspan( colSpan );
    cell.setBackgroundColor( cellColor );
    cell.add( new Paragraph( data, getFont4() ) );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }

  private void addFont4CellBold( ExtTable table, int row, int col, String data ) throws BadElementException
    {
    Cell cell = new Cell();
    Paragraph paragraph = new Paragraph( data, getFont4Bold() );
    cell.add( paragraph );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }

  private void addFont4CellBold( ExtTable table, int row, int col, int colSpan, String data, Color cellColor ) throws BadElementException
    {
    Cell cell = new Cell();
    cell.setColspan( colSpan );
    cell.setBackgroundColor( cellColor );
    Paragraph paragraph = new Paragraph( data, getFont4Bold() );
    cell.add( paragraph );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }

  /**
   * Used for the summary header cells that sit above the User, time and failure columns. Centring
   * the header over right-aligned numbers keeps it readable.
   */
  private void addFont4CellBoldAlignCenter( ExtTable table, int row, int col, int colSpan, String data, Color cellColor ) throws BadElementException
    {
    Cell cell = new Cell();
    cell.setColspan( colSpan );
    cell.setBackgroundColor( cellColor );
    Paragraph paragraph = new Paragraph( data, getFont4Bold() );
    cell.add( paragraph );
    cell.setHorizontalAlignment( Cell.ALIGN_CENTER );

    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }

  private void addFont4CellBoldAlignRight( ExtTable table, int row, int col, String data ) throws BadElementException
    {
    Cell cell = new Cell();
    Paragraph paragraph = new Paragraph( data, getFont4Bold() );
    cell.add( paragraph );
    cell.setHorizontalAlignment( Cell.ALIGN_RIGHT );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }

  /**
   * Used for failure rates that reach the threshold. The background colour marks the cell while
   * the text keeps the bold font.
   */
  private void addFont4CellBoldAlignRight( ExtTable table, int row, int col, String data, Color cellColor ) throws BadElementException
    {
    Cell cell = new Cell();
    cell.setBackgroundColor( cellColor );
    Paragraph paragraph = new Paragraph( data, getFont4Bold() );
    cell.add( paragraph );
    cell.setHorizontalAlignment( Cell.ALIGN_RIGHT );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }


  /**
   * Cells in the 8 point font, used for the per-page URL table where many rows must fit on one
   * page.
   */
  private void addSmallUrlFontCell( ExtTable table, int row, int col, String data ) throws BadElementException
    {
    Cell cell = new Cell();
    cell.add( new Paragraph( data, getSmallUrlFont() ) );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }  

  private void addSmallUrlFontCell( ExtTable table, int row, int col, String data, Color cellColor ) throws BadElementException
    {
    Cell cell = new Cell();
    cell.setBackgroundColor( cellColor );
    cell.add( new Paragraph( data, getSmallUrlFont() ) );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }  

  private void addSmallUrlFontCellAlignRight( ExtTable table, int row, int col, String data ) throws BadElementException
    {
    Cell cell = new Cell();
    Paragraph para = new Paragraph( data, getSmallUrlFont() );
    cell.add( para );
    cell.setHorizontalAlignment( Cell.ALIGN_RIGHT );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }  

  private void addSmallUrlFontCellAlignRight( ExtTable table, int row, int col, String data, Color cellColor ) throws BadElementException
    {
    Cell cell = new Cell();
    cell.setBackgroundColor( cellColor );
    Paragraph para = new Paragraph( data, getSmallUrlFont() );
    cell.add( para );
    cell.setHorizontalAlignment( Cell.ALIGN_RIGHT );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }  


  /**
   * The bold variant is used for the URL table headers in row 0.
   */
  private void addSmallUrlFontCellBold( ExtTable table, int row, int col, String data ) throws BadElementException
    {
    Cell cell = new Cell();
    cell.add( new Paragraph( data, getSmallUrlFontBold() ) );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }

  private void addSmallUrlFontCellBold( ExtTable table, int row, int col, String data, Color cellColor ) throws BadElementException
    {
    Cell cell = new Cell();
    cell.setBackgroundColor( cellColor );
    cell.add( new Paragraph( data, getSmallUrlFontBold() ) );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }

  private void addSmallUrlFontCellBoldAlignCenter( ExtTable table, int row, int col, String data ) throws BadElementException
    {
    Cell cell = new Cell();
    Paragraph paragraph = new Paragraph( data, getSmallUrlFontBold() );
    cell.add( paragraph );
    cell.setHorizontalAlignment( Cell.ALIGN_CENTER );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }  

  private void addSmallUrlFontCellBoldAlignCenter( ExtTable table, int row, int col, String data, Color cellColor ) throws BadElementException
    {
    Cell cell = new Cell();
    cell.setBackgroundColor( cellColor );
    Paragraph paragraph = new Paragraph( data, getSmallUrlFontBold() );
    cell.add( paragraph );
    cell.setHorizontalAlignment( Cell.ALIGN_CENTER );
    cell.setVerticalAlignment( Cell.ALIGN_MIDDLE );
    table.addCell( cell, row, col );
    }  

  /**
   * Changes the style on the Font object taken from the chunk, then sets it back on the chunk.
   */
  private static void setBoldChunkFont( Chunk chunk )
    {
    Font font = chunk.getFont();
    font.setStyle( "bold" );
    chunk.setFont( font );
    }


  /**
   * The font getters return Helvetica at a fixed point size and weight. Red variants add an RGB
   * 255,0,0 colour.
   */
  private Font getTitleFont()
    {
    return( FontFactory.getFont( FontFactory.HELVETICA, 32, Font.BOLD ) );
    }
  private Font getTitleFontRed()
    {
    return( FontFactory.getFont( FontFactory.HELVETICA, 32, Font.BOLD, new Color(255, 0, 0) ) );
    }
  private Font getTitle1Font()
    {
    return( FontFactory.getFont( FontFactory.HELVETICA, 18, Font.BOLD ) );
    }

  private Font getTitle1FontRed()
    {
    return( FontFactory.getFont( FontFactory.HELVETICA, 18, Font.BOLD, new Color(255, 0, 0) ) );
    }
  private Font getTitle2Font()
    {
    return( FontFactory.getFont( FontFactory.HELVETICA, 12, Font.BOLD ) );
    }
  private Font getTitle2FontRed()
    {
    return( FontFactory.getFont( FontFactory.HELVETICA, 12, Font.BOLD, new Color(255, 0, 0) ) );
    }
  /**
   * Same size and weight as getTitle2Font. It is used for the section headings on the diagram
   * pages.
   */
  private Font getFont3Bold()
    {
    return( FontFactory.getFont( FontFactory.HELVETICA, 12, Font.BOLD ) );
    }
  private Font getFont4()
    {
    return( FontFactory.getFont( FontFactory.HELVETICA, 10 ) );
    }
  private Font getFont4Red()
    {
    return( FontFactory.getFont( FontFactory.HELVETICA, 10, Font.NORMAL, new Color(255, 0, 0) ) );
    }
  private Font getFont4Bold()
    {
    return( FontFactory.getFont( FontFactory.HELVETICA, 10, Font.BOLD ) );
    }

  /**
   * Footers use the same 8 point Helvetica as getSmallUrlFont.
   */
  private Font getFooterFont()
    {
    return( FontFactory.getFont( FontFactory.HELVETICA, 8 ) );
    }  


  private Font getSmallUrlFont()
    {  
    return( FontFactory.getFont( FontFactory.HELVETICA, 8 ) );
    }

  private Font getSmallUrlFontBold()
    {  
    return( FontFactory.getFont( FontFactory.HELVETICA, 8, Font.BOLD ) );
    }


  /**
   * A 4 point Courier font, much smaller than any other font here.
   */
  private Font getSmallSpaceFont()
    {
    return( FontFactory.getFont( FontFactory.COURIER, 4 ) );
    }


  /**
   * Uses the same "key_" filter as execute, but looks each value up in the result cache instead of
   * copying it into a URL. Lookups that return null are skipped silently. The result is in
   * parameter order and has no null slots; it is empty when no key matches.
   */
  private PerformanceData[] getPerformanceDataFromCache( HttpRequest request )
    {
    Vector pdVector = new Vector();
    String[] parameterNames = request.getParameterNames();
    for ( int i = 0; i < parameterNames.length; i++ )
      {
      if ( parameterNames[ i ].startsWith( "key_" ) == true )
        {
        AnalyseLoadtestResultCacheItem cacheItem = AnalyseLoadtestResultCache.getItem( request.getParameter( parameterNames[ i ] ) );
        if ( cacheItem != null )
          pdVector.addElement( cacheItem.getPerformanceData() );
        }  
      }
    // The vector is copied into an array of its exact size, so the length equals the number of
    // results found.
    PerformanceData[] returnValue = new PerformanceData[ pdVector.size() ];
    for ( int i = 0; i < pdVector.size(); i++ )
      returnValue[ i ] = (PerformanceData)pdVector.elementAt( i );
    return( returnValue );
    }
  }
