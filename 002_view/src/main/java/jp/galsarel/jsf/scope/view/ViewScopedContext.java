/*
 * A CDI Context for ViewScoped that keeps each bean instance in the current JSF view root's view
 * map. The key is the prefix plus the Weld ContextualStore id of the bean. get looks up that key
 * and creates and stores an instance only when a CreationalContext is supplied. The static key
 * helpers let the destroyer find and decode those entries later. getReference resolves one bean by
 * type through a BeanManager.
 */
package jp.galsarel.jsf.scope.view;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.spi.Context;
import javax.enterprise.context.spi.Contextual;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import org.jboss.weld.Container;
import org.jboss.weld.serialization.spi.ContextualStore;

public class ViewScopedContext implements Context
{
	//ViewMapに格納するBeanのキーのプレフィクス
	public static final String PREFIX_STORED_BEAN_KEY = ViewScopedContext.class.getName() + "#";
	public static final String VIEW_DESTROYER_HANDLE_MAP_KEY = new StringBuilder()
			.append(ViewScopedContext.class.getName())
			.append("-").append(UIViewRoot.class.getName())
			.append("-").append("DestroyerHandleMapFor")
			.append("-").append(ViewScopedContext.class.getSimpleName())
			.toString();

	/**
	 * Returns true exactly when key starts with the prefix; a null key throws
	 * NullPointerException.
	 */
	public static boolean isViewScopedKey(String key)
	{
		if(key.startsWith(PREFIX_STORED_BEAN_KEY))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Strips the prefix, so for a key made of the prefix plus "abc" it returns "abc". Call
	 * isViewScopedKey first, because any other key is also cut at the prefix length.
	 */
	public static String getIDByKey(String key)
	{
		return key.substring(PREFIX_STORED_BEAN_KEY.length());
	}
	@Override
	public <T> T get(Contextual<T> contextual, CreationalContext<T> creationalContext)
	{
		ContextualStore cs = Container.instance().services().get(ContextualStore.class);
		// For a contextual that is already registered, putIfAbsent gives back its existing id, so
		// one bean always maps to the same view map key.
		String id = cs.putIfAbsent(contextual);

		// A current FacesContext with a view root is required; without one, the next lines throw
		// NullPointerException.
		FacesContext fctx = FacesContext.getCurrentInstance();
		UIViewRoot viewRoot = fctx.getViewRoot();
		Map<String, Object> viewMap = viewRoot.getViewMap(true);

		String key = new StringBuilder().append(PREFIX_STORED_BEAN_KEY).append(id).toString();
		if(viewMap.containsKey(key) == true)
		{
			T realInstance = (T)viewMap.get(key);
			return realInstance;
		}
		else
		{
			// The one-argument get passes null, so it only returns an instance that already exists
			// and yields null instead of creating one.
			if(creationalContext != null)
			{
				T realInstance = contextual.create(creationalContext);
				viewMap.put(key, realInstance);
				return realInstance;
			}
			return null;
		}
	}

	@Override
	public <T> T get(Contextual<T> contextual)
	{
		return get(contextual, null);
	}

	@Override
	public Class<? extends Annotation> getScope()
	{
		return ViewScoped.class;
	}

	@Override
	public boolean isActive()
	{
		// Reported as active at all times; access without a current view fails inside get instead.
		return true;
	}

	public static <T> T getReference(Class<T> type, BeanManager bm)
	{
		Set<Bean<?>> beans = bm.getBeans(type);
		// No match, or several beans assignable to type, throws IllegalStateException carrying the
		// count.
		if(beans.size() != 1)
		{
			throw new IllegalStateException(type.getName()+"が"+BeanManager.class+"から一意に得られませんでした。[サイズ："+beans.size()+"]");
		}

		Bean<?> bean = beans.iterator().next();
		CreationalContext<?> cc = bm.createCreationalContext(bean);
		T result = (T) bm.getReference(bean, type, cc);

		return result;
	}
}
