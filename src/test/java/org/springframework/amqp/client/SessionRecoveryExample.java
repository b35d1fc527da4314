package org.springframework.amqp.client;

import java.util.concurrent.TimeUnit;

import org.apache.qpid.protonj2.client.Connection;
import org.apache.qpid.protonj2.client.Message;
import org.apache.qpid.protonj2.client.Receiver;
import org.apache.qpid.protonj2.client.Sender;

/**
 * The example: sends each argument through the shared connection to an embedded broker and
 * prints what comes back, before and after the shared session is replaced.
 */
public final class SessionRecoveryExample {

	private SessionRecoveryExample() {
	}

	/**
	 * Run the example.
	 * @param args the message bodies to send.
	 * @throws Exception if the broker or a link fails.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("Usage: mvn -B -q test-compile exec:java -Dexec.args=\"hello world\"");
			return;
		}
		try (EmbeddedBroker broker = new EmbeddedBroker()) {
			SpringAmqpConnectionFactory factory = new SpringAmqpConnectionFactory();
			factory.setPort(broker.port);
			Connection connection = factory.getConnection();
			exchange(connection, args);
			connection.defaultSession().close();
			System.out.println("-- shared session closed; sending again --");
			exchange(connection, args);
			factory.destroy();
		}
	}

	private static void exchange(Connection connection, String[] bodies) throws Exception {
		Receiver receiver = connection.openReceiver("example");
		receiver.openFuture().get(5, TimeUnit.SECONDS);
		Sender sender = connection.openSender("example");
		for (String body : bodies) {
			sender.send(Message.create(body));
		}
		for (int i = 0; i < bodies.length; i++) {
			System.out.println(receiver.receive(5, TimeUnit.SECONDS).message().body());
		}
	}
}
