package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class LoginTest {
	@Test
	public void loginFillsContacts() throws Exception {
		server.StandInServer servers = Phone.servers();
		Peer bob = Peer.login("bob", "bob1");
		Phone.start();
		ContactList list = Phone.login("alice", "alice1");
		Buddy b = list.getItem("bob");
		assertEquals("Bob Martín", b.toString());
		assertTrue(b.isAvailable());
		assertTrue(list.getItem("carol").isOffline());
		bob.close();
		for (int i = 0; i < 50 && !b.isOffline(); i++) Thread.sleep(100);
		assertTrue(b.isOffline());
		servers.stop();
	}
}
