/*
 * Starts the example as ExampleServer does, on a free port, and checks it over plain HTTP. The
 * checks cover logger levels, transactions around actions, and view-scoped beans kept across
 * postbacks and destroyed on leaving, on session timeout and at stop. Console output goes into
 * LOG, which the tests read from a mark or search whole. Browser keeps one session cookie and the
 * last page. Other tests call ViewScopedContext directly, with a mocked current FacesContext whose
 * view map is a plain HashMap.
 */
package jp.galsarel.example;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.spi.Context;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import jp.galsarel.jsf.scope.view.ViewScoped;
import jp.galsarel.jsf.scope.view.ViewScopedBeanScheduleDestroyer;
import jp.galsarel.jsf.scope.view.ViewScopedContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the example on its host, as ExampleServer starts it, and uses it over plain HTTP.
 */
public class ExampleServerTest {

	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		// Redirected before start, since ConsoleHandler takes System.err when it is made, so the
		// app's loggers write into LOG.
		System.setErr(new PrintStream(LOG, true, "UTF-8"));
		// Port 0 lets the server pick a free port; Browser reads it back from server.getURI().
		server = ExampleServer.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void theLoggerLevelsAreInForceAfterStart() throws Exception {
		assertEquals(Level.FINER, Logger.getLogger("jp.galsarel").getLevel());
		// Only the output after this byte count belongs to this test's request.
		int mark = LOG.size();
		new Browser().get();
		assertTrue(logSince(mark).contains("Before Phase : RESTORE_VIEW 1"));
	}

	@Test
	public void theActionRunsInATransactionCommittedAfterIt() throws Exception {
		Browser browser = new Browser();
		browser.get();
		int mark = LOG.size();
		browser.press("add");
		assertEquals("true", browser.span("transaction"));
		String log = logSince(mark);
		assertTrue(log, log.indexOf("Start Transaction.") >= 0);
		// The commit must be logged after the start, within this one press.
		assertTrue(log, log.indexOf("Commit Transaction.") > log.indexOf("Start Transaction."));
	}

	@Test
	public void postbacksSeeTheSameBeanAndANewGetANewOne() throws Exception {
		Browser browser = new Browser();
		browser.get();
		String serial = browser.span("serial");
		browser.press("add");
		browser.press("add");
		assertEquals(serial, browser.span("serial"));
		assertEquals("2", browser.span("count"));
		browser.get();
		// A plain GET builds a new view, so it gets a new Counter with count 0.
		assertNotEquals(serial, browser.span("serial"));
		assertEquals("0", browser.span("count"));
	}

	@Test
	public void leavingTheViewDestroysItsBeans() throws Exception {
		Browser browser = new Browser();
		browser.get();
		String serial = browser.span("serial");
		browser.press("next");
		// Checked at once, without waiting: pressing next leaves the view, and its bean must
		// already be destroyed.
		assertTrue(LOG.toString("UTF-8").contains("Counter " + serial + " destroyed"));
	}

	@Test
	public void aViewLeftAloneIsDestroyedAfterTheSessionsInterval() throws Exception {
		WebAppContext webapp = (WebAppContext) server.getHandler();
		// A 3-second interval: busy posts every second for four seconds and stays alive, while
		// leftAlone idles past the interval.
		webapp.getSessionHandler().setMaxInactiveInterval(3);
		try {
			Browser leftAlone = new Browser();
			leftAlone.get();
			Browser busy = new Browser();
			busy.get();
			for(int i = 0; i < 4; i++) {
				Thread.sleep(1000);
				busy.press("add");
			}
			assertEquals("4", busy.span("count"));
			assertFalse(LOG.toString("UTF-8").contains("Counter " + busy.span("serial") + " destroyed"));
			// awaitLog waits up to about five seconds more for the destroy to be logged.
			assertTrue(awaitLog("Counter " + leftAlone.span("serial") + " destroyed"));
		} finally {
			webapp.getSessionHandler().setMaxInactiveInterval(1800);
		}
	}

	@Test
	public void stoppingTheServerRunsThePendingDestroys() throws Exception {
		Browser browser = new Browser();
		browser.get();
		server.stop();
		try {
			assertTrue(LOG.toString("UTF-8").contains("Counter " + browser.span("serial") + " destroyed"));
		} finally {
			// Started again in finally so that the tests that follow, in any order, and stop()
			// have a server.
			server = ExampleServer.start(0);
		}
	}

	@Test
	public void getReferenceRefusesNoneOrSeveralBeans() throws Exception {
		// The test takes Callable to match no bean and Object to match several; both must throw
		// IllegalStateException.
		for(Class<?> type : new Class<?>[] {Callable.class, Object.class}) {
			try {
				ViewScopedContext.getReference(type, beanManager());
				fail(type + " gave one bean");
			} catch(IllegalStateException expected) {
			}
		}
	}

	@Test
	public void getWithoutACreationalContextMakesNoBean() throws Exception {
		Map<String, Object> viewMap = new HashMap<String, Object>();
		Bean<Counter> bean = counterBean();
		Context context = beanManager().getContext(ViewScoped.class);
		inView(viewMap);
		try {
			// Without a creational context nothing is created and the view map stays empty; with
			// one, the bean made is what later gets return.
			assertNull(context.get(bean));
			assertTrue(viewMap.isEmpty());
			Counter counter = context.get(bean, beanManager().createCreationalContext(bean));
			assertSame(counter, context.get(bean));
		} finally {
			inView(null);
		}
	}

	@Test
	public void cleanupLeavesTheKeysThatAreNotItsOwn() throws Exception {
		Map<String, Object> viewMap = new HashMap<String, Object>();
		Bean<Counter> bean = counterBean();
		inView(viewMap);
		try {
			beanManager().getContext(ViewScoped.class).get(bean, beanManager().createCreationalContext(bean));
		} finally {
			inView(null);
		}
		viewMap.put("application key", "kept");
		// cleanup must remove only what the context put in the view map, leaving the application's
		// entry.
		ViewScopedContext.getReference(ViewScopedBeanScheduleDestroyer.class, beanManager()).cleanup(viewMap);
		assertEquals(1, viewMap.size());
		assertEquals("kept", viewMap.get("application key"));
	}

	private static BeanManager beanManager() {
		return ExampleServer.beanManager(server);
	}

	@SuppressWarnings("unchecked")
	private static Bean<Counter> counterBean() {
		// resolve picks the one bean out of the set that getBeans returns.
		return (Bean<Counter>) beanManager().resolve(beanManager().getBeans(Counter.class));
	}

	/** Makes the current FacesContext one whose view keeps its beans in the given map; null clears it. */
	private static void inView(Map<String, Object> viewMap) {
		FacesContext facesContext = null;
		if(viewMap != null) {
			UIViewRoot viewRoot = mock(UIViewRoot.class);
			when(viewRoot.getViewMap(true)).thenReturn(viewMap);
			facesContext = mock(FacesContext.class);
			when(facesContext.getViewRoot()).thenReturn(viewRoot);
		}
		// Sets the current thread's FacesContext; the tests clear it in finally so no later code
		// on this thread sees the mock.
		CurrentFacesContext.set(facesContext);
	}

	/**
	 * Subclassed only to reach the protected static setCurrentInstance; it is never instantiated.
	 */
	private abstract static class CurrentFacesContext extends FacesContext {
		static void set(FacesContext facesContext) {
			setCurrentInstance(facesContext);
		}
	}

	private static String logSince(int mark) throws Exception {
		return LOG.toString("UTF-8").substring(mark);
	}

	private static boolean awaitLog(String text) throws Exception {
		// Polls every 100 ms, at most 50 times, which is about five seconds.
		for(int i = 0; i < 50 && !LOG.toString("UTF-8").contains(text); i++) {
			Thread.sleep(100);
		}
		return LOG.toString("UTF-8").contains(text);
	}

	/** One user: a session cookie and the last page. */
	private static final class Browser {

		private String cookie;

		private String page;

		void get() throws Exception {
			load(null);
		}

		void press(String button) throws Exception {
			// The hidden javax.faces.ViewState field must be posted back for JSF to restore the
			// same view.
			Matcher state = Pattern.compile("name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]*)\"").matcher(page);
			assertTrue(page, state.find());
			// Posts the form named form with the button form:button pressed; %3A is the colon
			// encoded.
			load("form=form&form%3A" + button + "=x&javax.faces.ViewState=" + URLEncoder.encode(state.group(1), "UTF-8"));
		}

		String span(String id) {
			Matcher span = Pattern.compile("<span id=\"form:" + id + "\">([^<]*)<").matcher(page);
			assertTrue(page, span.find());
			return span.group(1);
		}

		private void load(String form) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(server.getURI() + "index.xhtml").openConnection();
			if(cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			if(form != null) {
				// Writing a body after setDoOutput makes the request a POST.
				connection.setDoOutput(true);
				connection.getOutputStream().write(form.getBytes("UTF-8"));
			}
			assertEquals(200, connection.getResponseCode());
			String setCookie = connection.getHeaderField("Set-Cookie");
			if(setCookie != null) {
				// Keeps only the name=value part before the first semicolon, dropping attributes
				// such as Path.
				cookie = setCookie.split(";")[0];
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			page = body.toString("UTF-8");
		}
	}
}
