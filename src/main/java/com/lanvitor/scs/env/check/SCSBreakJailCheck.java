/*
 * Checks at startup whether the running app's package name and signing certificate are in the
 * allow-lists of SCSSignInfoMap, sends one tracking event through BuryUtils for each failed check,
 * and passes the package, signature and root results to a ResultProcess. The default ResultProcess
 * registers activity lifecycle callbacks in its constructor and afterwards blocks each newly
 * created activity with a dialog that ends the process when a check failed. checkEnv is separate:
 * it only reports a VPN or a non-direct proxy as an event and blocks nothing.
 */
package com.lanvitor.scs.env.check;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import com.lanvitor.scs.common.BuryUtils;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class SCSBreakJailCheck {

    public static SCSBreakJailCheck instance;

    /**
     * Created on the first call and reused on every later call.
     */
    public static SCSBreakJailCheck getInstance() {
        if (instance == null) {
            instance = new SCSBreakJailCheck();
        }
        return instance;
    }

    /**
     * Hashes the bytes with MD5 and writes each of the 16 digest bytes as two lowercase hex
     * digits, giving a 32-character string; for example, byte 0x0A becomes "a" and is padded to
     * "0a".
     */
    public final String md5Hex(byte[] toDig) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        md.update(toDig);
        byte[] byteArray = md.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            // Masking with 0xFF maps the signed byte into 0..255, so (byte)-1 prints as "ff" and
            // not "ffffffff"; values below 16 print as one digit and need the leading zero.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            } else {
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        }
        return md5StrBuff.toString();
    }

    /**
     * Only the first certificate is hashed; any failure, such as an unknown package or an empty
     * signatures array, is printed and gives null, which isSignLegal treats as illegal.
     */
    public final String getSignatureMd5(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            byte[] cert = packageInfo.signatures[0].toByteArray();
            return md5Hex(cert);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * @param context 宿主context
     */
    public void init(Application context) {
        // The DefaultResultProcess is built here, so its lifecycle callbacks are registered before
        // init below delivers the results.
        init(context, new DefaultResultProcess(context));
    }

    /**
     * @param context 宿主context
     */
    public void init(Context context, ResultProcess resultProcess) {
        String curPackageName = context.getPackageName();
        String sign = getSignatureMd5(context, curPackageName);
        boolean isLegalPkg = SCSSignInfoMap.isPkgLegal(curPackageName);
        boolean isLegalSign = SCSSignInfoMap.isSignLegal(sign);
        // Each failed check sends its own event, so an app that fails both checks sends two
        // events.
        if (!isLegalPkg) {
            Map<String, Object> map = new HashMap<>();
            map.put("package", curPackageName);
            BuryUtils.addBury(context, "SCS_APP_PACKAGE_INVALID", map);
        }
        if (!isLegalSign) {
            Map<String, Object> map = new HashMap<>();
            map.put("sign", sign);
            BuryUtils.addBury(context, "SCS_APP_SIGN_INVALID", map);
        }

        // The root check runs only when a handler is given; with null, only the tracking events
        // are sent.
        if (resultProcess != null) {
            boolean inRoot = SCSRootCheck.isInRoot();
            resultProcess.onResult(isLegalPkg, isLegalSign, inRoot);
        }
    }

    public void checkEnv(Context context) {
        Map<String, Object> vpnAndProxy = new HashMap<>();
        if (CheckUtils.isVpnConnected()) {
            vpnAndProxy.put("vpn", true);
        }
        String proxyHost = CheckUtils.getProxyInfo();
        // A value of "DIRECT" means no proxy; any other value, null included, is recorded under
        // "proxy".
        if (!"DIRECT".equals(proxyHost)) {
            vpnAndProxy.put("proxy", proxyHost);
        }
        // The event is sent only when at least one of "vpn" or "proxy" was recorded.
        if (!vpnAndProxy.isEmpty()) {
            BuryUtils.addBury(context, "SCS_DEVICE_ENV_WARNING", vpnAndProxy);
        }
    }

    /**
     * Holds the latest results and reacts to them from the lifecycle callback registered on the
     * Application in the constructor.
     */
    public static class DefaultResultProcess implements ResultProcess {

        /**
         * Until onResult runs, both legal flags are false, so an activity created before then
         * would get the signature warning; init delivers results right after construction to close
         * that window.
         */
        public boolean packageLegal = false;
        public boolean signLegal = false;
        public boolean rootDetected = false;

        public DefaultResultProcess(Application application) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    if (!packageLegal || !signLegal || rootDetected) {
                        if (isFilterActivity(activity)) {
                            return;
                        }
                        // An allowed root device suppresses the dialog whatever the other results
                        // are: with rootDetected true, isAllowRootDevice true and signLegal false,
                        // the method returns without a warning.
                        if (rootDetected && isAllowRootDevice()) {
                            return;
                        }
                        // Only one message is shown, by priority: signature first, then package,
                        // then the environment message, which is reached only when root alone
                        // failed.
                        if (!signLegal) {
                            showWarningDialog(activity, activity.getString(R.string.scs_sign_illegal_message));
                        } else if (!packageLegal) {
                            showWarningDialog(activity, activity.getString(R.string.scs_package_illegal_message));
                        } else {
                            showWarningDialog(activity, activity.getString(R.string.scs_env_illegal_message));
                        }
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }

        @Override
        public void onResult(boolean isLegalPkg, boolean isLegalSign, boolean rootDetected) {
            packageLegal = isLegalPkg;
            signLegal = isLegalSign;
            this.rootDetected = rootDetected;
        }

        /**
         * Hook for subclasses; by default no activity is exempt from the warning.
         */
        public boolean isFilterActivity(Activity activity) {
            return false;
        }

        /**
         * Hook for subclasses; by default a rooted device always gets the warning.
         */
        public boolean isAllowRootDevice() {
            return false;
        }

        /**
         * The dialog cannot be cancelled, so its only button closes it, finishes the activity and
         * then kills the process and exits the VM.
         */
        public final void showWarningDialog(final Activity activity, String msg) {
            new AlertDialog.Builder(activity, 5)
                    .setCancelable(false)
                    .setTitle("警告")
                    .setMessage(msg)
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            activity.finish();
                            Process.killProcess(Process.myPid());
                            System.exit(0);
                        }
                    })
                    .create()
                    .show();
        }

    }

    /**
     * Receives the three results of one init call.
     */
    public interface ResultProcess {

        void onResult(boolean isLegalPkg, boolean isLegalSign, boolean rootDetected);
    }

}
