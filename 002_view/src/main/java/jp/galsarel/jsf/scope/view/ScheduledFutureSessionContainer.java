/*
 * Passes every ScheduledFuture call straight to a wrapped delegate, so a scheduled task handle can
 * be put into a view map whose values must be Serializable.
 */
package jp.galsarel.jsf.scope.view;

import java.io.Serializable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

//ScheduledFutureをSessionに入れるためのSerializableなラッパー。
//中身のScheduledFutureはtransientなので, シリアライズされない。
public class ScheduledFutureSessionContainer<V> implements ScheduledFuture<V>, Serializable
{
	private static final long serialVersionUID = 1L;

	public static <V> ScheduledFutureSessionContainer<V> wrap(ScheduledFuture<V> delegate)
	{
		return new ScheduledFutureSessionContainer<V>(delegate);
	}
	/**
	 * This is null after deserialization, or when the no-argument constructor was used, and then
	 * every forwarding method throws NullPointerException.
	 */
	private transient ScheduledFuture<V> delegate;
	/**
	 * Leaves the delegate null; it exists for serialization and gives a container that cannot be
	 * called.
	 */
	public ScheduledFutureSessionContainer(){}
	public ScheduledFutureSessionContainer(ScheduledFuture<V> delegate)
	{
		this.delegate = delegate;
	}
	public ScheduledFuture<V> getDelegate()
	{
		return delegate;
	}
	@Override
	public long getDelay(TimeUnit unit) {
		return delegate.getDelay(unit);
	}
	@Override
	public int compareTo(Delayed o) {
		// Another container can be passed as o, since it is itself a Delayed and reports its
		// delegate's delay.
		return delegate.compareTo(o);
	}
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return delegate.cancel(mayInterruptIfRunning);
	}
	@Override
	public V get() throws InterruptedException, ExecutionException {
		return delegate.get();
	}
	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		return delegate.get(timeout, unit);
	}
	@Override
	public boolean isCancelled() {
		return delegate.isCancelled();
	}
	@Override
	public boolean isDone() {
		return delegate.isDone();
	}
}
