package org.springframework.amqp.client;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.qpid.protonj2.client.Client;
import org.apache.qpid.protonj2.client.Connection;
import org.jspecify.annotations.Nullable;

/**
 * The Spring AMQP specific {@link SingleAmqpConnectionFactory} extension
 * which wraps the shared {@link Connection} into a {@link SessionRecoveringConnection}.
 *
 * @see SessionRecoveringConnection
 */
public class SpringAmqpConnectionFactory extends SingleAmqpConnectionFactory {

	private final Lock instanceLock = new ReentrantLock();

	/**
	 * Holds the single wrapper, so every caller shares one SessionRecoveringConnection and
	 * therefore one session.
	 */
	private volatile @Nullable Connection connection;

	/**
	 * Construct an instance.
	 */
	public SpringAmqpConnectionFactory() {
	}

	/**
	 * Construct an instance with provided {@link Client}.
	 * @param protonClient the {@link Client} to use.
	 */
	public SpringAmqpConnectionFactory(Client protonClient) {
		super(protonClient);
	}

	/**
	 * Double-checked lazy creation: super.getConnection() is wrapped only once, under
	 * instanceLock.
	 */
	@Override
	public Connection getConnection() {
		Connection connectionToReturn = this.connection;
		if (connectionToReturn == null) {
			this.instanceLock.lock();
			try {
				connectionToReturn = this.connection;
				if (connectionToReturn == null) {
					connectionToReturn = new SessionRecoveringConnection(super.getConnection());
					this.connection = connectionToReturn;
				}
			}
			finally {
				this.instanceLock.unlock();
			}
		}
		return connectionToReturn;
	}

	@Override
	public void destroy() {
		// Cleared before the parent is destroyed so a later getConnection builds a fresh wrapper
		// instead of returning one around the destroyed connection.
		this.connection = null;
		super.destroy();
	}
}
