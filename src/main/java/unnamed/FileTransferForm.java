package unnamed;

import QuickIM.QuickIMMidlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Implements the user interface for uploading, downloading and viewing data.
 *
 * <code>FileTransferForm</code> extends {@link RecordList} by a
 * progress screen for file operations which might take some time.
 */
public abstract class FileTransferForm extends RecordList implements StatusListener
{
    /**
     * Set by onClosed and checked by downloadFile, uploadFile and addProgress to stop work and
     * suppress error alerts.
     */
    public boolean cancelled = false;
    public String fileKey;
    public String fileName;
    public long fileTimestamp;
    public byte[] fileData;
    public MediaSendForm mediaForm = null;
    public String contentType;
    public String fileExtension;

    public ProgressForm progressScreen;
    public ContentViewer viewer;
    public int bytesTransferred;
    public int lastReportedBytes;

    public static Command uploadCommand = new Command(Strings.text[16], Command.OK, 1);
    public static Command closeCommand  = new Command(Strings.text[66], Command.OK, 2);
    public static Command returnCommand = new Command(Strings.text[35], Command.BACK, 5);

    /**
     * Constructor.
     *
     * @param midlet <code>QuickIMMidlet</code> which creates the form
     * @param title title text
     * @param metaStoreName name of the store of the records' fields
     * @param dataStoreName name of the store of the records' data
     */
    public FileTransferForm(QuickIMMidlet midlet, String title, String metaStoreName, String dataStoreName)
    {
        super(midlet, title, metaStoreName, dataStoreName);
        // uploadCommand is only added back by setMediaForm when there is a media form.
        removeCommand(uploadCommand);
    }

    /**
     * Text callback.
     *
     * @param text text entered
     */
    public final void onText(String text)
    {
        // Action not available.
    }
    
    /**
     * Cancels the current operation and shows the viewer again.
     */
    public final void onClosed()
    {
        // cancelled is set before the progress screen stops, so a running transfer sees it on its
        // next addProgress call and aborts.
        cancelled = true;
        if (progressScreen != null)
        {
            progressScreen.stop();
            progressScreen = null;
        }
        closeStores();
        showData(returnScreen);
    }

    /**
     * Removes the progress screen.
     */
    private void dismissProgress()
    {
        if (progressScreen != null)
        {
            progressScreen.stop();
            progressScreen = null;
        }
    }

    /**
     * Shows a progress screen.
     *
     * @param message text to be displayed on the progress screen
     */
    private void showProgress(String message)
    {
        // The progress screen reports back to this form through listener.
        progressScreen = new ProgressForm(midlet, this);
        progressScreen.setGaugeLabel(message);
        progressScreen.listener = this;
        progressScreen.start();

        Display.getDisplay(midlet).setCurrent(progressScreen);
    }

    /**
     * Adds a record to the form.
     *
     * @param metadata the list of fields in the record
     * @throws Exception if a problem reading data
     */
    public final void addEntry(byte[] metadata) throws Exception
    {
        // Field order follows saveMessage: [0] source, [1] url, [2] "yes"/"no" data flag, [3] key,
        // [4] contactId, [5] contactName.
        String[] line = TextFields.split(new String(metadata, "UTF-8"), TextFields.separator);

        String entry = "";
        entry = TextFields.truncate(line[4], 9);

        // Field [3] must parse as a long or the entry is not added.
        entry = entry + " " + TextFields.format(Long.parseLong(line[3].trim()));

        // Image resource
        Image image = QuickIMMidlet.loadImage("envelope_no_msg");
        // The icon depends only on the data flag in field [2].
        if (line[2].equals("yes"))
            image = QuickIMMidlet.loadImage("history");

        append(entry, image);
    }

    /**
     * Saves a record to the storage.
     *
     * @param cacheKey final key, unique identifier
     * @param source where the data was obtained from
     * @param url requester URL
     * @param data data to be saved
     * @param contactId fifth field of the record
     * @param contactName sixth field of the record
     * @return final key
     * @throws Exception if a problem saving data
     */
    public final String saveMessage(String cacheKey, String source, String url,
            byte[] data, String contactId, String contactName) throws Exception
    {
        String id = "no";
        // cacheKey needs at least 8 characters; 4 are cut from each end, e.g. "ab__123456__cd"
        // gives "123456". This middle is later parsed as a long.
        String key = cacheKey.substring(4, cacheKey.length() - 4);

        try
        {
            // Record field values
            String entry = "";
            entry = TextFields.appendField(entry, source);
            entry = TextFields.appendField(entry, url);
            // Only non-empty data sets "yes". Empty data stores metadata alone, and downloadFile
            // then treats the entry as not downloaded.
            if (data != null && data.length > 0)
                id = "yes";
            entry = TextFields.appendField(entry, id);
            entry = TextFields.appendField(entry, key);
            entry = TextFields.appendField(entry, contactId);
            entry = TextFields.appendField(entry, contactName);
            
            // Stores are opened only after the record text is built. finally closes them even when
            // a write fails, and the exception is rethrown as is.
            openStores();
            // Save metadata.
            this.metaStore.write(cacheKey, entry.getBytes("UTF-8"));

            // Save attachment, if any.
            if (data != null && data.length > 0 )
                this.dataStore.write(cacheKey, data);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        finally
        {
            closeStores();
        }

        return cacheKey;
    }

    /**
     * Loads record metadata.
     *
     * @param itemKey identifier of the entry to be loaded
     * @return entry fields
     * @throws Exception if a problem reading metadata
     */
    public final String[] fetchFileInfo(String itemKey) throws Exception
    {
        // Metadata.
        this.metaStore = new RecordStorage(this.metaStoreName);
        // This replaces this.metaStore with a fresh instance that is closed before returning.
        this.metaStore.open();
        byte[] fileInfo = this.metaStore.read(itemKey);
        this.metaStore.close();

        return TextFields.split(new String(fileInfo, "UTF-8"), TextFields.separator);
    }

    /**
     * Callback of a file selection screen.
     *
     * @param key file identifier
     */
    public final void onFileSelected(String key)
    {
        if (key == null) return;

        // While a transfer runs, new selections only show the busy notice.
        if (busy)
        {
            showBusy();
            return;
        }

        fileKey = key;
        // The work is posted to the worker thread instead of running on the UI thread.
        WorkerThread.obtain().post(53, this, null);
    }

    /**
     * Loads the selected file, downloading and saving it if it is not stored yet.
     *
     * @return true if successful, false - otherwise
     */
    public final boolean downloadFile()
    {
        busy = true;
        cancelled = false;
        lastReportedBytes = 0;
        bytesTransferred  = 0;

        try
        {
            // Try to pull the file up from local store
            this.closeStores();
            // Stores are closed first so dataStore can be reopened fresh on this key.
            this.dataStore = new RecordStorage(this.dataStoreName);
            this.dataStore.open();

            // Local hit: no progress screen and no network access.
            if (dataStore.contains(fileKey))
            {
                // Fetch file information
                String[] fileInfo = fetchFileInfo(fileKey);
                fileName = fileInfo[1];
                fileTimestamp = Long.parseLong(fileInfo[3]);

                // Load the attachment.
                Util.collectGarbageIfLow();

                fileData = dataStore.read(fileKey);

                // A cancel during the read ends up in catch, where no alert is shown because
                // cancelled is set.
                if (cancelled)
                    throw new Exception("");

            }
            else
            {
                // Attachment not downloaded yet
                cancelled = false;

                // Show progress screen
                if (progressScreen != null) progressScreen.stop();
                progressScreen = null;
                showProgress(Strings.text[181]);
                if (progressScreen != null)
                    progressScreen.setDetail(bytesTransferred + ", bytes");

                // Fetch file information
                String[] fileInfo = fetchFileInfo(fileKey);
                String dataSource = fileInfo[0];

                // Entries saved as "local" have no remote copy to fetch, so missing data is an
                // error.
                if (dataSource.equals("local"))
                    throw new Exception("store err");

                fileName = fileInfo[1];
                fileTimestamp = Long.parseLong(fileInfo[3]);
                // this is passed as the StatusListener for the fetch.
                fileData = HttpClient.fetch(fileName, this);

                if (cancelled || fileData == null)
                    throw new Exception("");

                // Save the attachment
                saveMessage(fileKey, "net", fileName, fileData, fileInfo[4], fileInfo[5]);
                // Reloading refreshes the list's data flag, and restoreSelection keeps the user's
                // place.
                reloadEntries();
                restoreSelection();
                dismissProgress();

            }

            busy = false;

            return true;
        }
        catch (Exception ex)
        {
            // If the failure happens before fileName is set, the alert shows "[null]".
            if (!cancelled)
            {
                QuickIMMidlet.alerts.showAlert(Strings.text[38],
                        Strings.text[92]+ "\n" +
                        "[" + fileName + "]" + "\n" +
                        ex.getMessage(),AlertType.ERROR,this.midlet,this);
            }

            return false;
        }
        finally
        {
            dismissProgress();
            busy = false;
            this.closeStores();
        }
    }

    /**
     * Shows loaded data on a <code>ContentViewer</code> instance.
     */
    public final void onAccept()
    {
        // The viewer is shown only after a successful load.
        if (downloadFile())
        {
            Util.collectGarbageIfLow();
            showData(viewer);
        }
    }

    /**
     * Initiates the background task.
     */
    public final void requestUpload()
    {
        WorkerThread.obtain().post(54, this, null);
    }

    /**
     * Uploads the file if it has no URL yet and returns to the previous form.
     */
    public final void uploadFile()
    {
        busy = true;
        cancelled = false;

        Exception repostError = null;

        try
        {
            cancelled = false;

            // Show progress screen
            if (progressScreen != null) progressScreen.stop();
            progressScreen = null;
            showProgress(Strings.text[16]);

            boolean skipUpload = false;

            // Only an empty, non-null fileName leaves skipUpload false, and only then can an
            // upload happen.
            if (fileName == null || fileName.length() > 0)
                skipUpload = true;


            long currentTime   = System.currentTimeMillis();
            long fileTimestampMax = 889032704;
            // The age is measured from fileTimestamp, read from field [3]. Files older than
            // fileTimestampMax milliseconds skip the upload.
            long fileAge       = (currentTime - fileTimestamp);
            if (cancelled)
                throw new Exception("");

            if (!skipUpload && fileAge <= fileTimestampMax)
            {
                // The file has no URL yet, so upload it.
                String destinationURL = QuickIMMidlet.getServerUrl(false) + MediaUploadScreen.uploadUrl;
                byte[] url = HttpUploader.upload(destinationURL, fileData, contentType,
                        fileKey + fileExtension);
                // A null reply leaves fileName empty.
                fileName = url == null ? "" : new String(url);

                // Save the record again under a new key with the returned URL.
                String[] fileInfo = fetchFileInfo(fileKey);
                // The record is re-saved as "local" under a new id with the returned URL. The old
                // record is not removed here.
                fileKey = Util.newId();
                try
                {
                    saveMessage(fileKey, "local", fileName, fileData, fileInfo[4], fileInfo[5]);
                }
                catch (Exception ex2)
                {
                    // A save failure is held back so the media form still gets the URL before the
                    // error alert appears.
                    repostError = ex2;
                }
            }

            // Pass the URL to the message form if we came from one
            if (mediaForm != null)
            {
                // The media form is used once and then cleared.
                mediaForm.showText(fileName);
                mediaForm.activate();
                mediaForm = null;
            }
            else
            {
                // Otherwise just return to the form we were on before
                showForm();
            }

            if (repostError != null)
                throw repostError;

        }
        catch (Exception ex)
        {
            if (!cancelled)
            {
                QuickIMMidlet.alerts.showAlert(Strings.text[38],
                        Strings.text[182] + "\n" +
                        ex.getMessage(), AlertType.ERROR, this.midlet, this);
            }

            return;
        }
        finally
        {
            dismissProgress();
            busy = false;
            closeStores();
        }

    }

    /**
     * Shows this form and dismisses it in the base class.
     */
    public final void goBack()
    {
        showForm();
        super.dismiss();
    }

    /**
     * Saves the message form to return the result to.
     *
     * @param form message form, or null
     */
    public final void setMediaForm(MediaSendForm form)
    {
        mediaForm = form;
        if (mediaForm != null)
        {
            removeCommand(uploadCommand);
            // Removing before adding keeps the command from being added twice.
            addCommand(uploadCommand);
        }
    }

    /**
     * Callback from a widget.
     *
     * @param command the command the user selected
     * @param d the screen where the command was invoked
     */
    public void commandAction(Command command, Displayable d)
    {
        // Confirm cancels the transfer; any other command returns to the progress screen or the
        // viewer. The event then also falls through to the block below.
        if (d == midlet.confirmScreen)
        {
            if (command == midlet.confirmCommand)
                onClosed();
            else
                if (progressScreen != null)
                    Display.getDisplay(midlet).setCurrent(progressScreen);
                else
                    showData(returnScreen);
        }

        if (d != viewer)
        {
            super.commandAction(command, d);
            if (command == uploadCommand)
            {
                // From the list, the selected entry is downloaded on the worker thread, then a
                // refresh is posted.
                fileKey = getSelectedKey();
                WorkerThread.obtain().post(57, this, null);
            }
        }
        else
        {
            if (command == uploadCommand)
            {
                requestUpload();
            }
            else if (command == closeCommand)
            {
                goBack();
            }
            else if (command == returnCommand)
            {
                showForm();
            }
        }
    }

    /**
     * Makes this form the current screen.
     */
    public final void showForm()
    {
        Display display = Display.getDisplay(midlet);
        display.setCurrent(this);
    }

    /**
     * Shows file contents on the screen.
     *
     * @param file <code>ContentViewer</code> instance
     */
    public final void showData(ContentViewer file)
    {
        // Upload is offered only when a media form is waiting. Removing it first keeps it from
        // appearing twice.
        file.removeCommand(uploadCommand);
        if (mediaForm != null)
            file.addCommand(uploadCommand);
        file.addCommand(closeCommand);
        file.addCommand(returnCommand);
        file.setCommandListener(this);

        try
        {
            file.show(this, fileData);
        }
        catch (Exception ex)
        {
            QuickIMMidlet.alerts.showAlert(Strings.text[38], 
                                Strings.text[198] + " (" + fileData.length + ")" + "\n" + ex,
								AlertType.ERROR,this.midlet,this);
        }
    }

    /**
     * Update the byte count in the <code>ProgressForm</code> element.
     *
     * @param byteCount number of byte to be added
     * @return true to go on, false if the user cancelled the operation
     */
    public final boolean addProgress(int byteCount)
    {
        bytesTransferred += byteCount;

        if (progressScreen != null)
            progressScreen.setDetail(bytesTransferred + ", bytes");

        // onClosed sets cancelled, so the transfer is told to stop.
        if (cancelled)
        {
            return false;
        }

        // The user is asked whether to continue every 150 * 1000 bytes, e.g. at 150000 and 300000.
        // While the prompt is up, lastReportedBytes is not advanced and the transfer keeps going.
        if (bytesTransferred >= lastReportedBytes + 150 * 1000)
        {
            if (midlet.confirmScreen.isShown())
            {
                return true;
            }

            lastReportedBytes = bytesTransferred;
            midlet.showConfirm(Strings.text[18],
				  Strings.text[199],
				  this);
            midlet.notifyUser();
        }

        return true;
    }
}
