package com.lanvitor.scs.kit;

public class InitConfig {

    /**
     * Only consulted when SCSKit decides to run environment checks; debug builds that are also
     * debuggable skip them entirely.
     */
    public boolean allowRootDevice = false;
    /**
     * When true, SCSKit.init returns the sandboxed application instead of the one passed in.
     */
    public boolean useSPConfig = true;

    /**
     * @return false 禁止越狱手机
     * true  允许越狱手机
     */
    public boolean isAllowRootDevice() {
        return allowRootDevice;
    }

    /**
     * @param allowRootDevice
     *                       default false 禁止越狱手机
     *                       true  允许越狱手机
     */
    public void setAllowRootDevice(boolean allowRootDevice) {
        this.allowRootDevice = allowRootDevice;
    }

    /**
     * @return false 不启用 SP 配置
     * true  启用 SP 配置
     */
    public boolean isUseSPConfig() {
        return useSPConfig;
    }

    /**
     * @param useSPConfig default true 启用 SP 配置
     *                       false  不启用 SP 配置
     */
    public void setUseSPConfig(boolean useSPConfig) {
        this.useSPConfig = useSPConfig;
    }

}
