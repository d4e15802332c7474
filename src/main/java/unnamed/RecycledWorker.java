/*
 * Runs the media and transfer jobs posted to a pooled worker: dispatch maps action codes 52 to 57
 * to a method on the target, cast to the screen type that code expects, and hands every other code
 * to WorkerThread's dispatch.
 */
package unnamed;

/**
 * The pooled worker with the media and transfer jobs.
 */
public final class RecycledWorker extends WorkerThread {

	public void dispatch() {
		switch (action) {
		case 52:
			((VideoCaptureScreen) target).takeSnapshot();
			return;
		case 53:
			((FileTransferForm) target).onAccept();
			return;
		case 54:
			((FileTransferForm) target).uploadFile();
			return;
		case 55:
			((MediaUploadScreen) target).startSelectedMedia();
			return;
		case 56:
			((MediaUploadScreen) target).sendMedia();
			return;
		case 57:
			((FileTransferForm) target).downloadFile();
			((FileTransferForm) target).requestUpload();
			return;
		default:
			super.dispatch();
		}
	}
}
