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

	/**
	 * Wraps the given future without copying it, so cancelling through the wrapper cancels the
	 * scheduled task itself.
	 */
	public static <V> ScheduledFutureSessionContainer<V> wrap(ScheduledFuture<V> Delegate)
	{
		return new ScheduledFutureSessionContainer<V>(Delegate);
	}
	/**
	 * Transient, so after deserialization or the no-arg constructor this is null and every
	 * delegating method below throws NullPointerException.
	 */
	private transient ScheduledFuture<V> Delegate;
	public ScheduledFutureSessionContainer(){}
	public ScheduledFutureSessionContainer(ScheduledFuture<V> Delegate)
	{
		this.Delegate = Delegate;
	}
	public ScheduledFuture<V> getDelegate()
	{
		return Delegate;
	}
	@Override
	public long getDelay(TimeUnit unit) {
		return Delegate.getDelay(unit);
	}
	@Override
	public int compareTo(Delayed o) {
		return Delegate.compareTo(o);
	}
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return Delegate.cancel(mayInterruptIfRunning);
	}
	@Override
	public V get() throws InterruptedException, ExecutionException {
		return Delegate.get();
	}
	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		return Delegate.get(timeout, unit);
	}
	@Override
	public boolean isCancelled() {
		return Delegate.isCancelled();
	}
	@Override
	public boolean isDone() {
		return Delegate.isDone();
	}
}
