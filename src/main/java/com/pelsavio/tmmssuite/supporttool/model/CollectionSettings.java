package com.pelsavio.tmmssuite.supporttool.model;

/**
 * What one support-tool run collects and where it sends it. The log collector reads the collect
 * limits under its own names: the size limit and timeout are the collect ones, the logcat argument
 * is the default log filter (a logcat filter spec such as "*:V"), and the lines it keeps are those
 * that carry the meta tag.
 */
public class CollectionSettings {
	private String account;
	private String defaultStartup;
	private int collectSizeLimit;
	private int collectTimeout;
	private int collectInterval;
	private int dumpSizeLimit;
	private int dumpTimeout;
	private String dumpDataSource;
	private String metaTag;
	private String rootTag;
	private String appTag;
	private String packageTag;
	private String defaultLogFilter;
	private boolean isAutomation;
	private int tempFileAmount;
	private int ctisRetry;
	private String fileName;
	private boolean useRawDeviceId;
	private CommDataObject commDataObject;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getDefaultStartup() {
		return defaultStartup;
	}

	public void setDefaultStartup(String defaultStartup) {
		this.defaultStartup = defaultStartup;
	}

	public int getCollectSizeLimit() {
		return collectSizeLimit;
	}

	public void setCollectSizeLimit(int collectSizeLimit) {
		this.collectSizeLimit = collectSizeLimit;
	}

	public int getSizeLimit() {
		return collectSizeLimit;
	}

	public int getCollectTimeout() {
		return collectTimeout;
	}

	public void setCollectTimeout(int collectTimeout) {
		this.collectTimeout = collectTimeout;
	}

	public int getTimeout() {
		return collectTimeout;
	}

	public void setCollectInterval(int collectInterval) {
		this.collectInterval = collectInterval;
	}

	public int getDumpSizeLimit() {
		return dumpSizeLimit;
	}

	public void setDumpSizeLimit(int dumpSizeLimit) {
		this.dumpSizeLimit = dumpSizeLimit;
	}

	public int getDumpTimeout() {
		return dumpTimeout;
	}

	public void setDumpTimeout(int dumpTimeout) {
		this.dumpTimeout = dumpTimeout;
	}

	public String getDumpDataSource() {
		return dumpDataSource;
	}

	public void setDumpDataSource(String dumpDataSource) {
		this.dumpDataSource = dumpDataSource;
	}

	public void setMetaTag(String metaTag) {
		this.metaTag = metaTag;
	}

	/** The pattern a log line must contain to be kept: the meta tag, which every app tag starts with. */
	public String getFilter() {
		return java.util.regex.Pattern.quote(metaTag != null ? metaTag : rootTag);
	}

	public void setRootTag(String rootTag) {
		this.rootTag = rootTag;
	}

	public void setAppTag(String appTag) {
		this.appTag = appTag;
	}

	public void setPackageTag(String packageTag) {
		this.packageTag = packageTag;
	}

	public String getDefaultLogFilter() {
		return defaultLogFilter;
	}

	public void setDefaultLogFilter(String defaultLogFilter) {
		this.defaultLogFilter = defaultLogFilter;
	}

	public String getLogBuffer() {
		return defaultLogFilter;
	}

	public boolean isVerbose() {
		return defaultLogFilter != null && defaultLogFilter.endsWith(":V");
	}

	public boolean getIsAutomation() {
		return isAutomation;
	}

	public boolean isAutoMode() {
		return isAutomation;
	}

	public void setIsAutomation(boolean isAutomation) {
		this.isAutomation = isAutomation;
	}

	public int getTempFileAmount() {
		return tempFileAmount;
	}

	public void setTempFileAmount(int tempFileAmount) {
		this.tempFileAmount = tempFileAmount;
	}

	public int getFileLimit() {
		return tempFileAmount;
	}

	public int getCtisRetry() {
		return ctisRetry;
	}

	public void setCtisRetry(int ctisRetry) {
		this.ctisRetry = ctisRetry;
	}

	public int getRetryCount() {
		return ctisRetry;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLabel() {
		return fileName;
	}

	public String getOutputPath() {
		return null;
	}

	public boolean isEnabled() {
		return commDataObject != null;
	}

	public int getRetryDelay() {
		return 0;
	}

	public void setUseRawDeviceId(boolean useRawDeviceId) {
		this.useRawDeviceId = useRawDeviceId;
	}

	public CommDataObject getCommDataObject() {
		return commDataObject;
	}

	public CommDataObject getCommData() {
		return commDataObject;
	}

	public void setCommDataObject(CommDataObject commDataObject) {
		this.commDataObject = commDataObject;
	}
}
