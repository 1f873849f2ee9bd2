/*
 * A JSF phase listener that ties the lifetime of view-scoped beans to requests. After RESTORE_VIEW
 * it removes and cancels the destroy task stored in the view map and subscribes the destroy
 * listener to the view root. After RENDER_RESPONSE it schedules a new destroy task whose delay is
 * the session's max inactive interval, and stores the task's handle in the view map. A view that
 * gets no further request therefore has its beans destroyed one session timeout after its last
 * render.
 */
package jp.galsarel.jsf.scope.view;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

import javax.enterprise.inject.spi.BeanManager;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.faces.event.PreDestroyViewMapEvent;
import javax.faces.event.SystemEventListener;
import javax.servlet.http.HttpSession;

import jp.galsarel.logging.GalsarelLogger;

import org.jboss.weld.jsf.JsfHelper;
import org.jboss.weld.servlet.ServletHelper;

public class ViewScopedPhaseListener implements PhaseListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * This key lacks the bean prefix, so cleanup leaves the stored handle alone.
	 */
	public static final String VIEW_DESTROYER_HANDLE_STORED_KEY = new StringBuilder()
			.append(ViewScopedContext.class.getName())
			.append("-").append(UIViewRoot.class.getName())
			.append("-").append("DestroyerHandleFor")
			.append("-").append(ViewScopedContext.class.getSimpleName())
			.toString();

	@Override
	public void beforePhase(PhaseEvent event)
	{

	}

	@Override
	public void afterPhase(PhaseEvent event)
	{
		//ビューには, PreDestroyViewMapEventを聞くリスナを設定する
		if(event.getPhaseId().equals(PhaseId.RESTORE_VIEW))
		{
			FacesContext facesContext = event.getFacesContext();
			UIViewRoot vr = facesContext.getViewRoot();
			GalsarelLogger.logger(this).finest("破棄スケジュールを解除するよ。");
			// The handle is removed rather than only read, so the render phase of this request
			// stores a fresh one. cancel(false) lets a cleanup that has already started finish,
			// and it returns false when the task has already run.
			ScheduledFuture<?> handle = (ScheduledFuture<?>)(vr.getViewMap(true).remove(VIEW_DESTROYER_HANDLE_STORED_KEY));
			if(handle != null)
			{
				boolean isCanceled = handle.cancel(false);
				if(isCanceled == false)
				{
					GalsarelLogger.logger(this).finest("破棄スケジュールの解除に失敗しちゃった。既に破棄されているのかな。");
				}
			}
			GalsarelLogger.logger(this).finest("現在のViewに破棄Listenerを準備するのだ。");
			List<SystemEventListener> listenerList = vr.getListenersForEventClass(PreDestroyViewMapEvent.class);
			// The contains check stops the same listener from being subscribed twice to a view
			// root that already lists it.
			ViewScopedBeanDestroyListener listener = getReference(ViewScopedBeanDestroyListener.class, facesContext);
			if((listenerList == null) || (listenerList.contains(listener) == false))
			{
				vr.subscribeToEvent(PreDestroyViewMapEvent.class, listener);
			}
		}
		//スケジュールに従って破棄するビーンたちを組成する。
		if(event.getPhaseId().equals(PhaseId.RENDER_RESPONSE))
		{
			GalsarelLogger.logger(this).finest("次のリクエストがこない時用に破棄スケジュールを立てるね。");
			FacesContext facesContext = event.getFacesContext();
			UIViewRoot vr = facesContext.getViewRoot();
			ViewScopedBeanScheduleDestroyer destroyer = getReference(ViewScopedBeanScheduleDestroyer.class, facesContext);
			//ScheduledFutureはSerializableではないので, ラッパーに包んでViewMapに保持する
			ScheduledFuture<?> handle;
			HttpSession session = null;
			// getSession(true) creates a session if none exists. Any session object that is not an
			// HttpSession throws, because only HttpSession supplies the timeout used below.
			Object o = facesContext.getExternalContext().getSession(true);
			if(o instanceof HttpSession)
			{
				session = (HttpSession)o;
			}
			else
			{
				throw new IllegalStateException("セッションの型が不正だよ？→["+o.getClass()+"]");
			}
			// getMaxInactiveInterval is in seconds, the same unit setDestroySchedule uses. For an
			// 1800-second timeout the beans go 30 minutes after this render. A zero or negative
			// value schedules the task with no delay.
			handle = destroyer.setDestroySchedule(vr, session.getMaxInactiveInterval());
			vr.getViewMap(true).put(VIEW_DESTROYER_HANDLE_STORED_KEY, ScheduledFutureSessionContainer.wrap(handle));
		}
	}

	@Override
	public PhaseId getPhaseId()
	{
		// ANY_PHASE makes afterPhase run after every phase; it reacts only to RESTORE_VIEW and
		// RENDER_RESPONSE.
		return PhaseId.ANY_PHASE;
	}
	private static <T> T getReference(Class<T> type, FacesContext facesContext)
	{
		// A PhaseListener is not injected, so the BeanManager is looked up from the module's
		// servlet context through Weld helpers.
		BeanManager bm = ServletHelper.getModuleBeanManager(JsfHelper.getServletContext(facesContext));
		return ViewScopedContext.getReference(type, bm);
	}
}
