/*
 * Tests GalsarelPhaseListener around the INVOKE_APPLICATION phase, with FacesContext mocked and a
 * mocked UserTransaction looked up through JNDI at java:comp/UserTransaction. Each test scripts
 * the statuses that getStatus hands out. It then checks which of begin, setRollbackOnly, rollback
 * and commit the listener called, or how the request fails or goes on.
 */
package jp.galsarel.jsf;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.context.ExceptionHandler;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.ExceptionQueuedEvent;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.lifecycle.Lifecycle;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GalsarelPhaseListenerTest {

	/**
	 * Static because JNDI creates NamingFactory itself through its no-argument constructor, and
	 * the factory must return the mock that the current test bound.
	 */
	private static Context naming;

	/** Hands the test's naming context to new InitialContext(). */
	public static class NamingFactory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			return naming;
		}
	}

	private final Map<String, Object> requestMap = new HashMap<String, Object>();

	private final List<ExceptionQueuedEvent> queuedExceptions = new ArrayList<ExceptionQueuedEvent>();

	private final UserTransaction transaction = mock(UserTransaction.class);

	@BeforeClass
	public static void useTheTestsNaming() {
		// new InitialContext() with no environment reads this property and asks NamingFactory for
		// its context.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NamingFactory.class.getName());
	}

	@Before
	public void bindTheTransaction() throws Exception {
		// A new mock for each test, so stubs and recorded calls do not carry over through the
		// static field.
		naming = mock(Context.class);
		when(naming.lookup("java:comp/UserTransaction")).thenReturn(transaction);
	}

	private void invokeApplication() {
		ExternalContext external = mock(ExternalContext.class);
		when(external.getRequestMap()).thenReturn(requestMap);
		FacesContext context = mock(FacesContext.class);
		when(context.getExternalContext()).thenReturn(external);
		ExceptionHandler exceptionHandler = mock(ExceptionHandler.class);
		when(exceptionHandler.getUnhandledExceptionQueuedEvents()).thenReturn(queuedExceptions);
		when(context.getExceptionHandler()).thenReturn(exceptionHandler);
		PhaseEvent event = new PhaseEvent(context, PhaseId.INVOKE_APPLICATION, mock(Lifecycle.class));
		GalsarelPhaseListener listener = new GalsarelPhaseListener();
		// Both calls get the same event, in the order the lifecycle makes them.
		listener.beforePhase(event);
		listener.afterPhase(event);
	}

	@Test
	public void aTransactionMarkedRollbackOnlyIsRolledBack() throws Exception {
		// Mockito hands the statuses out in call order and repeats the last one: first no
		// transaction, then marked rollback-only.
		when(transaction.getStatus()).thenReturn(Status.STATUS_NO_TRANSACTION, Status.STATUS_MARKED_ROLLBACK);
		invokeApplication();
		verify(transaction).begin();
		verify(transaction).rollback();
		verify(transaction, never()).commit();
	}

	@Test
	public void aFailedActionIsRolledBack() throws Exception {
		when(transaction.getStatus()).thenReturn(Status.STATUS_NO_TRANSACTION, Status.STATUS_ACTIVE, Status.STATUS_MARKED_ROLLBACK);
		// A queued, unhandled exception makes the action count as failed.
		queuedExceptions.add(mock(ExceptionQueuedEvent.class));
		invokeApplication();
		verify(transaction).setRollbackOnly();
		verify(transaction).rollback();
		verify(transaction, never()).commit();
	}

	@Test
	public void aFailedCommitFailsTheRequest() throws Exception {
		when(transaction.getStatus()).thenReturn(Status.STATUS_NO_TRANSACTION, Status.STATUS_ACTIVE);
		// The expected failure is a FacesException whose cause is the RollbackException thrown by
		// commit.
		doThrow(new RollbackException("rolled back at flush")).when(transaction).commit();
		try {
			invokeApplication();
			fail("the failed commit was taken for a success");
		} catch(FacesException expected) {
			assertTrue(expected.getCause() instanceof RollbackException);
		}
	}

	@Test
	public void anActiveTransactionIsNotBegunAgain() throws Exception {
		when(transaction.getStatus()).thenReturn(Status.STATUS_ACTIVE);
		invokeApplication();
		verify(transaction, never()).begin();
	}

	@Test
	public void withoutAUserTransactionTheRequestGoesOn() throws Exception {
		// With no UserTransaction bound, the listener must let the request go on and put nothing
		// under UserTransaction in the request map.
		when(naming.lookup("java:comp/UserTransaction")).thenThrow(new NameNotFoundException());
		invokeApplication();
		assertFalse(requestMap.containsKey("UserTransaction"));
	}
}
