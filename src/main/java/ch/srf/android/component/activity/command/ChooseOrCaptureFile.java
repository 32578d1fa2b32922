/*
 * Opens the system chooser with a file picker plus photo and video capture, once the camera and
 * storage permissions are granted, and hands the chosen or captured URIs to a ResultReceiver.
 * launch starts the ResultDelegate and checks the permissions under id 2. While they are missing,
 * it leaves a retry callback that the delegate runs when a granted event with that id arrives.
 * Once they are granted, it asks for result code 1 and the superclass launches the chooser built
 * in buildIntent, which registers the image and video captures with the delegate. The delegate
 * turns the result into a URI, passes it to the receiver and resets all its state.
 */
package ch.srf.android.component.activity.command;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.R;
import ch.srf.android.component.util.MediaCapture;
import ch.srf.android.core.activity.command.ActivityCommand;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.AbstractLifeCycleHelper;
import ch.srf.android.core.helper.PermissionHelper;
import ch.srf.android.core.util.ArrayUtils;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.StringResource;
import ch.srf.android.core.util.Toaster;

public class ChooseOrCaptureFile extends ActivityCommand {

    private PermissionHelper allPermissions;

    private CaptureMedia takePhoto;

    private CaptureMedia takeVideo;

    private final ResultDelegate resultDelegate;

    public ChooseOrCaptureFile(@NonNull ResultReceiver resultReceiver) {
        takePhoto = new CaptureMedia(MediaCapture.MediaType.IMAGE);
        takeVideo = new CaptureMedia(MediaCapture.MediaType.VIDEO);
        allPermissions = new PermissionHelper(new String[]{Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        resultDelegate = new ResultDelegate(resultReceiver);
    }

    @Override
    public boolean launch(Context context) {
        // A pending retry means the delegate is already running; the granted event clears the
        // callback before it relaunches, so a retry starts the delegate again.
        if (!resultDelegate.isWaiting()) {
            resultDelegate.start(context);
            allPermissions.setContext(context);
        }
        if (allPermissions.check(2)) {
            // Request code 1 is what ResultDelegate.onActivityResult matches.
            forResult(1);
            return super.launch(context);
        } else {
            // launch waits for permissions to be granted and retries
            resultDelegate.wait(() -> ChooseOrCaptureFile.this.launch(context));
            // Reports success while the launch is still waiting for the permission answer.
            return true;
        }
    }

    @Override
    protected Intent buildIntent(Context context) {
        Pair<Intent, MediaCapture> p;
        // Options are added in this order: photo, then video, then the picker. A capture whose
        // MediaCapture failed is left out; for example, a failed photo leaves [video intent,
        // picker intent].
        Intent[] initialIntents = new Intent[0];
        if (null != (p = takePhoto.buildIntentAndMediaCapture(context))) {
            initialIntents = ArrayUtils.add(initialIntents, p.first);
            resultDelegate.setImageCapture(p.second);
        }
        if (null != (p = takeVideo.buildIntentAndMediaCapture(context))) {
            initialIntents = ArrayUtils.add(initialIntents, p.first);
            resultDelegate.setVideoCapture(p.second);
        }
        Intent filePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        filePickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        filePickerIntent.setType("*/*");
        initialIntents = ArrayUtils.add(initialIntents, filePickerIntent);
        Intent t = new Intent(Intent.ACTION_CHOOSER);
        t.putExtra(Intent.EXTRA_INTENT, filePickerIntent);
        t.putExtra(Intent.EXTRA_TITLE, new StringResource(R.string.file_chooser_title).compile(context));
        t.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
        return t;
    }

    /**
     * Gets a one-element array with the URI, or an empty array when nothing was chosen or a
     * permission was denied.
     */
    public interface ResultReceiver {
        void onReceiveResult(Uri[] results);
    }

    /**
     * Links this command to activity results and to permission events on the event bus, and holds
     * the retry callback and the captures of the current launch until onFinish.
     */
    static class ResultDelegate extends AbstractLifeCycleHelper implements EventBus.Consumer {

        @NonNull
        private ResultReceiver resultReceiver;

        private EventBus eventBus;

        /**
         * A non-null callback means a launch is waiting for permissions; isWaiting depends on
         * this.
         */
        private Runnable callback;

        private MediaCapture imageCapture, videoCapture;

        ResultDelegate(@NonNull ResultReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
            eventBus = new EventBus(this);
        }

        public void setImageCapture(MediaCapture imageCapture) {
            this.imageCapture = imageCapture;
        }

        public void setVideoCapture(MediaCapture videoCapture) {
            this.videoCapture = videoCapture;
        }

        /**
         * Needs an activity context; also attaches the event bus so permission events reach
         * onEventBusEvent.
         */
        void start(Context context) {
            setContext(ContextUtil.requireActivity(context));
            eventBus.attach();
        }

        void stop() {
            setContext(null);
            eventBus.detach();
            callback = null;
            imageCapture = null;
            videoCapture = null;
        }

        /**
         * Overloads Object.wait with a Runnable parameter; it only stores the retry and does not
         * block.
         */
        public void wait(Runnable callback) {
            this.callback = callback;
        }

        public boolean isWaiting() {
            return null != callback;
        }

        @Override
        protected void onActivityResult(Intent data) {
            // A missing request code reads as -1, so unrelated results skip this branch but still
            // go to super.
            if (1 == data.getIntExtra("param.core.requestCode", -1)) {
                Uri uri = data.getData();
                // The picker's data URI wins, then the video capture's result, then the image
                // capture's result.
                if ((null == uri) & (null != videoCapture)) {
                    uri = videoCapture.getResult(data).getUri();
                }
                if ((null == uri) && (null != imageCapture)) {
                    uri = imageCapture.getResult(data).getUri();
                }
                // Also runs when every source gave null, which sends an empty array.
                onFinish(uri);
            }
            super.onActivityResult(data);
        }

        @Override
        public void onEventBusEvent(EventBus.Event event) {
            switch (event.getName()) {
                case "event.core.activity.permissionDenied":
                    // Id 2 matches the permission check in launch. Only a launch still waiting
                    // ends here: each denied permission of the request brings its own event.
                    if (2 == event.getId() && isWaiting()) {
                        // stop, we can't work without permission
                        new Toaster(getContext()).show(R.string.file_chooser_permission_denied);
                        onFinish(null);
                    }
                    break;
                case "event.core.activity.permissionGranted":
                    if (2 == event.getId()) {
                        // relaunch from scratch, once: each granted permission of the request
                        // brings its own event
                        if (null != callback) {
                            Runnable relaunch = callback;
                            callback = null;
                            relaunch.run();
                        }
                    }
                    break;
            }
        }

        void onFinish(@Nullable Uri uri) {
            // The receiver always gets an array, never null; stop runs after it so the delegate is
            // reset for the next launch.
            Functions.uncheckedException(() -> resultReceiver.onReceiveResult(null != uri ? new Uri[]{uri} : new Uri[0]));
            stop();
        }
    }
}
