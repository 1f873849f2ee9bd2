/*
 * Checks GalsarelInitializeServlet.init against the GalsarelLogger.properties on the test
 * classpath. The levels it sets must outlast a garbage collection and apply to the child loggers
 * that GalsarelLogger makes, printing each message once. An unknown level name must make init
 * throw.
 */
package jp.galsarel.jsf;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.galsarel.logging.GalsarelLogger;

import org.junit.Test;

public class GalsarelInitializeServletTest {

	@Test
	public void initSetsTheLevelsOfThePropertiesAndGalsarelLoggerPrintsAtThem() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream standardErr = System.err;
		// ConsoleHandler takes System.err when it is created, so the stream is swapped before init
		// and getLogger make any handler.
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			new GalsarelInitializeServlet().init();
			// The collection runs before the child logger exists, so a level that
			// java.util.logging held only weakly would be lost here.
			System.gc();
			Logger logger = GalsarelLogger.getLogger("jp.galsarel.probe.Child");
			logger.finer("shown at FINER");
			logger.finest("hidden below FINER");
		} finally {
			System.setErr(standardErr);
		}
		assertEquals(Level.FINER, Logger.getLogger("jp.galsarel.probe").getLevel());
		assertNull(Logger.getLogger("jp.galsarel.commented").getLevel());
		assertNull(Logger.getLogger("jp.galsarel.ignored").getLevel());
		String printed = err.toString("UTF-8");
		// Equal first and last positions mean the message came out once, not also through a
		// parent's handler.
		assertEquals(printed, printed.indexOf("shown at FINER"), printed.lastIndexOf("shown at FINER"));
		assertTrue(printed, printed.contains("shown at FINER"));
		assertFalse(printed, printed.contains("hidden below FINER"));
	}

	@Test
	public void anUnknownLevelNameLeavesInit() throws Exception {
		Path file = Paths.get(getClass().getResource("/GalsarelLogger.properties").toURI());
		byte[] properties = Files.readAllBytes(file);
		// The file is overwritten with one unknown level and restored in finally, so other tests
		// read it unchanged.
		Files.write(file, "jp.galsarel.loud.level = LOUD\n".getBytes("UTF-8"));
		try {
			new GalsarelInitializeServlet().init();
			fail("init accepted the level LOUD");
		} catch(IllegalArgumentException expected) {
		} finally {
			Files.write(file, properties);
		}
	}
}
