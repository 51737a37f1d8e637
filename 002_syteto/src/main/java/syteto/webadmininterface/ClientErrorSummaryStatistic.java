/*
 * Counts client-side failures from performance data in six categories. addPerformanceData walks
 * the performance records, turns each recorded failure into its failed URL, classifies it with
 * getErrorType and increments the matching counter. The counters only grow and add up across every
 * call, and the getters report the totals.
 */
package syteto.webadmininterface;

import syteto.utils.HttpTestURL;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;

import java.io.IOException;

public class ClientErrorSummaryStatistic {
    /**
     * Category codes returned by getErrorType and used by addPerformanceData to pick which counter
     * to increment.
     */
    public static final int ERROR_TYPE_CLIENT_IP_OVERLOAD = 1;
    public static final int ERROR_TYPE_IP_FAILURE = 2;
    public static final int ERROR_TYPE_TIMEOUT = 3;
    public static final int ERROR_TYPE_HTTP_FAILURE = 4;
    public static final int ERROR_TYPE_CONTENT_FAILURE = 5;
    public static final int ERROR_TYPE_OTHER = 6;
    
    private int clientIpOverloadErrorCount = 0;
    private int ipFailureErrorCount = 0;
    private int timeoutErrorCount = 0;
    private int httpFailureErrorCount = 0;
    private int contentFailureErrorCount = 0;
    private int otherErrorCount = 0;

    public void addPerformanceData(PerformanceData perfData) {
        PerformanceDataRecord[] perfDataRecordArray = perfData.getPerformanceDataRecord();
        for (int iRecord=0;iRecord<perfDataRecordArray.length;iRecord++) {
            // Only records of the performance data type have their failures counted; other record
            // types are skipped.
            if (perfDataRecordArray[iRecord].getDataType()==PerformanceDataRecord.TYPE_PERFORMANCE_DATA) {
                PerformanceDataRecordFailureInfo[] perfFailureArray = perfDataRecordArray[iRecord].getFailureInfo();
                for (int iFailure=0;iFailure<perfFailureArray.length;iFailure++) {
                    try {
                        // An IOException from this lookup is caught below, so that failure is left
                        // out of every count, as is a null result.
                        HttpTestURL failedUrl = perfDataRecordArray[iRecord].getFailedUrl(perfFailureArray[iFailure]);
                        if (failedUrl != null) {
                            int errorType = getErrorType(failedUrl);
                            switch(errorType) {
                                case ClientErrorSummaryStatistic.ERROR_TYPE_CLIENT_IP_OVERLOAD:
                                    this.clientIpOverloadErrorCount++;
                                    break;
                                case ClientErrorSummaryStatistic.ERROR_TYPE_IP_FAILURE:
                                    this.ipFailureErrorCount++;
                                    break;
                                case ClientErrorSummaryStatistic.ERROR_TYPE_TIMEOUT:
                                    this.timeoutErrorCount++;
                                    break;
                                case ClientErrorSummaryStatistic.ERROR_TYPE_HTTP_FAILURE:
                                    this.httpFailureErrorCount++;
                                    break;
                                case ClientErrorSummaryStatistic.ERROR_TYPE_CONTENT_FAILURE:
                                    this.contentFailureErrorCount++;
                                    break;
                                case ClientErrorSummaryStatistic.ERROR_TYPE_OTHER:
                                    this.otherErrorCount++;
                                    break;
                                // getErrorType returns only the six codes handled above, so this
                                // is reached only if that method returns some other value.
                                default:
                                    throw new RuntimeException("Internal Error: invalid error type " + errorType);
                            }
                        }
                    } catch (IOException exc) {}
                }
            }
        }
    }

    /**
     * Classifies a failed URL, first by its status: -100, -99 and -1 map to other, -98 to client
     * IP overload, -11 to -8 to IP failure, -7 to HTTP failure and -2 to timeout. Any other
     * status, including -6 to -3, falls through to the status type. For example, status 200 with
     * status type 14 is a content failure, and status -5 with status type 3 is other.
     */
    public static int getErrorType(HttpTestURL failedUrlObj) {
        switch(failedUrlObj.getStatus()) {
            case -100:
            case -99:
                return ClientErrorSummaryStatistic.ERROR_TYPE_OTHER;
            case -98:
                return ClientErrorSummaryStatistic.ERROR_TYPE_CLIENT_IP_OVERLOAD;
            case -11:
            case -10:
            case -9:
            case -8:
                return ClientErrorSummaryStatistic.ERROR_TYPE_IP_FAILURE;
            case -7:
                return ClientErrorSummaryStatistic.ERROR_TYPE_HTTP_FAILURE;
            case -2:
                return ClientErrorSummaryStatistic.ERROR_TYPE_TIMEOUT;
            case -1:
                return ClientErrorSummaryStatistic.ERROR_TYPE_OTHER;
            default:
                // no specific error status: classify by status type
                switch (failedUrlObj.getStatusType()) {
                    // Status type 10 counts as an HTTP failure and 12, 14, 16, 18, 19 and 20 as
                    // content failures; every other status type falls through to other.
                    case 10:
                        return ClientErrorSummaryStatistic.ERROR_TYPE_HTTP_FAILURE;
                    case 12:
                    case 14:
                    case 16:
                    case 18:
                    case 19:
                    case 20:
                        return ClientErrorSummaryStatistic.ERROR_TYPE_CONTENT_FAILURE;
                }
                return ClientErrorSummaryStatistic.ERROR_TYPE_OTHER;
        }
    }

    /**
     * Totals since construction; no method resets them.
     */
    public int getClientIpOverloadErrorCount() {
        return clientIpOverloadErrorCount;
    }

    public int getIpFailureErrorCount() {
        return ipFailureErrorCount;
    }

    public int getTimeoutErrorCount() {
        return timeoutErrorCount;
    }

    public int getHttpFailureErrorCount() {
        return httpFailureErrorCount;
    }

    public int getContentFailureErrorCount() {
        return contentFailureErrorCount;
    }

    public int getOtherErrorCount() {
        return otherErrorCount;
    }
}
