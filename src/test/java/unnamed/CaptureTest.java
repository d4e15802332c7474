package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import QuickIM.QuickIMMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Keys;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** Pictures and sounds taken in a chat with bob, uploaded, their links sent. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaptureTest {
	static final String[] T = Strings.text;
	static server.StandInServer servers;
	static MediaSendForm chat;
	static MediaUploadScreen media;
	static PictureSender sent;
	static String saved;

	@BeforeClass
	public static void open() throws Exception {
		servers = Phone.servers();
		Phone.start();
		ContactList list = Phone.login("alice", "alice1");
		list.setSelectedIndex(list.buddies.indexOf(list.getItem("bob")), true);
		Keys.press(list, T[10]);
		chat = (MediaSendForm) Phone.waitFor(MediaSendForm.class);
		media = AttachmentMenu.uploadScreen;
		sent = (PictureSender) AttachmentMenu.getImageList().localScreen;
	}

	@Test
	public void a_pictureUploadPutsLinkInChat() throws Exception {
		picture();
		byte[] png = MediaUploadScreen.mediaData;
		assertEquals(T[184] + ": image/png\n", ((StringItem) media.form.get(0)).getText());
		assertEquals(T[185] + ": " + png.length / 1024 + "Kb\n", ((StringItem) media.form.get(1)).getText());
		assertEquals(1, media.choiceGroup.getSelectedIndex());
		Keys.press(media.form, T[31]);
		assertArrayEquals(png, get(link()));
	}

	@Test
	public void b_saveSavesWithoutLinkBothDoesBothCancelNeither() throws Exception {
		int n = rows();
		picture();
		choose(3);
		assertEquals("", link());
		assertEquals(n, rows());
		picture();
		choose(0);
		assertEquals("", link());
		assertEquals(n + 1, rows());
		assertTrue(row("") >= 0);
		picture();
		choose(2);
		assertTrue(row(saved = link()) >= 0);
		assertEquals(n + 2, rows());
		// without a chat to answer, cancel is the second choice
		java.lang.reflect.Field files = server.StandInServer.class.getDeclaredField("files");
		files.setAccessible(true);
		int uploads = ((java.util.Map) files.get(servers)).size();
		media.open(chat, null, 2);
		Keys.press(Phone.waitFor(VideoCaptureScreen.class), T[169]);
		Keys.press(Phone.waitFor(MediaUploadScreen.class), T[36]);
		Phone.shown(media.form);
		choose(1);
		assertEquals(uploads, ((java.util.Map) files.get(servers)).size());
	}

	@Test
	public void c_soundUploadGivesWavLink() throws Exception {
		chat.textBox.setString("");
		Keys.press(chat, T[170]);
		Phone.shown(MediaUploadScreen.audioScreen.form);
		Thread.sleep(300);
		Keys.press(MediaUploadScreen.audioScreen.form, T[32]);
		Keys.press(Phone.shown(media.form), T[31]);
		String link = link();
		assertTrue(link, link.endsWith(".wav"));
		String wav = new String(get(link), "ISO-8859-1");
		assertTrue(wav.startsWith("RIFF") && wav.startsWith("WAVE", 8));
	}

	@Test
	public void d_sentItemUploadedFromList() throws Exception {
		int n = rows();
		uploadRow(row(""));
		assertArrayEquals(sent.fileData, get(link()));
		assertEquals(n + 1, rows());
	}

	@Test
	public void e_itemWithLinkNotUploadedAgain() throws Exception {
		int n = rows();
		uploadRow(row(saved));
		assertEquals(saved, link());
		assertEquals(n, rows());
	}

	@Test
	public void f_uploadBodyExactBytes() throws Exception {
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		HttpServer h = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		h.createContext("/", ex -> {
			copy(ex.getRequestBody(), got);
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		h.start();
		String b = "--" + HttpUploader.BOUNDARY;
		try {
			assertEquals("ok", new String(HttpUploader.upload("http://localhost:" + h.getAddress().getPort()
					+ "/u", new byte[] { 0, (byte) 0x89, 13, 10 }, "image/png", "a1.png")));
		} finally {
			h.stop(0);
		}
		assertEquals(b + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\na1.png\r\n" + b
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a1.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n\u0000\u0089\r\n\r\n" + b + "--\r\n",
				new String(got.toByteArray(), "ISO-8859-1"));
		got.reset();
		new MultipartFormField("x", new byte[] { 'd' }, null).writeTo(got, "B");
		assertEquals("--B\r\nContent-Disposition: form-data; name=\"x\"\r\n\r\nd\r\n", got.toString("ISO-8859-1"));
	}

	@Test
	public void g_findEncodingTakesFirstMatchCutAtAmpersand() {
		String list = "encoding=jpeg encoding=png&width=160 type=png";
		assertEquals("encoding=png", MediaUploadScreen.findEncoding(list, "PNG"));
		assertEquals("type=png", MediaUploadScreen.findEncoding(list, "type"));
		assertEquals("encoding=jpeg", MediaUploadScreen.findEncoding(list, ""));
		assertNull(MediaUploadScreen.findEncoding(list, "gif"));
		assertNull(MediaUploadScreen.findEncoding(null, "png"));
	}

	@Test
	public void z_failedUploadAlertsAndChatStaysUsable() throws Exception {
		int port = servers.httpPort();
		// only the upload server goes: a dropped notification server would end the login
		java.lang.reflect.Field http = server.StandInServer.class.getDeclaredField("http");
		http.setAccessible(true);
		((HttpServer) http.get(servers)).stop(0);
		// A refused connection fails before the emulator's queued setCurrent(progress) runs, and that
		// then covers the alert (setCurrent(Alert, next) is immediate): fail once progress is up.
		ServerSocket mute = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		picture();
		Keys.press(media.form, T[31]);
		Phone.waitFor(ProgressForm.class);
		mute.close();
		Displayable alert = Phone.waitFor(Alert.class);
		assertEquals(T[175], alert.getTitle());
		Keys.press(alert, Alert.DISMISS_COMMAND.getLabel());
		Keys.press(Phone.shown(media), T[36]);
		Phone.shown(media.form);
		choose(3);
		Keys.press(chat, T[56]);
		Phone.shown(chat.textBox);
		assertEquals("", chat.textBox.getString());
	}

	/** In the chat: Picture, the camera's Picture, then Send: the send form. */
	private static void picture() throws Exception {
		chat.textBox.setString("");
		Keys.press(chat, T[169]);
		Keys.press(Phone.waitFor(VideoCaptureScreen.class), T[169]);
		Keys.press(Phone.waitFor(MediaUploadScreen.class), T[36]);
		Phone.shown(media.form);
	}

	private static void choose(int i) throws Exception {
		media.choiceGroup.setSelectedIndex(i, true);
		Keys.press(media.form, T[31]);
		Phone.shown(chat);
	}

	/** Chat, Attachments, Pictures, Sent, the row, then Upload on its viewer. */
	private static void uploadRow(int row) throws Exception {
		chat.textBox.setString("");
		Keys.press(chat, T[171]);
		Keys.select(QuickIMMidlet.attachmentMenu, 0);
		Keys.select(AttachmentMenu.getImageList(), 1);
		Keys.select((PictureSender) Phone.shown(sent), row);
		Keys.press(Phone.shown(sent.viewer), T[16]);
	}

	/** The text being written once the chat is back. */
	private static String link() throws Exception {
		Phone.shown(chat);
		return chat.textBox.getString().trim();
	}

	private static int rows() {
		sent.reloadEntries();
		return sent.keys.size();
	}

	private static int row(String url) throws Exception {
		rows();
		for (int i = 0; i < sent.keys.size(); i++) {
			if (sent.fetchFileInfo((String) sent.keys.elementAt(i))[1].equals(url)) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] get(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(new URL(url).openStream(), out);
		return out.toByteArray();
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) throws java.io.IOException {
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}
}
