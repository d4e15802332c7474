/*
 * Shows a busy screen with a gauge stepped by a timer and a cancel command. start schedules the
 * stepping on the shared Util.timer, and stop cancels it and zeroes the gauge. Cancel calls the
 * listener's onClosed when one is set, or else returns to the screen given to the constructor.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class ProgressForm extends Form
implements CommandListener {
	
	private Gauge gauge;
	private StringItem messageItem;
	private StringItem detailItem;
	private TimerTask updateTask;
	private MIDlet midlet;
	private Displayable nextScreen;

	private int minValue = 0;
	private int maxValue = 100;
	public int progress = 0;
	/**
	 * Period in milliseconds between gauge steps.
	 */
	private int updateInterval = 2000;

	private Command cancelCommand;

	public StatusListener listener;
		
	public ProgressForm(MIDlet m, Displayable n) {
			
		super(Strings.text[9]);
		gauge = new Gauge(Strings.text[45], false, maxValue, minValue);
		this.append(gauge);
		messageItem = new StringItem("", "");
		detailItem = new StringItem("", "");
		this.append(messageItem);
		this.append("\n");
		this.append(detailItem);
		cancelCommand = new Command(Strings.text[18], Command.CANCEL, 1);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
		this.listener = null;
			
		midlet = m;
		nextScreen = n;
	}

	/**
	 * The gauge label is reset before either cancel path runs.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			String text = Strings.text[45];
			setGaugeLabel(text);
			if (listener != null) {
				listener.onClosed();
			} else if ((midlet != null) && (nextScreen != null)) {
				Display.getDisplay(midlet).setCurrent(nextScreen);
			}
			return;
		}
	}

	public final void start() {
		startTimer();
	}

	/**
	 * The previous task is cancelled first, so repeated starts never stack several timers; the
	 * first tick runs at once, then every updateInterval.
	 */
	private void startTimer() {
		stopTimer();
	
		updateTask = new TimerTask() {
		
			private final ProgressForm owner = ProgressForm.this;
					
			public final void run() {
				owner.tick();
			}
		};	

		Util.timer.schedule(updateTask, 0, updateInterval);
	}
	
	/**
	 * Also puts the gauge back to 0, so each new start begins from empty.
	 */
	private void stopTimer(){
		Util.cancelTask(updateTask);
		progress = 0;
		gauge.setValue(progress);
	}

	/**
	 * Adds 2 per tick and wraps: 98 becomes 0 instead of 100, so the gauge cycles every 50 ticks.
	 */
	public final void tick(){
		progress += 2;
		if (progress >= 100) {
			progress = 0;
		}
		gauge.setValue(progress);
	}

	public final void stop(){
		stopTimer();
	}

	public final void setGaugeLabel(String label){
		gauge.setLabel(label);
	}

	public final void setMessage(String message){
		messageItem.setText(message);
	}

	public final void setDetail(String value){
		detailItem.setText(value);
	}
	
	public final void reset(){
		setMessage("");
		setDetail("");
		stop();
	}
}
