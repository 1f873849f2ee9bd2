/*
 * An application-scoped JSF listener that acts when a view root's view map is about to be
 * destroyed. It passes that map to the shared ViewScopedBeanScheduleDestroyer, so the map's
 * view-scoped beans are destroyed at once instead of waiting for the timed task.
 */
package jp.galsarel.jsf.scope.view;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ComponentSystemEvent;
import javax.faces.event.ComponentSystemEventListener;
import javax.faces.event.PreDestroyViewMapEvent;
import javax.inject.Inject;

import jp.galsarel.logging.GalsarelLogger;

@ApplicationScoped
public class ViewScopedBeanDestroyListener implements ComponentSystemEventListener, Serializable
{
	private static final long serialVersionUID = 1L;

	@Inject
	private ViewScopedBeanScheduleDestroyer destroyer;

	@Override
	public void processEvent(ComponentSystemEvent e) throws AbortProcessingException
	{
		// Any other component system event is ignored, and so is a PreDestroyViewMapEvent from a
		// component that is not a view root.
		if(e instanceof PreDestroyViewMapEvent)
		{
			UIComponent c =  e.getComponent();
			if(c instanceof UIViewRoot)
			{
				GalsarelLogger.logger(this).finest("ViewScopedコンポーネントをダイレクトに破棄する時がきたみたい。");
				UIViewRoot vr = (UIViewRoot)c;
				destroyer.cleanup(vr.getViewMap());
			}
		}
	}
}
