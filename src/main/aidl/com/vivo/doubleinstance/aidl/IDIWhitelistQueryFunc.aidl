package com.vivo.doubleinstance.aidl;

import com.vivo.doubleinstance.aidl.IDIWhitelistQueryCallback;

interface IDIWhitelistQueryFunc {
    List<String> getPkgNameList();
    List<String> getDataDirList();
    boolean isInWhitelist(String pkgName);
    boolean canCloneNew();
    List<String> getDataDirsByPkgName(String pkgName);
    List<String> getLabelList();
    String getLabelByPkgName(String pkgName);
    void registerCallback(IDIWhitelistQueryCallback callback);
    void unregisterCallback(IDIWhitelistQueryCallback callback);
    void registerCallbackCloneSwitch(IDIWhitelistQueryCallback callback);
    void unregisterCallbackCloneSwitch(IDIWhitelistQueryCallback callback);
    void createDoubleInstanceUser();
}
