/*
 * A view-scoped named bean that counts presses of add, numbers its instances, records whether add
 * ran inside an active transaction, and logs its count when destroyed.
 */
package jp.galsarel.example;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;
import javax.inject.Named;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import jp.galsarel.jsf.scope.view.ViewScoped;
import jp.galsarel.logging.GalsarelLogger;

/**
 * A count kept for as long as its view lives.
 */
@Named
@ViewScoped
public class Counter implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final AtomicInteger SERIALS = new AtomicInteger();

	/**
	 * Each instance takes the next number of the shared atomic counter: the first is 1, the second
	 * 2.
	 */
	private final int serial = SERIALS.incrementAndGet();

	private int count;

	private boolean actionInTransaction;

	public int getSerial() {
		return serial;
	}

	public int getCount() {
		return count;
	}

	public boolean isActionInTransaction() {
		return actionInTransaction;
	}

	public void add() throws Exception {
		count++;
		UserTransaction transaction = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
		// True only if the status at this moment is STATUS_ACTIVE.
		actionInTransaction = transaction.getStatus() == Status.STATUS_ACTIVE;
	}

	public String next() {
		return "second";
	}

	@PreDestroy
	public void destroyed() {
		// The tests look for this line to tell when a Counter is destroyed.
		GalsarelLogger.logger(this).info("Counter " + serial + " destroyed at count " + count);
	}
}
