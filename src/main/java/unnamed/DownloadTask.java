/*
 * Main-thread polling loop for the upgrade prompt. Each run reads the saved upgrade info and its
 * download record from local files, updates the progress bar and percentage, and shows or hides
 * the notification hint. It then reschedules itself every 500 ms. execute starts the loop and
 * cancelTask stops it. The activity is held weakly, so a finishing or collected screen also ends
 * the loop.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvitor.android.sdk.prome.model.FileDownloadModel;
import com.lanvitor.android.sdk.prome.model.UpgradeInfo;
import com.lanvitor.android.sdk.prome.prompt.DefaultPromptActivity;
import com.lanvitor.android.sdk.prome.utils.FileUtils;
import com.lanvitor.android.sdk.prome.utils.PlatformUtils;
import com.lanvitor.android.sdk.prome.utils.PromeUtils;

import java.lang.ref.WeakReference;

/**
 * While the download panel is shown, refreshes it from the saved download state (progress
 * broadcasts are missed while the screen is stopped), and shows the notification hint when the
 * download can't be followed from the notification.
 */
public class DownloadTask implements Runnable {
    public static final long REFRESH_INTERVAL = 500;

    /**
     * Weak so the pending callback does not keep a closed activity alive.
     */
    public final WeakReference<DefaultPromptActivity> activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checked at the start of each run, so a run already dequeued exits after cancelTask.
     */
    public volatile boolean cancelled;

    public DownloadTask(DefaultPromptActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public void execute() {
        handler.post(this);
    }

    public void cancelTask(boolean mayInterrupt) {
        // mayInterrupt is ignored: cancelling only sets the flag and removes pending callbacks.
        cancelled = true;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        DefaultPromptActivity inst = activity.get();
        // Returning without reposting ends the loop for good.
        if (cancelled || inst == null || inst.isFinishing()) {
            return;
        }
        UpgradeInfo upgradeInfo = PromeUtils.getUpgradeInfoFromLocal(FileUtils.getUpgradeFilePath());
        FileDownloadModel model = upgradeInfo == null ? null
                : PromeUtils.getDownloadModelFromLocal(PromeUtils.create(upgradeInfo).getInfoFilePath());
        // A zero total would divide by zero in the percentage, so the views keep their old values
        // until the size is known.
        if (model != null && model.getTotal() > 0) {
            ProgressBar progressBar = DefaultPromptActivity.getProgressBar(inst);
            if (progressBar != null) {
                progressBar.setMax((int) model.getTotal());
                progressBar.setProgress((int) model.getSoFar());
            }
            TextView progressText = DefaultPromptActivity.getProgressText(inst);
            if (progressText != null) {
                // Float division, then truncation: 1536 of 4096 bytes gives 37.5, shown as 37%.
                progressText.setText((int) (model.getSoFar() * 100f / model.getTotal()) + "%");
            }
        }
        // The hint shows only for an optional upgrade with notifications off, when the user cannot
        // follow the download from the notification.
        boolean hint = !DefaultPromptActivity.isForceUpgradeFor(inst) && !PlatformUtils.isNotificationEnabled(inst);
        DefaultPromptActivity.setViewVisibilityFor(inst, DefaultPromptActivity.getDownloadNotificationHint(inst),
                hint ? View.VISIBLE : View.GONE);
        handler.postDelayed(this, REFRESH_INTERVAL);
    }
}
