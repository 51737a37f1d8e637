/*
 * Holds the page-scan settings with their starting defaults and overwrites them from an HTTP
 * request's parameters in applyInputData. Text and numeric fields change only when their parameter
 * is present, so an absent one keeps the earlier value. Each on/off field is reset to 0 first and
 * set to 1 only when its parameter is present and reads as 1.
 */
package syteto.pagescanner;

import syteto.femtowebserver.httpd.HttpRequest;

public class PageScannerGuiInputData {

	
	public String startUrl = "http://";
	public String charEncoding = "";
	public String excludePathPatterns = "/forum/, /news/";
	public String followWebServers = "";
	
	/**
	 * On/off switches stored as ints; applyInputData only ever writes 0 or 1 into them.
	 */
	public int includeImages = 1;
	public int includePDF = 0;
	public int includeOffice = 0;
	public int includeAscii = 0;
	public int includeMM = 0;
	public int includeBinary = 0;
	public String includeOptions  = "";

	/**
	 * Numeric limits; applyInputData copies any int it reads here without a range check.
	 */
	public int maxScanTime = 10;
	public int maxWebPages = 100;
	public int maxMB = 40;
	public int maxUrlCalls = -1;
	public int urlTimeout = 20;
	public int maxPathDepth = -1;
	public int followRedirections = 10;
	public int followPathRepetitions = 1;
	
	public int followCgi = 0;
	public int verifyExternalLinks = 0;
	public int useBasicAuth = 0;
	public String basicAuthUsername = "";
	public String basicAuthPassword = "";
	public int useNtlm = 0;
	public int usePkcs12 = 0;
	public String browserLanguage = "";
	public int useProxy = 0;
	public String sslVersion = "v3";
	
	public String annotation = "";
	
	

	
	
	
    /**
     * Fields are updated one by one in place, so calling this again on the same object builds on
     * the values left by earlier calls.
     */
    public void applyInputData (HttpRequest request) {
    	
    	if (request.getParameter("startUrl") != null) {
    		this.startUrl = request.getParameterString("startUrl");
    	}
    	
    	if (request.getParameter("charEncoding") != null) {
    		this.charEncoding = request.getParameterString("charEncoding");
    	}
    	
    	if (request.getParameter("excludePathPatterns") != null) {
    		this.excludePathPatterns = request.getParameterString("excludePathPatterns");
    	}

    	if (request.getParameter("followWebServers") != null) {
    		this.followWebServers = request.getParameterString("followWebServers");
    	}

    	
    	// The reset makes a missing parameter mean off: with the default includeImages = 1, a
    	// request without includeImages yields 0. Without it, a 1 from an earlier call would
    	// persist.
    	this.includeImages = 0;
    	// The null test runs first, so the int is read only when the parameter exists; a value of
    	// 2 or 0 leaves the flag at 0.
    	if (request.getParameter("includeImages") != null && request.getParameterAsInt("includeImages") == 1) {
    		this.includeImages = 1;
    	}
    	
    	this.includePDF = 0;
    	if (request.getParameter("includePDF") != null && request.getParameterAsInt("includePDF") == 1) {
    		this.includePDF = 1;
    	}
    	
    	this.includeOffice = 0;
    	if (request.getParameter("includeOffice") != null && request.getParameterAsInt("includeOffice") == 1) {
    		this.includeOffice = 1;
    	}
    	
    	this.includeAscii = 0;
    	if (request.getParameter("includeAscii") != null && request.getParameterAsInt("includeAscii") == 1) {
    		this.includeAscii = 1;
    	}
    	
    	this.includeMM = 0;
    	if (request.getParameter("includeMM") != null && request.getParameterAsInt("includeMM") == 1) {
    		this.includeMM = 1;
    	}

    	this.includeBinary = 0;
    	if (request.getParameter("includeBinary") != null && request.getParameterAsInt("includeBinary") == 1) {
    		this.includeBinary = 1;
    	}
    	
    	if (request.getParameter("includeOptions") != null) {
    		this.includeOptions = request.getParameterString("includeOptions");
    	}

    	
    	// Unlike the flags, these keep their value when absent: maxScanTime stays 10 unless sent,
    	// and "5" sets it to 5.
    	if (request.getParameter("maxScanTime") != null) {
    		this.maxScanTime = request.getParameterAsInt("maxScanTime");
    	}
    	if (request.getParameter("maxWebPages") != null) {
    		this.maxWebPages = request.getParameterAsInt("maxWebPages");
    	}
    	if (request.getParameter("maxMB") != null) {
    		this.maxMB = request.getParameterAsInt("maxMB");
    	}
    	if (request.getParameter("maxUrlCalls") != null) {
    		this.maxUrlCalls = request.getParameterAsInt("maxUrlCalls");
    	}
    	if (request.getParameter("urlTimeout") != null) {
    		this.urlTimeout = request.getParameterAsInt("urlTimeout");
    	}
    	if (request.getParameter("maxPathDepth") != null) {
    		this.maxPathDepth = request.getParameterAsInt("maxPathDepth");
    	}
    	if (request.getParameter("followRedirections") != null) {
    		this.followRedirections = request.getParameterAsInt("followRedirections");
    	}
    	if (request.getParameter("followPathRepetitions") != null) {
    		this.followPathRepetitions = request.getParameterAsInt("followPathRepetitions");
    	}

    	
    	// Same reset-then-set pattern as the include flags, so each of these switches is also off
    	// when its parameter is missing.
    	this.followCgi = 0;
    	if (request.getParameter("followCgi") != null && request.getParameterAsInt("followCgi") == 1) {
    		this.followCgi = 1;
    	}
    	
    	this.verifyExternalLinks = 0;
    	if (request.getParameter("verifyExternalLinks") != null && request.getParameterAsInt("verifyExternalLinks") == 1) {
    		this.verifyExternalLinks = 1;
    	}
    	
    	this.useBasicAuth = 0;
    	if (request.getParameter("useBasicAuth") != null && request.getParameterAsInt("useBasicAuth") == 1) {
    		this.useBasicAuth = 1;
    	}
    	
    	// The credentials are stored whether or not useBasicAuth ends up 1.
    	if (request.getParameter("basicAuthUsername") != null) {
    		this.basicAuthUsername = request.getParameterString("basicAuthUsername");
    	}
    	if (request.getParameter("basicAuthPassword") != null) {
    		this.basicAuthPassword = request.getParameterString("basicAuthPassword");
    	}
    	
    	this.useNtlm = 0;
    	if (request.getParameter("useNtlm") != null && request.getParameterAsInt("useNtlm") == 1) {
    		this.useNtlm = 1;
    	}
    	
    	this.usePkcs12 = 0;
    	if (request.getParameter("usePkcs12") != null && request.getParameterAsInt("usePkcs12") == 1) {
    		this.usePkcs12 = 1;
    	}
    	
    	if (request.getParameter("browserLanguage") != null) {
    		this.browserLanguage = request.getParameterString("browserLanguage");
    	}
    	
    	this.useProxy = 0;
    	if (request.getParameter("useProxy") != null && request.getParameterAsInt("useProxy") == 1) {
    		this.useProxy = 1;
    	}
    	
    	// Only overwritten when sent, so the default "v3" survives a request without sslVersion.
    	if (request.getParameter("sslVersion") != null) {
    		this.sslVersion = request.getParameterString("sslVersion");
    	}
    	
    	// Free text, copied as given when present and otherwise left unchanged.
    	if (request.getParameter("annotation") != null) {
    		this.annotation = request.getParameterString("annotation");
    	}
    	    	
    }
	
	
	
	
}
