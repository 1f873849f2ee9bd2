/*
 * When the servlet context is destroyed, stops the shared destroyer's scheduler through apoptosis,
 * which first runs every destroy task still queued; startup does nothing.
 */
package jp.galsarel.jsf.scope.view;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@ApplicationScoped
@WebListener
public class ViewScopedServletContextListener implements ServletContextListener, Serializable
{
	private static final long serialVersionUID = 1L;

	@Inject
	private ViewScopedBeanScheduleDestroyer destroyer;

	@Override
	public void contextDestroyed(ServletContextEvent sce)
	{
		destroyer.apoptosis();
	}

	@Override
	public void contextInitialized(ServletContextEvent sce)
	{
	}
}
