package jp.galsarel.example;

import java.net.InetSocketAddress;
import java.util.EventListener;

import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionTarget;

import org.apache.geronimo.transaction.manager.GeronimoTransactionManager;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.jndi.Transaction;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Runs the example in embedded Jetty on localhost, doing the part of a Java EE 6 server that the add-on
 * needs: a UserTransaction at java:comp/UserTransaction, and injection into the listeners that the
 * container creates.
 */
public final class ExampleServer {

	private ExampleServer() {
	}

	/**
	 * Serves on the port given as the argument, 8080 without one, until Ctrl-C undeploys the app.
	 */
	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Serving the example at " + server.getURI() + "index.xhtml; Ctrl-C stops it.");
		// Stopped here rather than in a shutdown hook, where the JDK's LogManager resets the loggers at
		// the same time and what the app logs while it is undeployed would be lost.
		SignalHandler stop = signal -> {
			try {
				server.stop();
			} catch(Exception ex) {
				throw new IllegalStateException(ex);
			}
		};
		Signal.handle(new Signal("INT"), stop);
		Signal.handle(new Signal("TERM"), stop);
		server.join();
	}

	public static Server start(int port) throws Exception {
		Server server = new Server(new InetSocketAddress("localhost", port));
		new Transaction(new GeronimoTransactionManager());
		WebAppContext webapp = new WebAppContext(ExampleServer.class.getResource("/webapp").toExternalForm(), "/");
		webapp.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
				new MetaInfConfiguration(), new FragmentConfiguration(), new EnvConfiguration(), new PlusConfiguration(),
				new AnnotationConfiguration(), new JettyWebXmlConfiguration()});
		// The add-on's jars (or their classes, in the reactor) are scanned for @WebServlet and @WebListener.
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/(galsarel-(jsf|view)[^/]*\\.jar|00[12]_[a-z]+/target/classes/?)$");
		server.setHandler(webapp);
		server.setStopAtShutdown(true);
		server.start();
		BeanManager beanManager = beanManager(server);
		for(EventListener listener : webapp.getEventListeners()) {
			inject(listener, beanManager);
		}
		return server;
	}

	/** The BeanManager that Weld's listener put in the context of the server's web app. */
	static BeanManager beanManager(Server server) {
		WebAppContext webapp = (WebAppContext) server.getHandler();
		return (BeanManager) webapp.getServletContext().getAttribute(BeanManager.class.getName());
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static void inject(Object instance, BeanManager beanManager) {
		InjectionTarget target = beanManager.createInjectionTarget(beanManager.createAnnotatedType(instance.getClass()));
		target.inject(instance, beanManager.createCreationalContext(null));
	}
}
