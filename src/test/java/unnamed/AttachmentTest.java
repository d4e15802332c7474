/*
 * Drives alice through the attachment screens: bob's chat lines carrying links fill the received
 * pictures and sounds lists, whose entries download, are kept in record storage and are shown.
 * Slow HTTP responses are stopped by cancel or by the stop prompt. Record fields, the progress
 * byte counter and viewer panning are then checked directly. The tests share the static program,
 * login, chat and link, so they run in name order: c selects rows that b's links created, and d
 * reuses png.
 */
package unnamed;

import static org.junit.Assert.*;

import QuickIM.QuickIMMidlet;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttachmentTest {
	static QuickIMMidlet m;
	static ContactList main;
	static MediaSendForm chat;
	/**
	 * Set in test b to the link the upload server gave for the 40 by 30 picture; test d saves it
	 * as a record's URL field.
	 */
	static String png;

	@BeforeClass
	public static void start() throws Exception {
		Phone.servers();
		m = Phone.start();
		main = Phone.login("alice", "alice1");
	}

	/**
	 * Encodes an all-black w by h RGB image as PNG; widths 40 and 20 let the viewer tell which
	 * copy it shows.
	 */
	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", o);
		return o.toByteArray();
	}

	/**
	 * Builds a 44-byte WAV header for PCM, one channel, 8000 Hz, 8 bits, followed by n zero
	 * samples. The RIFF size is the total less 8, so wav(800) gives 844 bytes with 836 in that
	 * field.
	 */
	static byte[] wav(int n) {
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(n);
		return b.array();
	}

	/** A slow network: n bytes at once, then 2000 bytes every 100 ms; n = 0: not found, late. */
	static String slowServer() throws Exception {
		HttpServer h = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		h.createContext("/", ex -> {
			// The first path segment is the byte count: /160000/b.png splits into an empty string,
			// 160000 and b.png.
			int n = Integer.parseInt(ex.getRequestURI().getPath().split("/")[1]);
			try (OutputStream o = ex.getResponseBody()) {
				Thread.sleep(300);
				// The declared length n + 200000 matches what is written, n bytes and then 100
				// blocks of 2000, so a whole body takes about ten seconds. With n = 0 the 404
				// still carries a body.
				ex.sendResponseHeaders(n == 0 ? 404 : 200, n + 200000);
				o.write(new byte[n]);
				for (int i = 0; i < 100; i++) {
					o.flush();
					Thread.sleep(100);
					o.write(new byte[2000]);
				}
			} catch (Exception e) {
			}
		});
		// A cached pool lets several slow responses run at the same time.
		h.setExecutor(Executors.newCachedThreadPool());
		h.start();
		return "http://localhost:" + h.getAddress().getPort() + "/";
	}

	static Displayable on(Displayable d) throws Exception {
		// Polls every 100 ms up to 50 times, about five seconds, then fails if d is not current; d
		// is returned so callers can cast and chain.
		for (int i = 0; i < 50 && Phone.current() != d; i++) Thread.sleep(100);
		assertSame(d, Phone.current());
		return d;
	}

	/** Attachments, then Pictures (0) or Sounds (1), then Received. */
	static FileTransferForm received(Displayable from, int kind) throws Exception {
		Keys.press(from, Strings.text[171]);
		Keys.select((List) on(QuickIMMidlet.attachmentMenu), kind);
		// kind 0 takes the image list and any other value the audio list; row 0 of either is the
		// received entry, as test a checks.
		SelectionList l = kind == 0 ? AttachmentMenu.imageList : AttachmentMenu.audioList;
		Keys.select((List) on(l), 0);
		return (FileTransferForm) on(l.netScreen);
	}

	static boolean stored(FileTransferForm f, int row) throws Exception {
		RecordStorage s = new RecordStorage(f.dataStoreName);
		s.open();
		s.close();
		return s.contains((String) f.keys.elementAt(row));
	}

	@Test
	public void a_menuOpensReceivedAndSentListsAndGoesBack() throws Exception {
		Keys.press(main, Strings.text[171]);
		AttachmentMenu menu = (AttachmentMenu) on(QuickIMMidlet.attachmentMenu);
		// i = 0 checks pictures and i = 1 sounds: titles Strings.text[179] and [180], row 0
		// Strings.text[178], and row 1 opens the local screen.
		for (int i = 0; i < 2; i++) {
			Keys.select(menu, i);
			SelectionList l = (SelectionList) on(i == 0 ? AttachmentMenu.imageList : AttachmentMenu.audioList);
			assertEquals(Strings.text[179 + i], l.getTitle());
			assertEquals(Strings.text[178], l.getString(0));
			Keys.select(l, 1);
			assertEquals(Strings.text[177], on(l.localScreen).getTitle());
			Keys.press(l.localScreen, Strings.text[35]);
			Keys.press(on(l), Strings.text[35]);
			on(menu);
		}
		Keys.press(menu, Strings.text[35]);
		on(main);
	}

	@Test
	public void b_linksBecomeEntriesThatDownloadOnceAndShow() throws Exception {
		String up = QuickIMMidlet.getServerUrl(false) + MediaUploadScreen.uploadUrl;
		String slow = slowServer();
		Peer bob = Peer.login("bob", "bob1");
		main.setSelectedIndex(main.buddies.indexOf(main.getItem("bob")), true);
		Keys.press(main, Strings.text[10]);
		chat = (MediaSendForm) Phone.waitFor(MediaSendForm.class);
		Keys.press(chat, Strings.text[56]);
		chat.textBox.setString("hi");
		// Sending the first line makes the program ring bob, who must answer before his lines
		// reach the chat.
		Keys.press(chat.textBox, Strings.text[36]);
		bob.answer(bob.await("RNG"), "bob");
		// The order of bob's lines fixes the picture rows: 0 is this PNG, 1 the 404 link, 2 the
		// 1000-byte slow link and 3 the 160000-byte one.
		bob.say(png = new String(HttpUploader.upload(up, png(40, 30), "image/png", "P.png")));
		String gone = slow + "0/gone.png";
		bob.say(gone);
		bob.say(slow + "1000/a.png");
		bob.say(slow + "160000/b.png");
		byte[] sound = wav(800);
		bob.say(new String(HttpUploader.upload(up, sound, "audio/x-wav", "s.wav")));
		Phone.await(() -> chat.history.toString().contains(Strings.text[172]));
		String lines = chat.history.toString();
		// No history line holds http, yet Strings.text[173] appears.
		assertTrue(lines, lines.contains(Strings.text[173]) && !lines.contains("http"));

		FileTransferForm pictures = received(chat, 0);
		assertEquals(4, pictures.size());
		// A row label is the sender, then a time stamp shaped dd.dd dd:dd.
		assertTrue(pictures.getString(0).matches("bob \\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
		Keys.select(pictures, 0);
		ImageViewer v = (ImageViewer) Phone.waitFor(ImageViewer.class);
		assertEquals(40, v.image.getWidth());
		assertTrue(stored(pictures, 0));
		// the server's copy changes: a second choice shows the phone's copy
		HttpUploader.upload(up, png(20, 10), "image/png", "P.png");
		Keys.press(v, Strings.text[35]);
		Keys.select((List) on(pictures), 0);
		assertEquals(40, ((ImageViewer) on(v)).image.getWidth());
		Keys.press(v, Strings.text[35]);

		Keys.select((List) on(pictures), 1);
		Alert alert = (Alert) Phone.waitFor(Alert.class);
		// The 404 link gives an alert starting with Strings.text[92], a line break and the link in
		// brackets.
		assertTrue(alert.getString().startsWith(Strings.text[92] + "\n[" + gone + "]"));
		Keys.press(alert, Alert.DISMISS_COMMAND.getLabel());
		on(pictures);
		Keys.press(pictures, Strings.text[35]);
		Keys.press(on(AttachmentMenu.imageList), Strings.text[35]);
		Keys.press(on(QuickIMMidlet.attachmentMenu), Strings.text[35]);

		FileTransferForm sounds = received(on(chat), 1);
		Keys.select(sounds, 0);
		AudioPlayer p = (AudioPlayer) Phone.waitFor(AudioPlayer.class);
		assertEquals(sound.length, p.size);
		assertNotNull(p.player);
		Keys.press(p, Strings.text[35]);
		on(sounds);
	}

	/** Waits for the download to end; no alert comes up and nothing is kept. */
	static void stoppedQuietly(FileTransferForm f, int row) throws Exception {
		// The 300 ms pause after busy clears leaves time for any alert to appear before the screen
		// and the store are checked.
		Phone.await(() -> !f.busy);
		Thread.sleep(300);
		assertSame(f, Phone.current());
		assertFalse(stored(f, row));
	}

	@Test
	public void c_cancelAndTheStopPromptEndSlowDownloads() throws Exception {
		FileTransferForm pictures = received(chat, 0);
		Keys.select(pictures, 2);
		Keys.press(Phone.waitFor(ProgressForm.class), Strings.text[18]);
		stoppedQuietly(pictures, 2);
		// Row 3 sends 160000 bytes at once, past the 150000-byte mark of test e, so the stop
		// prompt shows and Strings.text[32] ends the download.
		Keys.select(pictures, 3);
		on(m.confirmScreen);
		assertEquals(Strings.text[199], m.confirmScreen.getString());
		Keys.press(m.confirmScreen, Strings.text[32]);
		stoppedQuietly(pictures, 3);
		// Upload on the list downloads first, off the event thread, so its cancel is there
		pictures.setSelectedIndex(2, true);
		Keys.press(pictures, Strings.text[16]);
		Keys.press(Phone.waitFor(ProgressForm.class), Strings.text[18]);
		on(chat);
		assertFalse(stored(pictures, 2));
	}

	@Test
	public void d_recordsKeepEmptyFieldsAndLocalEntriesNeedTheirData() throws Exception {
		FileTransferForm f = new PictureSender(m, "t", "idx_t", "c_t");
		// Characters 4 to 16 of a key come back as the time field: k gives 1234567890123.
		String k = "abcd1234567890123wxyz", k2 = "abce1234567890124wxyz";
		f.saveMessage(k, "local", "", new byte[] { 7 }, "", "x");
		// Empty strings survive; the third field is yes when data was saved and no when it is
		// null.
		assertArrayEquals(new String[] { "local", "", "yes", "1234567890123", "", "x" }, f.fetchFileInfo(k));
		f.saveMessage(k2, "local", png, null, "bob.martin", "");
		assertArrayEquals(new String[] { "local", png, "no", "1234567890124", "bob.martin", "" },
				f.fetchFileInfo(k2));
		f.reloadEntries();
		// An empty sender leaves a leading space, and bob.martin is cut to nine characters.
		assertEquals(" " + TextFields.format(1234567890123L), f.getString(0));
		assertEquals("bob.marti " + TextFields.format(1234567890124L), f.getString(1));
		f.fileKey = k;
		assertTrue(f.downloadFile());
		assertArrayEquals(new byte[] { 7 }, f.fileData);
		assertNull(f.progressScreen);
		f.fileKey = k2;
		// A local entry without data can't be fetched, so downloadFile gives false.
		assertFalse(f.downloadFile());
	}

	@Test
	public void e_stopPromptAt150000BytesNotWhileShownAgainAt300000() throws Exception {
		FileTransferForm f = new PictureSender(m, "t", "idx_t", "c_t");
		Display.getDisplay(m).setCurrent(f);
		// lastReportedBytes marks where the prompt last came up: 149999 shows nothing, one more
		// byte reaches 150000 and prompts, a further 150000 while it is shown only adds, and once
		// the form is back 300000 prompts again.
		assertTrue(f.addProgress(149999));
		on(f);
		assertTrue(f.addProgress(1));
		on(m.confirmScreen);
		assertTrue(f.addProgress(150000));
		assertEquals(150000, f.lastReportedBytes);
		Display.getDisplay(m).setCurrent(f);
		on(f);
		assertTrue(f.addProgress(0));
		on(m.confirmScreen);
		assertEquals(300000, f.lastReportedBytes);
		f.cancelled = true;
		assertFalse(f.addProgress(150000));
		assertEquals(300000, f.lastReportedBytes);
	}

	static void pan(ImageViewer v, int up, int left) {
		// 50 and 52 are the digit keys 2 and 4 that pan up and left; 56 and 54 are 8 and 6.
		v.keyPressed(up);
		v.keyPressed(left);
	}

	@Test
	public void f_viewerPansOnlyWithinTheImage() throws Exception {
		ImageViewer v = new ImageViewer(m);
		v.show(main, png(400, 400));
		// The visible area is the canvas less four pixels, and the view starts centred at (400 -
		// w) / 2.
		int w = v.getWidth() - 4, h = v.getHeight() - 4;
		assertEquals((400 - w) / 2, v.viewX);
		// Sixty presses each way run past the edges, so the view clamps to 0 and to 400 less the
		// visible size.
		for (int i = 0; i < 60; i++) pan(v, 50, 52);
		assertEquals(0, v.viewX);
		assertEquals(0, v.viewY);
		for (int i = 0; i < 60; i++) pan(v, 56, 54);
		assertEquals(400 - w, v.viewX);
		assertEquals(400 - h, v.viewY);
	}
}
