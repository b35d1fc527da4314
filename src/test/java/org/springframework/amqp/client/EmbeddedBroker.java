package org.springframework.amqp.client;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;

/**
 * An embedded Apache ActiveMQ Artemis broker accepting AMQP on a free loopback port, for the
 * tests and the example.
 */
final class EmbeddedBroker implements AutoCloseable {

	private final EmbeddedActiveMQ server = new EmbeddedActiveMQ();

	/**
	 * The port the broker accepts AMQP connections on.
	 */
	final int port;

	/**
	 * Start the broker.
	 * @throws Exception if the broker cannot start.
	 */
	EmbeddedBroker() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			this.port = socket.getLocalPort();
		}
		this.server.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
				.addAcceptorConfiguration("amqp", "tcp://localhost:" + this.port + "?protocols=AMQP"));
		this.server.start();
	}

	@Override
	public void close() throws Exception {
		this.server.stop();
	}
}
