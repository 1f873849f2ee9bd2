/*
 * Wraps the JSF invoke-application phase of each request in a container transaction and logs every
 * phase at FINER. beforePhase looks up the UserTransaction through JNDI, stores it in the request
 * map under "UserTransaction" and begins it when none is running. afterPhase reads it back from
 * that map and commits or rolls back. That request map entry is the only state the two calls
 * share, so afterPhase acts only when beforePhase of the same request left a UserTransaction
 * there.
 */
package jp.galsarel.jsf;

import java.util.Map;

import javax.faces.FacesException;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import jp.galsarel.logging.GalsarelLogger;

/**
 * Empressiaのための汎用フェイズリスナーです。
 * ログ出力やトランザクションを受け持ちます。
 * 
 * @category Faces
 */
public class GalsarelPhaseListener implements PhaseListener {

	private static final long serialVersionUID = 6208436739847656298L;
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.faces.event.PhaseListener#beforePhase(javax.faces.event.PhaseEvent)
	 */
	@Override
	public void beforePhase(PhaseEvent event) {
		GalsarelLogger.logger(this).finer("Before Phase : " + event.getPhaseId());
	
		if(PhaseId.INVOKE_APPLICATION == event.getPhaseId()) {
			try {
				InitialContext initialContext = new InitialContext();
				// The lookup result is stored before its type is checked; a result that is not a
				// UserTransaction stays in the map, but afterPhase's instanceof test skips it.
				Object transactionObject = initialContext.lookup("java:comp/UserTransaction");
				
				final FacesContext context = event.getFacesContext();
				final ExternalContext external = context.getExternalContext();
				Map<String, Object> requestMap = external.getRequestMap();
				requestMap.put("UserTransaction", transactionObject);
				
				if(transactionObject instanceof UserTransaction) {
					UserTransaction ut = (UserTransaction) transactionObject;
					// A transaction already running is not begun again, and is left to the code
					// that began it: afterPhase ends only the transaction begun here.
					if(ut.getStatus() == Status.STATUS_NO_TRANSACTION) {
						GalsarelLogger.logger(this).finer("Start Transaction.");
						ut.begin();
					} else {
						GalsarelLogger.logger(this).finer("Transaction is already Started. Or cant Start Transction.");
						// With the key gone, afterPhase's instanceof test fails and it only logs.
						requestMap.remove("UserTransaction");
					}
				} else {
					GalsarelLogger.logger(this).finer("No Usertransaction here.");
				}
				
			} catch (NamingException ex) {
				GalsarelLogger.logger(this).severe("トランザクションの開始に失敗しました。" + ex.getMessage());
				ex.printStackTrace();
			} catch (SystemException ex) {
				GalsarelLogger.logger(this).severe("トランザクションの開始に失敗しました。" + ex.getMessage());
				ex.printStackTrace();
			} catch (NotSupportedException ex) {
				GalsarelLogger.logger(this).severe("トランザクションの開始に失敗しました。" + ex.getMessage());
				ex.printStackTrace();
			}
			
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.faces.event.PhaseListener#afterPhase(javax.faces.event.PhaseEvent)
	 */
	@Override
	public void afterPhase(PhaseEvent event) {
		GalsarelLogger.logger(this).finer("After Phase : " + event.getPhaseId());
		
		if(PhaseId.INVOKE_APPLICATION == event.getPhaseId()) {
			try {
				final FacesContext context = event.getFacesContext();
				final ExternalContext external = context.getExternalContext();
				
				Map<String, Object> requestMap = external.getRequestMap();
				// The object comes from beforePhase through the request map; it is absent when
				// beforePhase removed it or did not store it for this request.
				final Object transactionObject = requestMap.get("UserTransaction");
				
				if(transactionObject instanceof UserTransaction) {
					UserTransaction ut = (UserTransaction) transactionObject;
					// An action that failed is rolled back, not committed: its exception waits in the
					// queue until the phase is over.
					if(ut.getStatus() == Status.STATUS_ACTIVE && context.getExceptionHandler().getUnhandledExceptionQueuedEvents().iterator().hasNext()) {
						ut.setRollbackOnly();
					}
					// Status is read again after setRollbackOnly: a queued exception turns
					// STATUS_ACTIVE into STATUS_MARKED_ROLLBACK, so this test fails and the next
					// branch rolls back.
					if(ut.getStatus() == Status.STATUS_ACTIVE) {
						GalsarelLogger.logger(this).finer("Commit Transaction.");
						ut.commit();
					} else if(ut.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
						GalsarelLogger.logger(this).finer("Rollback Transaction.");
						ut.rollback();
					} else {
						// Any other status, such as STATUS_NO_TRANSACTION or STATUS_COMMITTED, is
						// left untouched.
						GalsarelLogger.logger(this).finer("Transaction is already Finished. Or cant finish Transction.");
					}
				} else {
					GalsarelLogger.logger(this).finer("No Usertransaction here.");
				}
				
				
			} catch (SecurityException ex) {
				GalsarelLogger.logger(this).severe("トランザクションの終了に失敗しました。" + ex.getMessage());
				throw new FacesException(ex);
			} catch (IllegalStateException ex) {
				GalsarelLogger.logger(this).severe("トランザクションの終了に失敗しました。" + ex.getMessage());
				throw new FacesException(ex);
			} catch (SystemException ex) {
				GalsarelLogger.logger(this).severe("トランザクションの終了に失敗しました。" + ex.getMessage());
				throw new FacesException(ex);
			} catch (RollbackException ex) {
				GalsarelLogger.logger(this).severe("トランザクションの終了に失敗しました。" + ex.getMessage());
				throw new FacesException(ex);
			} catch (HeuristicMixedException ex) {
				GalsarelLogger.logger(this).severe("トランザクションの終了に失敗しました。" + ex.getMessage());
				throw new FacesException(ex);
			} catch (HeuristicRollbackException ex) {
				GalsarelLogger.logger(this).severe("トランザクションの終了に失敗しました。" + ex.getMessage());
				throw new FacesException(ex);
			}
			
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.faces.event.PhaseListener#getPhaseId()
	 */
	@Override
	public PhaseId getPhaseId() {
		// ANY_PHASE makes JSF call both methods for every phase, so the logging covers all phases
		// and the transaction code checks for INVOKE_APPLICATION itself.
		return PhaseId.ANY_PHASE;
	}

}
