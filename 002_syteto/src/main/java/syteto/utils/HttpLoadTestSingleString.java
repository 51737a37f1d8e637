package syteto.utils;

/**
 * One text search in received content, for the response checks of HttpLoadTest that combine two
 * search strings with OR or AND.
 */
public class HttpLoadTestSingleString
{
 private boolean passed;
 private String errorMessage = null;

 /**
  * @param searchString the text to find; null always passes
  */
 public HttpLoadTestSingleString(String content, String searchString)
 {
  // The search is case sensitive. Null content fails unless searchString is null. An empty search
  // string passes any non-null content.
  passed = searchString == null || (content != null && content.indexOf(searchString) >= 0);
  if (!passed)
   errorMessage = "string \"" + searchString + "\" not found inside content";
 }

 public boolean isPassed()
 {
  return passed;
 }

 /** why the search failed, or null if it passed */
 public String getErrorMessage()
 {
  return errorMessage;
 }
}
