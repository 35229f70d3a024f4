/*
 * Coordinates app upgrade checks and the download of the upgrade package on top of the Prome SDK.
 * initialize must run first: it stores the HTTP client, check policy factory and prompt handler,
 * builds the download executor and notification shower, and registers the handler's lifecycle
 * callback. Until then, the check, download, notify and cancel methods return without effect, and
 * isPrompting returns false. The check methods cancel the check still reachable through a weak
 * reference, then start and track a new CheckProcess. downloadUpgrade reuses or discards a saved
 * download record and runs a task keyed by URL. Its listener drives notifications, prompts and
 * local broadcasts, checking the finished file's MD5 against the stored upgrade info.
 */
package unnamed;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanvitor.android.sdk.prome.Prome;
import com.lanvitor.android.sdk.prome.check.CheckListener;
import com.lanvitor.android.sdk.prome.check.CheckPolicyFactory;
import com.lanvitor.android.sdk.prome.check.CheckProcess;
import com.lanvitor.android.sdk.prome.download.DownloadListener;
import com.lanvitor.android.sdk.prome.download.FileDownloadExecutor;
import com.lanvitor.android.sdk.prome.download.FileDownloadRunnable;
import com.lanvitor.android.sdk.prome.impl.DfcPushUpgradePolicy;
import com.lanvitor.android.sdk.prome.model.FileDownloadModel;
import com.lanvitor.android.sdk.prome.model.UpgradeInfo;
import com.lanvitor.android.sdk.prome.notification.NotifyShower;
import com.lanvitor.android.sdk.prome.prompt.DefaultPromptActivity;
import com.lanvitor.android.sdk.prome.prompt.PromptHandler;
import com.lanvitor.android.sdk.prome.prompt.PromptStrategy;
import com.lanvitor.android.sdk.prome.utils.FileUtils;
import com.lanvitor.android.sdk.prome.utils.MD5;
import com.lanvitor.android.sdk.prome.utils.PlatformUtils;
import com.lanvitor.android.sdk.prome.utils.PromeLog;
import com.lanvitor.android.sdk.prome.utils.PromeUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import okhttp3.OkHttpClient;

/**
 * 对外提供的接口类
 */

public class UpgradeController {
    public Context context;
    public NotifyShower notifyShower;

    public FileDownloadExecutor downloadExecutor;

    public CheckPolicyFactory checkPolicyFactory;
    /**
     * Held weakly, so a finished check can be collected; a new check cancels the old one only
     * while it is still reachable.
     */
    public WeakReference<CheckProcess> checkProcess;
    public PromptHandler promptHandler;

    public boolean initialized = false;                    // flag: UpgradeController是否初始化

    /**
     * Keys are download URLs; an entry blocks a second download of the same URL until the listener
     * removes it on pause or finish.
     */
    public WeakHashMap<String, FileDownloadRunnable> downloadTasks
            = new WeakHashMap<>();

    public OkHttpClient httpClient;

    public void initialize(Application application, CheckPolicyFactory checkPolicyFactory, PromptHandler promptHandler, OkHttpClient httpClient) {
        this.httpClient = httpClient;
        this.context = application;
        this.checkPolicyFactory = checkPolicyFactory;
        this.promptHandler = promptHandler;
        this.downloadExecutor = new FileDownloadExecutor();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notifyShower = new NotifyShower(0, context, notificationManager);
        // Runs before initialized becomes true; it needs only promptHandler, which is already set
        // above.
        registerLifecycleCallback(application);
        initialized = true;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 是否正在提示升级
     */
    public boolean isPrompting() {
        return initialized && promptHandler != null && promptHandler.isPrompting();
    }

    /**
     * 通知下载完成
     */
    public void notifyDownloadComplete(String filePath) {
        if (initialized) {
            notifyShower.onComplete(filePath);
            // The toast uses Prome.getContext() rather than the stored context.
            Toast.makeText(Prome.getContext(), "更新已下载，点击通知栏安装", Toast.LENGTH_SHORT).show();
        }
    }

    public void setCheckPolicyFactory(CheckPolicyFactory checkPolicyFactory) {
        this.checkPolicyFactory = checkPolicyFactory;
    }

    /**
     * 检查升级
     */
    public void checkUpgrade(boolean forceCheck) {
        // A missing policy factory makes this a no-op even after initialize.
        if (!initialized || checkPolicyFactory == null) {
            return;
        }

        // Cancelling the previous check before starting a new one keeps only the newest check
        // running.
        if (checkProcess != null && checkProcess.get() != null) {
            checkProcess.get().cancelCheck();
        }

        // forceCheck and the configured prompt handler both go into the PromptStrategy that
        // decides how a found upgrade is shown.
        CheckProcess checkProcess = new CheckProcess(checkPolicyFactory.create(), new PromptStrategy(forceCheck, promptHandler));
        checkProcess.checkUpgrade();

        this.checkProcess = new WeakReference<>(checkProcess);
    }

    /**
     * 检查升级
     */
    public void checkUpgradeWithListener(CheckListener checkListener) {
        if (!initialized || checkPolicyFactory == null) {
            return;
        }

        if (checkProcess != null && checkProcess.get() != null) {
            checkProcess.get().cancelCheck();
        }

        // Results go to the caller's listener instead of a PromptStrategy.
        CheckProcess checkProcess = new CheckProcess(checkPolicyFactory.create(), checkListener);
        checkProcess.checkUpgrade();

        this.checkProcess = new WeakReference<>(checkProcess);
    }

    /**
     * 检查升级
     */
    public void checkUpgradeFor(boolean forceCheck, String bizType) {
        if (!initialized || checkPolicyFactory == null) {
            return;
        }

        if (checkProcess != null && checkProcess.get() != null) {
            checkProcess.get().cancelCheck();
        }

        // bizType is handed to the factory, which picks the policy for that business type.
        CheckProcess checkProcess = new CheckProcess(checkPolicyFactory.create(bizType), new PromptStrategy(forceCheck, promptHandler));
        checkProcess.checkUpgrade();

        this.checkProcess = new WeakReference<>(checkProcess);
    }

    /**
     * Needs no policy factory, since the policy is built from the pushed JSON; prompting is not
     * forced.
     */
    public void checkPushUpgrade(String jsonString) {
        if (!initialized) {
            return;
        }
        if (checkProcess != null && checkProcess.get() != null) {
            checkProcess.get().cancelCheck();
        }

        CheckProcess checkProcess = new CheckProcess(new DfcPushUpgradePolicy(jsonString), new PromptStrategy(false, promptHandler));
        checkProcess.checkUpgrade();

        this.checkProcess = new WeakReference<>(checkProcess);
    }

    /**
     * 下载升级文件
     * 1、根据信息文件，检查下载文件是否存在，是否已经下载了一部分
     * 2、启动下载任务
     */
    public void downloadUpgrade(final String url, final boolean installSelf) {
        if (!initialized) {
            return;
        }

        // Skips the download while a task for this URL is still registered.
        if (downloadTasks.get(url) != null) {
            // 避免重复任务
            return;
        }

        FileDownloadModel downloadModel = new FileDownloadModel();
        downloadModel.setUrl(url);
        downloadModel.setFileName(FileUtils.generateFileName(url));
        downloadModel.setPath(FileUtils.getDefaultSaveRootPath());

        // The fresh model's info file path finds any record saved by an earlier attempt for the
        // same URL.
        FileDownloadModel localModel = PromeUtils.getDownloadModelFromLocal(downloadModel.getInfoFilePath());

        // For a record with status 2, the saved file is checked against the stored MD5. A match
        // installs it and returns. A mismatch cancels the notification and deletes the files, and
        // a missing file or upgrade info also deletes them. In every case that does not install,
        // localModel is then set to null so the fresh model is used.
        if (localModel != null && localModel.getStatus() == 2) {
            // 检查已经下载的文件
            String downloadFilePath = localModel.getTargetFilePath();
            File file = new File(downloadFilePath);

            UpgradeInfo upgradeInfo = PromeUtils.getUpgradeInfoFromLocal(FileUtils.getUpgradeFilePath());
            if (file.exists() && upgradeInfo != null) {
                if (MD5.checkMD5(upgradeInfo.getFileMd5(), file)) {
                    PlatformUtils.installApk(Prome.getContext(), file);
                    return;
                } else {
                    notifyShower.onCancel();
                    PromeUtils.deleteDownloadFiles(downloadModel);
                }

            } else {
                PromeUtils.deleteDownloadFiles(downloadModel);
            }

            localModel = null;
        }

        // For example, a saved record with status 1 is reused as is, while no record or a
        // discarded one means downloadModel is used.
        FileDownloadModel modelUsed = localModel != null ? localModel : downloadModel;
        FileDownloadRunnable downloadRunnable = new FileDownloadRunnable(httpClient, modelUsed, new DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long currentLength, long totalLength) {
                notifyShower.updateNotification(currentLength, totalLength);
                Intent intent = new Intent(DefaultPromptActivity.DOWNLOAD_ACTION);
                intent.putExtra(DefaultPromptActivity.EXT_DOWNLOAD_ACTION_TYPE, DefaultPromptActivity.DOWNLOAD_ACTION_PROGRESS);
                intent.putExtra(DefaultPromptActivity.EXT_DOWNLOAD_PROGRESS, (int) currentLength);
                intent.putExtra(DefaultPromptActivity.EXT_DOWNLOAD_TOTAL, (int) totalLength);
                LocalBroadcastManager.getInstance(Prome.getContext()).sendBroadcast(intent);
            }

            // Reasons 2 and 6 pause the notification and show a network prompt. Reason 4 shows
            // only the no-space prompt and leaves the notification as it was. Any other reason
            // marks the notification failed, and reason 3 gets a network message. Every case then
            // drops the URL so downloadUpgrade can start it again.
            @Override
            public void onPause(int reason) {
                PromeLog.i("Downloading pause->" + reason);
                if (reason == 2) {
                    //如果是由于not wifi的原因，需要模拟暂停状态
                    notifyShower.onPause();
                    promptHandler.showWifiChangePrompt();
                } else if (reason == 6) {
                    notifyShower.onPause();
                    promptHandler.showConnectedNetworkErrorPrompt();
                } else if (reason == 4) {
                    promptHandler.showNoSpacePrompt();
                } else {
                    notifyShower.onFail();
                    if (reason == 3) {
                        promptHandler.showErrorMsg("网络异常，请检查网络继续下载", false);
                    } else {
                        promptHandler.showErrorMsg("下载中断", false);
                    }
                }

                downloadTasks.remove(url);
            }

            @Override
            public void onFinish(String filePath) {
                // The task is removed first, so the URL can be downloaded again whatever the
                // outcome below.
                downloadTasks.remove(url);

                PromeLog.i("Download finish->" + filePath);
                File file = new File(filePath);

                UpgradeInfo upgradeInfo = PromeUtils.getUpgradeInfoFromLocal(FileUtils.getUpgradeFilePath());

                // Without saved upgrade info the file cannot be checked, so this returns without
                // notification or broadcast.
                if (upgradeInfo == null) {
                    return;
                }
                if (!MD5.checkMD5(upgradeInfo.getFileMd5(), file)) {
                    // 文件完整性校验未通过
                    notifyShower.onCancel();
                    // Files are located through a model rebuilt from the upgrade info, not through
                    // the model used for the download.
                    PromeUtils.deleteDownloadFiles(PromeUtils.create(upgradeInfo));
                    // With upgrade strategy 1, the upgrade prompt is shown again right after the
                    // error; other strategies get only the error, with its flag set to true.
                    if (upgradeInfo.getUpgradeStrategy() == 1) {
                        promptHandler.showErrorMsg("文件校验不匹配，请重新下载", false);
                        promptHandler.showUpgradePrompt(upgradeInfo);
                    } else {
                        promptHandler.showErrorMsg("文件校验不匹配，请尝试重新下载", true);
                    }
                    return;
                } else {
                    // The finished path is saved into the stored upgrade info before the
                    // notification and broadcast announce it.
                    saveFinishPath(upgradeInfo, filePath);
                    notifyShower.onComplete(filePath);
                    broadcastFile(filePath);
                }

            }

            public final void broadcastFile(String filePath) {
                Intent intent = new Intent(DefaultPromptActivity.DOWNLOAD_ACTION);
                intent.putExtra(DefaultPromptActivity.EXT_DOWNLOAD_ACTION_TYPE, DefaultPromptActivity.DOWNLOAD_ACTION_FINISH);
                intent.putExtra(DefaultPromptActivity.EXT_DOWNLOAD_FILE, filePath);
                LocalBroadcastManager.getInstance(Prome.getContext()).sendBroadcast(intent);
            }

            public final void saveFinishPath(UpgradeInfo upgradeInfo, String filePath) {
                upgradeInfo.setLocalFinishFilePath(filePath);
                PromeUtils.saveLocal(upgradeInfo, FileUtils.getUpgradeFilePath());
            }
        }, installSelf);

        downloadExecutor.execute(downloadRunnable);
        // The task is registered after it has been handed to the executor.
        downloadTasks.put(url, downloadRunnable);
    }

    /**
     * 检查升级，使用外部PromptHandler 处理弹窗
     */
    public void checkUpgradeWithHandler(PromptHandler mPromptHandler) {
        // Always forces prompting through the given handler; this check is neither tracked nor
        // cancels the current one, so it can run alongside another check.
        if (!initialized || checkPolicyFactory == null) {
            return;
        }
        CheckProcess checkProcess = new CheckProcess(checkPolicyFactory.create(), new PromptStrategy(true, mPromptHandler));
        checkProcess.checkUpgrade();
    }

    public void cancelDownload() {
        if (initialized) {
            // Only the notification is changed here; the task entry in downloadTasks is left as it
            // is.
            notifyShower.onCancel();
        }
    }

    public final void registerLifecycleCallback(Application application) {
        // Registers only when the handler supplies a callback, and does not check initialized.
        if (promptHandler != null && promptHandler.getLifecycleCallback() != null) {
            application.registerActivityLifecycleCallbacks(promptHandler.getLifecycleCallback());
        }
    }

}
