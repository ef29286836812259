package org.dravozo.customlog.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.ThreadContext;

/**
 * Custom log implementation class
 */
public class DravozoSAMLCustomLogFactory {

	/**
	 * Private instance
	 */
	private DravozoSAMLCustomLogFactory() {
	}

	@SuppressWarnings("CanBeFinal")
	private static Map<Long, String> threadCatch = new ConcurrentHashMap<>();

	/**
	 * Close old log configuration
	 */

	public static void closeLog() {
		if (threadCatch.containsKey(getThreadId())) {
			ThreadContext.remove(threadCatch.get(getThreadId()));
			threadCatch.remove(getThreadId());
		}
	}

	/**
	 * Getting thread id to construct the log configuration object
	 *
	 * @return thread id of current active thread
	 */
	private static long getThreadId() {
		return Thread.currentThread().getId();
	}

}
