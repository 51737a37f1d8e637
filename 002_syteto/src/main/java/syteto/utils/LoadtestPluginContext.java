package syteto.utils;

/**
 * Provide context for a loadtest plugin.
 */
public class LoadtestPluginContext {
	
	/**
	 * Scopes nest from global to URL. Each constructor fills the fields of its own scope and all
	 * wider ones.
	 */
	public static final int CONTEXT_SCOPE_GLOBAL = 1;
	public static final int CONTEXT_SCOPE_USER = 2;
	public static final int CONTEXT_SCOPE_LOOP = 3;
	public static final int CONTEXT_SCOPE_URL = 5;
	
	/**
	 * -1 and null mark values not given for the current scope.
	 */
	private int contextScope = -1;
	private String prxVersion = null;
	private int prxCharEncoding = -1;
	private HttpLoadTest httpLoadTest = null;
	private PerformanceData performanceData = null;
	private int userNr = -1;
	private HttpSocketPool socketPool = null;
	private CookieHandler cookieHandler = null;
	private boolean loopPassed = false;
	private HttpTestURL httpTestURL = null;
	private int threadStep = -1;
	private boolean urlPassed = false;
	
	/**
	 * Create a new LoadtestPluginContext for global level.
	 */
	public LoadtestPluginContext(String prxVersion, int prxCharEncoding,
																PerformanceData performanceData) {
		contextScope = CONTEXT_SCOPE_GLOBAL;
		this.prxVersion = prxVersion;
		this.prxCharEncoding = prxCharEncoding;
		this.performanceData = performanceData;
	}

	/**
	 * Create a new LoadtestPluginContext for user level.
	 */
	public LoadtestPluginContext(String prxVersion, int prxCharEncoding,
											HttpLoadTest httpLoadTest, int userNr) {
		contextScope = CONTEXT_SCOPE_USER;
		this.prxVersion = prxVersion;
		this.prxCharEncoding = prxCharEncoding;
		this.httpLoadTest = httpLoadTest;
		this.userNr = userNr;
	}

	/**
	 * Create a new LoadtestPluginContext for loop level.
	 */
	public LoadtestPluginContext(String prxVersion, int prxCharEncoding,
											HttpLoadTest httpLoadTest, int userNr,
											HttpSocketPool socketPool, CookieHandler cookieHandler) {
		contextScope = CONTEXT_SCOPE_LOOP;
		this.prxVersion = prxVersion;
		this.prxCharEncoding = prxCharEncoding;
		this.httpLoadTest = httpLoadTest;
		this.userNr = userNr;
		this.socketPool = socketPool;
		this.cookieHandler = cookieHandler;
	}

	/**
	 * Create a new LoadtestPluginContext for URL level.
	 */
	public LoadtestPluginContext(String prxVersion, int prxCharEncoding,
					HttpLoadTest httpLoadTest, int userNr,
					HttpSocketPool socketPool, CookieHandler cookieHandler,
					HttpTestURL httpTestURL, int threadStep) {
		contextScope = CONTEXT_SCOPE_URL;
		this.prxVersion = prxVersion;
		this.prxCharEncoding = prxCharEncoding;
		this.httpLoadTest = httpLoadTest;
		this.userNr = userNr;
		this.socketPool = socketPool;
		this.cookieHandler = cookieHandler;
		this.httpTestURL = httpTestURL;
		this.threadStep = threadStep;
	}

	public int getContextScope() {
		return (contextScope);
	}
	
	public String getPrxVersion() {
			return (prxVersion);
	}
	
	public int getPrxCharEncoding() {
		return (prxCharEncoding);
	}
	
	/**
	 * Get access to performance data of the current context.
	 * For global context, the performance data given to this context will be returned,
	 * otherwise the performance data of the load test.
	 */
	public PerformanceData getPerformanceData() {
		// Only the global scope uses the data passed in. Other scopes leave that field null and
		// read the static HttpLoadTest.performanceData.
		if (contextScope == CONTEXT_SCOPE_GLOBAL) {
			return (performanceData);
		} else {
			return (HttpLoadTest.performanceData);
		}
	}
	
	/**
	 * Get access to the current HttpLoadTest object.
	 */
	public HttpLoadTest getHttpLoadTest() {
		return (httpLoadTest);
	}
	
	/**
	 * Get the number of the current user.
	 */
	public int getUserNr() {
		return (userNr);
	}
	
	/**
	 * Get access to the socket pool of the current user.
	 */
	public HttpSocketPool getSocketPool() {
		return (socketPool);
	}
	
	/**
	 * Get access to the cookie handler of the current user.
	 */
	public CookieHandler getCookieHandler() {
		return (cookieHandler);
	}
	
	/**
	 * Set the indicator whether the user has passed the loop without errors.
	 * 
	 * @param loopPassed true if the loop was passed, otherwise false
	 */
	public void setLoopPassed(boolean loopPassed) {
		this.loopPassed = loopPassed;
	}
	
	/**
	 * Get the indicator whether the loop was passed.
	 */
	public boolean loopPassed() {
		// Stays false until setLoopPassed is called.
		return (loopPassed);
	}
	
	/**
	 * Test case scope plugins can set the current HttpTestURL here to
	 * provide the correct context
	 */
	public void setHttpTestURL(HttpTestURL httpTestURL) {
		this.httpTestURL = httpTestURL;
		// Promotion from loop to URL scope needs both a URL and a threadStep other than -1. So
		// setHttpTestURL and setThreadStep may be called in either order. Setting null or -1 later
		// never lowers the scope again.
		if (contextScope == CONTEXT_SCOPE_LOOP && httpTestURL != null && threadStep != -1) {
			contextScope = CONTEXT_SCOPE_URL;
		}
	}
	
	/**
	 * Get the HttpTestURL for URL context scope
	 * @return the HttpTestURL object, or null if none was set
	 */
	public HttpTestURL getHttpTestURL() {
		return (httpTestURL);
	}
	
	/**
	 * Set indicator that the URL part of the loadtest was passed/performed successfully.
	 */
	public void setUrlPassed(boolean urlPassed) {
		this.urlPassed = urlPassed;
	}
	
	/**
	 * Get the indicator whether the URL part of the loadtest was performed successfully.
	 * 
	 * @return true if the URL part of the loadtest was performed successfully,
	 *         otherwise false
	 */
	public boolean urlPassed() {
		return (urlPassed);
	}

	/**
	 * Test case scope plugins can set the current threadStep here to
	 * provide the correct context
	 */
	public void setThreadStep(int threadStep) {
		this.threadStep = threadStep;
		// Same rule as in setHttpTestURL: whichever of the two setters comes second triggers the
		// promotion.
		if (contextScope == CONTEXT_SCOPE_LOOP && httpTestURL != null && threadStep != -1) {
			contextScope = CONTEXT_SCOPE_URL;
		}
	}
	
	/**
	 * Get the threadStep for URL context scope
	 * @return the threadStep, or -1 if none was set
	 */
	public int getThreadStep() {
		return (threadStep);
	}
}
