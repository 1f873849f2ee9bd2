/*
 * Sets logger levels at web application startup from a classpath properties file, with no logger
 * entries in web.xml. Both init methods call initLogger. It reads each line of
 * /GalsarelLogger.properties, keeps the keys that end in ".level" and sets that level on the
 * GalsarelLogger named by the key without its last segment. Requests to its URL are accepted and
 * get no answer.
 */
package jp.galsarel.jsf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

import jp.galsarel.logging.GalsarelLogger;

/**
 * GalsarelLoggerをWeb.xmlにロガーとハンドラを指定することなく初期化するサーブレットです。
 * Loggerのレベル設定は"GalsarelLogger.properties"から読み取られ設定されます。
 * GalsarelLoggerでのログ出力のみ可能で、その他のロガーには適用されません。すなわち、JDKのデフォルトに従います。
 * JDKのデフォルトを変更する場合は、全てのロガーに影響を与えるため、"${JAVA_HOME}/jre/lib/logging.properties"を編集してください。
 * 
 */
@WebServlet(urlPatterns = "/GalsarelInitializeServlet", loadOnStartup = 10)
public class GalsarelInitializeServlet extends HttpServlet {

	private static final long serialVersionUID = 1524918959730022440L;

	/**
	 * Logger name passed to GalsarelLogger once every level from the file has been set.
	 */
	private static final String LOGGER_DEFAULT_PACKAGE = "jp.galsarel";

	/**
	 * コンストラクタ
	 */
	public GalsarelInitializeServlet() {
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException {
		super.init();
		initLogger();
		Logger.getLogger("global").info("GalsarelLoggerの初期化が完了しました。");
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		initLogger();
		Logger.getLogger("global").info("GalsarelLoggerの初期化が完了しました。");
	}

	/**
	 * Does nothing, so a request to the mapped URL gets an empty response; the class is used for
	 * its startup work.
	 */
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {

	}

	private Logger getLogger(String key) {
		// Only keys ending in ".level" reach here, so a dot always exists;
		// "jp.galsarel.foo.level" gives logger "jp.galsarel.foo".
		String name = key.substring(0, key.lastIndexOf("."));
		return GalsarelLogger.getLogger(name);
	}

	private void initLogger() {
		final InputStream input = this.getClass().getResourceAsStream("/GalsarelLogger.properties");
		// Without the file, levels stay as the JDK defaults set them and no error is raised.
		if(input == null) {
    		return;
    	}
		
		// Lines are read with the platform default charset, and the escapes and continued lines of
		// the properties format are not handled.
		BufferedReader in = new BufferedReader(new InputStreamReader(input));
		try {
			String line;
			while((line = in.readLine()) != null) {
				// Example: "jp.galsarel.jsf.level = FINE # note" is cut at "#", split at the first
				// "=" and trimmed, which gives key "jp.galsarel.jsf.level" and value "FINE".
				int commentStartIndex = line.indexOf("#");
				if(commentStartIndex != -1) {
					line = line.substring(0, commentStartIndex);
				}
				
				int separatorIndex = line.indexOf("=");
				if(separatorIndex != -1) {
					String key = line.substring(0, separatorIndex).trim();
					String value = line.substring(separatorIndex + 1).trim();
					if(key.endsWith(".level")) {
						Logger logger = getLogger(key);
						logger.setLevel(Level.parse(value));
					}
				}
			}
			
			GalsarelLogger.getLogger(LOGGER_DEFAULT_PACKAGE, null);
		} catch (IOException ex) {
			Logger.getLogger("global").severe(ex.getMessage());
		}	finally {
			try { input.close(); } catch(IOException ex) {/* ignore */}
		}
	}
}
