/*
 * Declares a FileProvider subclass whose simple class name serves as the content-URI authority in
 * installAppByInstallService.
 */
package com.lanvitor.android.sdk.lib_device_control;

import androidx.core.content.FileProvider;

public class BaseCapabilityFileProvider extends FileProvider {
    public static String getFileProviderName(){
        return BaseCapabilityFileProvider.class.getSimpleName();
    }
}
