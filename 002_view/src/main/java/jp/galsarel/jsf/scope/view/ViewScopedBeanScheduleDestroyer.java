/*
 * Destroys the view-scoped beans kept in a JSF view map, either at once through cleanup or after a
 * delay through a one-thread scheduler. setDestroySchedule queues a task that runs cleanup on the
 * given view root's map when the timeout ends. initialize must run first because it creates the
 * executor. apoptosis runs any tasks still queued on the calling thread, then stops the executor.
 */
package jp.galsarel.jsf.scope.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.spi.Contextual;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.BeanManager;
import javax.faces.component.UIViewRoot;
import javax.inject.Inject;

import jp.galsarel.logging.GalsarelLogger;

import org.jboss.weld.Container;
import org.jboss.weld.serialization.spi.ContextualStore;

@ApplicationScoped
public class ViewScopedBeanScheduleDestroyer implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Inject
	private BeanManager bm;
	private ScheduledExecutorService scheduleService;
	/**
	 * The timeout is in seconds. The caller keeps the returned handle so it can cancel the task if
	 * the view is requested again.
	 */
	public ScheduledFuture<?> setDestroySchedule(final UIViewRoot vr, long timeout)
	{
		Runnable destroyer = new Runnable()
		{
			@Override
			public void run()
			{
				GalsarelLogger.logger(this).finest("ViewScopedコンポーネントをスケジュールに従って破棄する時がきたみたい。");
				// getViewMap(true) creates an empty map when the view has none, and cleanup then
				// finds nothing to destroy.
				Map<String, Object> viewMap = vr.getViewMap(true);
				cleanup(viewMap);
			}
		};
		ScheduledFuture<?> destroyerHandle = scheduleService.schedule(destroyer, timeout, TimeUnit.SECONDS);

		return destroyerHandle;
	}
	public void cleanup(Map<String, Object> viewMap)
	{
		// Weld's ContextualStore turns each id taken from a key back into its Contextual;
		// ViewScopedContext.get registered these ids in the same store.
		ContextualStore cs = Container.instance().services().get(ContextualStore.class);
		GalsarelLogger.logger(ViewScopedPhaseListener.class).finest("ViewScopedコンポーネントを破棄するね。");
		//走査中にMapから削除するので, キーの複製を走査する
		for(String key : new ArrayList<String>(viewMap.keySet()))
		{
			// Only keys that carry the bean prefix hold beans. Other entries, such as the stored
			// destroy handle, stay in the map.
			if(ViewScopedContext.isViewScopedKey(key))
			{
				String id = ViewScopedContext.getIDByKey(key);
				Contextual<Object> c = cs.getContextual(id);
				CreationalContext<Object> cc = bm.createCreationalContext(c);
				// The entry leaves the map before destroy runs, so the map never holds an instance
				// that has already been destroyed.
				Object o = viewMap.remove(key);
				c.destroy(o, cc);
			}
		}
	}

	@PostConstruct
	public void initialize()
	{
		GalsarelLogger.logger(this).finer("ViewScopedBeanDestroySchedulerを起動するね。");
		// With one thread, scheduled cleanups run one after another, never at the same time.
		scheduleService = Executors.newScheduledThreadPool(1);
	}
	@PreDestroy
	public void apoptosis()
	{
		GalsarelLogger.logger(this).finer("ViewScopedBeanDestroySchedulerを停止するね。");
		GalsarelLogger.logger(this).finer("残ってたリソースはちゃんと回収するよ。");
		//まだ実行されていない破棄処理は, 停止時にその場で実行する
		// They run before shutdownNow, since run() on a task that shutdownNow returned only cancels
		// it; they run here on the calling thread without waiting for their delay, and a cancelled
		// one does not run.
		List<Runnable> rList = new ArrayList<Runnable>(((ScheduledThreadPoolExecutor)scheduleService).getQueue());
		for(Runnable r : rList)
		{
			r.run();
		}
		// shutdownNow drops whatever is still queued; those tasks were already run in the loop
		// above.
		scheduleService.shutdownNow();
	}
}
