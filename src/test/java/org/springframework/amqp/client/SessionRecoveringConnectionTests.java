/*
 * Checks, with mocked protonj2 objects, how SessionRecoveringConnection handles failures on its
 * shared session. Each test stubs the delegate's openSession() to hand out first and then second,
 * makes a link open fail, and asserts whether the failure reaches the caller, whether a new
 * session is opened and whether the broken one is closed.
 */
package org.springframework.amqp.client;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import org.apache.qpid.protonj2.client.Connection;
import org.apache.qpid.protonj2.client.Receiver;
import org.apache.qpid.protonj2.client.Session;
import org.apache.qpid.protonj2.client.exceptions.ClientException;
import org.apache.qpid.protonj2.client.exceptions.ClientIllegalStateException;
import org.apache.qpid.protonj2.client.exceptions.ClientResourceRemotelyClosedException;
import org.junit.jupiter.api.Test;

/**
 * The session recovery rules of {@link SessionRecoveringConnection}.
 */
class SessionRecoveringConnectionTests {

	private final Connection delegate = mock(Connection.class);

	private final Session first = mock(Session.class);

	private final Session second = mock(Session.class);

	/**
	 * Wraps the mock, so every session this connection opens comes from the stubs of the running
	 * test.
	 */
	private final SessionRecoveringConnection connection = new SessionRecoveringConnection(this.delegate);

	@Test
	void otherClientExceptionReachesTheCallerAndTheSessionIsKept() throws Exception {
		given(this.delegate.openSession()).willReturn(this.first);
		ClientException failure = new ClientException("refused");
		given(this.first.openSender("refused")).willThrow(failure);
		// A plain ClientException does not trigger recovery: the test expects the same exception
		// object back, the same session reused for "next", a single openSession() call and no
		// close.
		assertSame(failure, assertThrows(ClientException.class, () -> this.connection.openSender("refused")));
		this.connection.openSender("next");
		verify(this.first).openSender("next");
		verify(this.delegate).openSession();
		verify(this.first, never()).closeAsync();
	}

	@Test
	void illegalStateReplacesTheSessionAndClosesTheBrokenOneWithoutWaiting() throws Exception {
		given(this.delegate.openSession()).willReturn(this.first, this.second);
		// A remotely closed session does trigger recovery: the receiver comes from second, first
		// is closed asynchronously so the caller never blocks on it, and second becomes the
		// default session.
		given(this.first.openReceiver("queue")).willThrow(new ClientResourceRemotelyClosedException("gone"));
		Receiver receiver = mock(Receiver.class);
		given(this.second.openReceiver("queue")).willReturn(receiver);
		assertSame(receiver, this.connection.openReceiver("queue"));
		verify(this.first).closeAsync();
		verify(this.first, never()).close();
		assertSame(this.second, this.connection.defaultSession());
	}

	@Test
	void secondIllegalStateReachesTheCaller() throws Exception {
		given(this.delegate.openSession()).willReturn(this.first, this.second);
		ClientIllegalStateException failure = new ClientIllegalStateException("still closed");
		given(this.first.openSender("queue")).willThrow(new ClientIllegalStateException("closed"));
		given(this.second.openSender("queue")).willThrow(failure);
		// Recovery is tried only once: when the replacement session fails the same way, that
		// second exception reaches the caller and openSession() has run exactly twice.
		assertSame(failure, assertThrows(ClientException.class, () -> this.connection.openSender("queue")));
		verify(this.delegate, times(2)).openSession();
	}

	@Test
	void failedSessionOpenIsTriedAgainOnTheNextCall() throws Exception {
		// A failed session open is not remembered: the first call throws, and the next call opens
		// a session and uses it.
		given(this.delegate.openSession()).willThrow(new ClientException("no session")).willReturn(this.first);
		assertThrows(ClientException.class, () -> this.connection.openAnonymousSender());
		this.connection.openAnonymousSender();
		verify(this.first).openAnonymousSender();
	}
}
