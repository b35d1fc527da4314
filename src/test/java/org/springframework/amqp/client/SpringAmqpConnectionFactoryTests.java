/*
 * Runs SpringAmqpConnectionFactory against one embedded Artemis broker that all tests share. Each
 * test gets a new factory that is pointed at the broker's port before the test and destroyed after
 * it, so no connection outlives its test. Each test uses its own address, so messages on the
 * shared broker don't mix. The helpers open a receiver and wait for it to attach before anything
 * is sent.
 */
package org.springframework.amqp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeUnit;

import org.apache.qpid.protonj2.client.Connection;
import org.apache.qpid.protonj2.client.Message;
import org.apache.qpid.protonj2.client.Receiver;
import org.apache.qpid.protonj2.client.Sender;
import org.apache.qpid.protonj2.client.Session;
import org.apache.qpid.protonj2.client.exceptions.ClientException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What {@link SpringAmqpConnectionFactory} does against a real broker.
 */
class SpringAmqpConnectionFactoryTests {

	/**
	 * Static, so the broker starts once for the class; startBroker runs before pointAtBroker reads
	 * the port.
	 */
	private static EmbeddedBroker broker;

	private final SpringAmqpConnectionFactory factory = new SpringAmqpConnectionFactory();

	@BeforeAll
	static void startBroker() throws Exception {
		broker = new EmbeddedBroker();
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.close();
	}

	@BeforeEach
	void pointAtBroker() {
		// Must run before any getConnection(), because EmbeddedBroker picks a free port at random.
		this.factory.setPort(broker.port);
	}

	@AfterEach
	void destroyFactory() {
		this.factory.destroy();
	}

	@Test
	void sharesOneConnectionWhoseLinksShareTheDefaultSession() throws Exception {
		Connection connection = this.factory.getConnection();
		assertSame(connection, this.factory.getConnection());
		Receiver receiver = openReceiver(connection, "shared");
		Sender sender = connection.openSender("shared");
		// Both links report the connection's default session, so the sender and the receiver share
		// one session; the two messages then arrive in send order.
		assertSame(connection.defaultSession(), receiver.session());
		assertSame(connection.defaultSession(), sender.session());
		sender.send(Message.create("one"));
		sender.send(Message.create("two"));
		assertEquals("one", receiver.receive(5, TimeUnit.SECONDS).message().body());
		assertEquals("two", receiver.receive(5, TimeUnit.SECONDS).message().body());
	}

	@Test
	void replacesTheDefaultSessionOnceItIsClosed() throws Exception {
		Connection connection = this.factory.getConnection();
		Session closed = connection.defaultSession();
		// Artemis answers a Begin that crossed the End with an uncorrelated channel.
		closed.openFuture().get(5, TimeUnit.SECONDS);
		closed.close();
		// After the default session is closed, new links still carry a message, and the connection
		// reports a different default session.
		assertCarries(connection, "recovered");
		assertNotSame(closed, connection.defaultSession());
	}

	@Test
	void sendsThroughTheWrappedConnection() throws Exception {
		Connection connection = this.factory.getConnection();
		Receiver receiver = openReceiver(connection, "direct");
		// Sends without opening a sender; the message's "to" address routes it to the receiver on
		// "direct".
		connection.send(Message.create("direct body").to("direct"));
		assertEquals("direct body", receiver.receive(5, TimeUnit.SECONDS).message().body());
	}

	@Test
	void destroyClosesTheConnectionAndTheNextOneIsFresh() throws Exception {
		Connection old = this.factory.getConnection();
		this.factory.destroy();
		Connection fresh = this.factory.getConnection();
		assertNotSame(old, fresh);
		assertCarries(fresh, "fresh");
		// destroy() closed the old connection, so opening a link on it fails with ClientException,
		// while the fresh connection carries messages.
		assertThrows(ClientException.class, () -> old.openSender("fresh"));
	}

	private static Receiver openReceiver(Connection connection, String address) throws Exception {
		Receiver receiver = connection.openReceiver(address);
		// Waits up to five seconds for the broker to confirm the link, so messages sent afterwards
		// find the receiver attached.
		receiver.openFuture().get(5, TimeUnit.SECONDS);
		return receiver;
	}

	/**
	 * Round trip whose body is the address plus " body"; for example, address "fresh" sends and
	 * expects "fresh body".
	 */
	private static void assertCarries(Connection connection, String address) throws Exception {
		Receiver receiver = openReceiver(connection, address);
		connection.openSender(address).send(Message.create(address + " body"));
		assertEquals(address + " body", receiver.receive(5, TimeUnit.SECONDS).message().body());
	}
}
