/*
 * Shows a live camera viewfinder on a form and takes a JPEG snapshot at one of two sizes. The
 * constructor starts a thread that builds the viewfinder, and each capture command starts another
 * thread. Both threads go through run(), which tells them apart by comparing the running thread
 * with startFinderThread. A finished capture is reported by calling the outer listener with a null
 * command, and the listener then reads photoData.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * This class displays camera capture and takes picture.
 * It will be used by other class inside application.
 */
public final class CameraForm extends Form implements CommandListener, Runnable {

    private Command captureSmallCommand;
    private Command captureMediumCommand;
    /**
     * Set on the UI thread in commandAction and read by the capture thread in capturePhoto.
     */
    private String captureOptions;

    private Command cancelCommand;
    private Player player = null;
    private VideoControl videoControl = null;
    /**
     * Filled only by a successful capture, so it is null until then.
     */
    public byte[] photoData = null;
    private CommandListener listener;
    private AppController errorHandler;
    /**
     * run() compares the running thread against this one to choose viewfinder setup over capture.
     */
    private Thread startFinderThread;

    public CameraForm(CommandListener listener, AppController errorHandler) {
        super("Take a picture");

        this.listener = listener;
        this.errorHandler = errorHandler;
        captureSmallCommand = new Command("Capture Small", Command.ITEM, 1);
        captureMediumCommand = new Command("Capture Medium", Command.ITEM, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);

        addCommand(captureSmallCommand);
        addCommand(captureMediumCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        
        // start the viewfinder
        startFinderThread = new Thread(this);
        startFinderThread.start();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == captureSmallCommand) {
            // Asks the camera for a 160x120 JPEG, which getSnapshot receives as its options
            // string.
            captureOptions = "encoding=jpeg&width=160&height=120";
            // This thread is not startFinderThread, so run() sends it to capturePhoto.
            Thread startCapturePhotoThread = new Thread(this);
            startCapturePhotoThread.start();
        }
        if (c == captureMediumCommand) {
            captureOptions = "encoding=jpeg&width=320&height=240";
            Thread startCapturePhotoThread = new Thread(this);
            startCapturePhotoThread.start();
            return;
        }
        if (c == cancelCommand) {
            if (player != null) {
                player.close();
            }
            // The original Cancel command is passed on so the listener can tell cancelling apart
            // from a capture, which it gets as a null command.
            listener.commandAction(c, d);
        }
    }

    // Start the viewfinder
    private void startViewfinder() {
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            player.prefetch();
            // The player is realized and prefetched first so that the camera control is ready to
            // be fetched here.
            videoControl = (VideoControl) player.getControl("VideoControl");
            Item viewfinderItem = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
            viewfinderItem.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            append(viewfinderItem);
            StringItem viewfinderLabel = new StringItem("", "View finder");
            viewfinderLabel.setLayout(Item.LAYOUT_CENTER);
            append(viewfinderLabel);
            player.start();
        } catch (Exception e) {
            // After a failure, videoControl may still be null, so a later capture fails and
            // reports its own error.
            errorHandler.showError("Unable to initialize camera. " + e.toString());
            return;
        }
    }

    // Capture photo in selected size and halts further preview
    private void capturePhoto() {
        try {
            photoData = videoControl.getSnapshot(captureOptions);
            // free player resources
            player.deallocate();
            // Closing the player ends the live preview, so the form shows no viewfinder after a
            // capture.
            player.close();
        } catch (Exception e) {
            errorHandler.showError("Error capturing photo. " + e.toString());
            return;
        }
        // A null command tells the listener that photoData now holds the snapshot.
        listener.commandAction(null, this);
    }

    // A capture waits for the viewfinder thread to finish setting up the camera.
    public final synchronized void run() {
        if (Thread.currentThread() == startFinderThread) {
            startViewfinder();
        } else {
            capturePhoto();
        }
    }
}
