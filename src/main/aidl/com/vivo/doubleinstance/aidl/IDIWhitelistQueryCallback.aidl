package com.vivo.doubleinstance.aidl;

interface IDIWhitelistQueryCallback {
    void onWhitelistChanged(in List<String> pkgNames);
    void onCloneSwitchUpdated(boolean enabled);
    void onDataMigrateFinished();
    void onDoubleInstanceUserCreated(int userId);
}
