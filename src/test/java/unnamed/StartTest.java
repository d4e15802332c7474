package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTrialStatus() throws Exception {
		Phone.start();
		AccountForm form = (AccountForm) Phone.current();
		String text = ((StringItem) form.get(0)).getText();
		System.out.println("STATUS: " + text);
		assertTrue(text.indexOf(Strings.text[147] + "100") >= 0);
	}
}
