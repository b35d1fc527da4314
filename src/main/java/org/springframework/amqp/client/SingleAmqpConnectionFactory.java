package org.springframework.amqp.client;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.qpid.protonj2.client.Client;
import org.apache.qpid.protonj2.client.Connection;
import org.apache.qpid.protonj2.client.exceptions.ClientException;
import org.jspecify.annotations.Nullable;

/**
 * The connection factory which opens one {@link Connection} with its {@link Client} on first
 * use and hands that same connection to every caller until {@link #destroy()}.
 */
public class SingleAmqpConnectionFactory {

	private final Lock connectionLock = new ReentrantLock();

	private final Client protonClient;

	private String host = "localhost";

	private int port = 5672;

	/**
	 * Volatile so the lock-free read in getConnection() sees a connection opened by another
	 * thread. It stays null until first use and again after destroy().
	 */
	private volatile @Nullable Connection connection;

	/**
	 * Construct an instance with a {@link Client} of its own.
	 */
	public SingleAmqpConnectionFactory() {
		this(Client.create());
	}

	/**
	 * Construct an instance with provided {@link Client}.
	 * @param protonClient the {@link Client} to use.
	 */
	public SingleAmqpConnectionFactory(Client protonClient) {
		this.protonClient = protonClient;
	}

	/**
	 * Set the host of the broker to connect to.
	 * @param host the host; {@code localhost} by default.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Set the port of the broker to connect to.
	 * @param port the port; 5672 by default.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Double-checked lazy open: the shared connection is opened only once, under connectionLock.
	 * @return the shared {@link Connection}.
	 * @throws IllegalStateException with the {@link ClientException} as its cause when the
	 * connection cannot be opened.
	 */
	public Connection getConnection() {
		Connection connectionToReturn = this.connection;
		if (connectionToReturn == null) {
			this.connectionLock.lock();
			try {
				connectionToReturn = this.connection;
				if (connectionToReturn == null) {
					connectionToReturn = this.protonClient.connect(this.host, this.port);
					this.connection = connectionToReturn;
				}
			}
			catch (ClientException ex) {
				throw new IllegalStateException("Failed to connect to " + this.host + ":" + this.port, ex);
			}
			finally {
				this.connectionLock.unlock();
			}
		}
		return connectionToReturn;
	}

	/**
	 * Close the shared connection, if there is one, and forget it, so a later getConnection()
	 * opens a new one. The {@link Client} stays open.
	 */
	public void destroy() {
		this.connectionLock.lock();
		try {
			Connection connectionToClose = this.connection;
			this.connection = null;
			if (connectionToClose != null) {
				connectionToClose.close();
			}
		}
		finally {
			this.connectionLock.unlock();
		}
	}
}
