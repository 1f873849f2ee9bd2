/*
 * Registers a ViewScopedContext with the container once bean discovery ends, so beans of the
 * ViewScoped scope are stored in the JSF view map; at shutdown it only logs.
 */
package jp.galsarel.jsf.scope.view;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.AfterBeanDiscovery;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.BeforeShutdown;
import javax.enterprise.inject.spi.Extension;

import jp.galsarel.logging.GalsarelLogger;

public class GalsarelViewScopedExtension implements Extension
{
	void afterBeanDiscovery(@Observes AfterBeanDiscovery abd, BeanManager bm)
	{
		// A single context instance is created here and serves every view, because all its state
		// lives in each view's own map.
		abd.addContext(new ViewScopedContext());
		GalsarelLogger.logger(this).info("Empressia製ViewScoped用のコンテキストを追加しました。");
	}
	void beforeShutdown(@Observes BeforeShutdown bs)
	{
		GalsarelLogger.logger(this).finer("Empressia製ViewScoped拡張が停止を検知しました。");
	}
}
