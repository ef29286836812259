package org.dravozo.customlog.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Default constants of logging utility
 */
public class LogConstants {
	/**
	 * Maximum log file size
	 */
	public static final String LOG_FILE_SIZE = "log.file.size";
	/**
	 * Rollover file count
	 */
	public static final String LOG_BACKUP_FILE_COUNT = "log.file.count";
	/**
	 * Context id for custom log file
	 */
	public static final String CONTEXT_LOG_FILE_NAME = "dravozoSAMLLogFileName";
	protected static final List<String> LOG_LEVELS = new ArrayList<>();
	static {
		LOG_LEVELS.add("ERROR");
		LOG_LEVELS.add("INFO");
		LOG_LEVELS.add("DEBUG");
		LOG_LEVELS.add("TRACE");
		LOG_LEVELS.add("WARN");
		LOG_LEVELS.add("FATAL");
		LOG_LEVELS.add("ALL");
		LOG_LEVELS.add("OFF");
	}

	/**
	 * Private instance
	 */
	private LogConstants() {
	}
}
