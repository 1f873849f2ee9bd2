package jp.galsarel.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out the loggers of java.util.logging that print their own messages at the levels that
 * GalsarelInitializeServlet reads from "GalsarelLogger.properties", with no logger or handler set up
 * in web.xml or in the JDK's logging.properties. Other loggers keep the JDK's default.
 */
public final class GalsarelLogger {

	// java.util.logging keeps loggers only weakly; holding them here keeps a level set at start in
	// force for the loggers below it that are created later.
	private static final Map<String, Logger> LOGGERS = new HashMap<String, Logger>();

	private GalsarelLogger() {
	}

	public static Logger getLogger(String name) {
		return getLogger(name, null);
	}

	public static synchronized Logger getLogger(String name, String resourceBundleName) {
		Logger logger = LOGGERS.get(name);
		if(logger == null) {
			logger = Logger.getLogger(name, resourceBundleName);
			// The logger's own level filters; its handler passes all that reaches it, and the parent's
			// handlers are not used, so each message comes out once.
			ConsoleHandler handler = new ConsoleHandler();
			handler.setLevel(Level.ALL);
			logger.addHandler(handler);
			logger.setUseParentHandlers(false);
			LOGGERS.put(name, logger);
		}
		return logger;
	}

	/**
	 * The logger named after the object's class, or after the class itself when a Class is given.
	 */
	public static Logger logger(Object object) {
		Class<?> type = (object instanceof Class) ? (Class<?>) object : object.getClass();
		return getLogger(type.getName());
	}
}
