/*
 * Wraps a protonj2 Connection so that its plain receiver and sender openers (address, durable,
 * dynamic and anonymous variants) run on one lazily opened Session, held in a volatile field. Each
 * of these calls goes through execute. execute gets the session from session() and, on
 * ClientIllegalStateException, asks replaceSession for another session and runs the same callback
 * again. session() and replaceSession take the same lock, so creating the cached session and
 * swapping it cannot interleave. Stream links, defaultSender, openSession, send, nextReceiver, the
 * capability and property queries, and close all go straight to the wrapped connection.
 */
package org.springframework.amqp.client;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.qpid.protonj2.client.Client;
import org.apache.qpid.protonj2.client.Connection;
import org.apache.qpid.protonj2.client.ErrorCondition;
import org.apache.qpid.protonj2.client.Message;
import org.apache.qpid.protonj2.client.NextReceiverPolicy;
import org.apache.qpid.protonj2.client.Receiver;
import org.apache.qpid.protonj2.client.ReceiverOptions;
import org.apache.qpid.protonj2.client.Sender;
import org.apache.qpid.protonj2.client.SenderOptions;
import org.apache.qpid.protonj2.client.Session;
import org.apache.qpid.protonj2.client.SessionOptions;
import org.apache.qpid.protonj2.client.StreamReceiver;
import org.apache.qpid.protonj2.client.StreamReceiverOptions;
import org.apache.qpid.protonj2.client.StreamSender;
import org.apache.qpid.protonj2.client.StreamSenderOptions;
import org.apache.qpid.protonj2.client.Tracker;
import org.apache.qpid.protonj2.client.exceptions.ClientException;
import org.apache.qpid.protonj2.client.exceptions.ClientIllegalStateException;
import org.jspecify.annotations.Nullable;

/**
 * The session recovering {@link Connection}: receivers and senders are opened on a shared
 * {@link Session}, which is replaced with a new one when it turns out to be in an illegal state.
 * All other operations are delegated to the wrapped {@link Connection}.
 */
final class SessionRecoveringConnection implements Connection {

	/**
	 * Guards both the first creation of the cached session and its replacement, so two threads
	 * cannot each open a session and overwrite one another's.
	 */
	private final Lock sessionLock = new ReentrantLock();

	private final Connection delegate;

	/**
	 * Null until the first open call or defaultSession. It is volatile so that the unlocked read
	 * in session() sees a session written under the lock by another thread.
	 */
	private volatile @Nullable Session session;

	SessionRecoveringConnection(final Connection delegate) {
		this.delegate = delegate;
	}

	@Override
	public Receiver openReceiver(String address) throws ClientException {
		// Each open variant here passes a lambda to execute, which supplies the shared session and
		// retries once.
		return execute(session -> session.openReceiver(address));
	}

	@Override
	public Receiver openReceiver(String address, ReceiverOptions receiverOptions) throws ClientException {
		return execute(session -> session.openReceiver(address, receiverOptions));
	}

	@Override
	public Receiver openDurableReceiver(String address, String subscriptionName) throws ClientException {
		return execute(session -> session.openDurableReceiver(address, subscriptionName));
	}

	@Override
	public Receiver openDurableReceiver(String address, String subscriptionName, ReceiverOptions receiverOptions)
			throws ClientException {
		return execute(session -> session.openDurableReceiver(address, subscriptionName, receiverOptions));
	}

	@Override
	public Receiver openDynamicReceiver() throws ClientException {
		return execute(Session::openDynamicReceiver);
	}

	@Override
	public Receiver openDynamicReceiver(Map<String, Object> dynamicNodeProperties) throws ClientException {
		return execute(session -> session.openDynamicReceiver(dynamicNodeProperties));
	}

	@Override
	public Receiver openDynamicReceiver(ReceiverOptions receiverOptions) throws ClientException {
		return execute(session -> session.openDynamicReceiver(receiverOptions));
	}

	@Override
	public Receiver openDynamicReceiver(Map<String, Object> dynamicNodeProperties, ReceiverOptions receiverOptions)
			throws ClientException {
		return execute(session -> session.openDynamicReceiver(dynamicNodeProperties, receiverOptions));
	}

	@Override
	public Sender openSender(String address) throws ClientException {
		return execute(session -> session.openSender(address));
	}

	@Override
	public Sender openSender(String address, SenderOptions senderOptions) throws ClientException {
		return execute(session -> session.openSender(address, senderOptions));
	}

	@Override
	public Sender openAnonymousSender() throws ClientException {
		return execute(Session::openAnonymousSender);
	}

	@Override
	public Sender openAnonymousSender(SenderOptions senderOptions) throws ClientException {
		return execute(session -> session.openAnonymousSender(senderOptions));
	}

	@Override
	public Session defaultSession() throws ClientException {
		// Returns the cached shared session rather than the wrapped connection's default session,
		// so callers get the same session the open methods use, opened on demand.
		return session();
	}

	@Override
	public Client client() {
		return this.delegate.client();
	}

	@Override
	public Future<Connection> openFuture() {
		return this.delegate.openFuture();
	}

	@Override
	public void close() {
		// Only the wrapped connection is closed; the cached session field is left as it is.
		this.delegate.close();
	}

	@Override
	public void close(ErrorCondition error) {
		this.delegate.close(error);
	}

	@Override
	public Future<Connection> closeAsync() {
		return this.delegate.closeAsync();
	}

	@Override
	public Future<Connection> closeAsync(ErrorCondition error) {
		return this.delegate.closeAsync(error);
	}

	@Override
	public StreamReceiver openStreamReceiver(String address) throws ClientException {
		// Stream links bypass the shared session, so they get no retry when a session is in an
		// illegal state.
		return this.delegate.openStreamReceiver(address);
	}

	@Override
	public StreamReceiver openStreamReceiver(String address, StreamReceiverOptions receiverOptions)
			throws ClientException {
		return this.delegate.openStreamReceiver(address, receiverOptions);
	}

	@Override
	public Sender defaultSender() throws ClientException {
		return this.delegate.defaultSender();
	}

	@Override
	public StreamSender openStreamSender(String address) throws ClientException {
		return this.delegate.openStreamSender(address);
	}

	@Override
	public StreamSender openStreamSender(String address, StreamSenderOptions senderOptions) throws ClientException {
		return this.delegate.openStreamSender(address, senderOptions);
	}

	@Override
	public Session openSession() throws ClientException {
		// A session opened here is separate from the cached one, and this wrapper never replaces
		// it.
		return this.delegate.openSession();
	}

	@Override
	public Session openSession(SessionOptions sessionOptions) throws ClientException {
		return this.delegate.openSession(sessionOptions);
	}

	@Override
	public Tracker send(Message<?> message) throws ClientException {
		return this.delegate.send(message);
	}

	@Override
	public Receiver nextReceiver() throws ClientException {
		return this.delegate.nextReceiver();
	}

	@Override
	public Receiver nextReceiver(NextReceiverPolicy policy) throws ClientException {
		return this.delegate.nextReceiver(policy);
	}

	@Override
	public Receiver nextReceiver(long timeout, TimeUnit unit) throws ClientException {
		return this.delegate.nextReceiver(timeout, unit);
	}

	@Override
	public Receiver nextReceiver(NextReceiverPolicy policy, long timeout, TimeUnit unit) throws ClientException {
		return this.delegate.nextReceiver(policy, timeout, unit);
	}

	@Override
	public Map<String, Object> properties() throws ClientException {
		return this.delegate.properties();
	}

	@Override
	public String[] offeredCapabilities() throws ClientException {
		return this.delegate.offeredCapabilities();
	}

	@Override
	public String[] desiredCapabilities() throws ClientException {
		return this.delegate.desiredCapabilities();
	}

	/**
	 * Runs the callback on the current shared session. Only ClientIllegalStateException triggers
	 * recovery; other ClientExceptions propagate. There is a single retry: if the callback also
	 * throws on the replacement session, that exception reaches the caller.
	 */
	private <T> T execute(SessionCallback<T> callback) throws ClientException {
		Session sessionToUse = session();
		try {
			return callback.doInSession(sessionToUse);
		}
		catch (ClientIllegalStateException ex) {
			// The session is no longer usable: retry once on a replacement session.
			return callback.doInSession(replaceSession(sessionToUse));
		}
	}

	/**
	 * Uses double-checked locking. The fast path reads the volatile field without the lock. Only
	 * when it is null is the lock taken and the field checked again, so concurrent first callers
	 * open one session between them. If openSession throws, the field stays null and the next call
	 * tries again.
	 */
	private Session session() throws ClientException {
		Session sessionToReturn = this.session;
		if (sessionToReturn == null) {
			this.sessionLock.lock();
			try {
				sessionToReturn = this.session;
				if (sessionToReturn == null) {
					sessionToReturn = this.delegate.openSession();
					this.session = sessionToReturn;
				}
			}
			finally {
				this.sessionLock.unlock();
			}
		}
		return sessionToReturn;
	}

	/**
	 * Takes the session that failed. Example: threads A and B both fail on session S1. A takes the
	 * lock, opens S2 and stores it. B then sees that the current S2 differs from S1 and returns S2
	 * instead of opening S3.
	 */
	private Session replaceSession(final Session closedSession) throws ClientException {
		this.sessionLock.lock();
		try {
			final Session currentSession = this.session;
			// Another thread has already replaced the broken session.
			if (currentSession != null && currentSession != closedSession) {
				return currentSession;
			}
			// The new session is stored before the failed one is closed. If openSession throws
			// here, the failed session stays cached and open, and the exception reaches the
			// caller.
			final Session newSession = this.delegate.openSession();
			this.session = newSession;
			// The close is started without waiting for its result, so the lock is not held for the
			// length of the close.
			closedSession.closeAsync();
			return newSession;
		}
		finally {
			this.sessionLock.unlock();
		}
	}

	/**
	 * Lets execute run the same open operation against either the current session or a
	 * replacement. Because it is declared to throw ClientException, execute can catch the
	 * illegal-state subtype.
	 */
	@FunctionalInterface
	private interface SessionCallback<T> {

		T doInSession(Session session) throws ClientException;
	}
}
