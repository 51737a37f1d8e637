/*
 * Prints a range of StormPrinter pages through an AWT PrinterJob. It holds the printer, the
 * printer's page format converted to AWT form, a job name, and flags for showing the page and
 * print dialogs. print(start, end) builds a Book with one PrintablePage per index, all sharing
 * page_format.
 */
package ice.storm.print.jdk12;

import ice.debug.Debug;
import ice.storm.StormPrinter;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

public class PageableDocument {
    StormPrinter storm_printer;
    PageFormat page_format;
    private String doc_name = "StormPrinter";
    private boolean to_show_printdialog = false;
    private boolean to_show_pagedialog = false;

    public PageableDocument(StormPrinter pm) {
        storm_printer = pm;
        // The converted format is cached here for every page appended in print; setStormPrinter
        // refreshes it the same way.
        page_format = PageFormatConverter.getPageFormat(pm.getStormPageFormat());
    }

    public void setStormPrinter(StormPrinter pm) {
        storm_printer = pm;
        page_format = PageFormatConverter.getPageFormat(pm.getStormPageFormat());
    }

    public void setPrintDialogVisible(boolean b) {
        to_show_printdialog = b;
    }

    public void setPageDialogVisible(boolean b) {
        to_show_pagedialog = b;
    }

    public String getDocumentName() {
        return doc_name;
    }

    public void setDocumentName(String value) {
        doc_name = value;
    }

    public boolean print() {
        // With zero pages, end is -1, which fails the range check and throws
        // IndexOutOfBoundsException.
        return print(0, storm_printer.getPageCount() - 1);
    }

    public boolean print(int start, int end) {
        PrinterJob prnJob = PrinterJob.getPrinterJob();
        prnJob.setJobName(doc_name);
        boolean success = true;

        if (to_show_pagedialog) {
            // The chosen format replaces page_format and is pushed to the printer. end is then
            // reset to the last page under that format, so the caller's end is ignored.
            page_format = prnJob.pageDialog(new PageFormat());
            storm_printer.setStormPageFormat(
                    PageFormatConverter.getStormPageFormat(page_format));
            end = storm_printer.getPageCount() - 1;
        }

        // With 5 pages, print(2, 4) appends pages 2, 3 and 4, while print(3, 5) throws.
        if (end <= storm_printer.getPageCount() - 1 && start >= 0 && end >= start) {
            Book book = new Book();
            for (int i = start; i <= end; i++) {
                book.append(new PrintablePage(storm_printer, i), page_format);
            }
            prnJob.setPageable(book);
            try {
                if (to_show_printdialog) {
                    success = prnJob.printDialog();
                    if (success) prnJob.print();
                } else {
                    prnJob.print();
                }
            } catch (Exception e) {
                // Exceptions are logged here and not rethrown, so the result reflects only the
                // print dialog's answer.
                Debug.ex(e);
            }

            return success;
        } else {
            throw new IndexOutOfBoundsException("start " + start + " end " + end);
        }
    }
   
}
