// Stand-in for the phone's microphone (a device, not rebuilt): the JSR-135 RecordControl
// interface, which MicroEmulator 2.0.4 lacks. Implemented by the capture://audio player of Manager.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.media.Control;

public interface RecordControl extends Control {
	void setRecordStream(OutputStream stream);
	void startRecord();
	void stopRecord();
	void commit() throws IOException;
}
