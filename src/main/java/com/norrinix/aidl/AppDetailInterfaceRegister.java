/*
 * Holds, for each registering process, the IAppDetailInterface binder it passed in, so code in
 * this process can call back into those processes. init must run first: from the package name it
 * builds the two process names that register skips. For example, package a.b gives a.b.webview and
 * a.b:filedownloader. Registration order is kept in a separate list, so getFirstInterface returns
 * the most recent binder of the earliest process, while getInterfaces returns every current
 * binder.
 */
package com.norrinix.aidl;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.norrinix.common.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppDetailInterfaceRegister extends IAppDetailInterfaceRegister.Stub {
    private static final String TAG = "AppDetailInterfaceRegister";

    private static String PROCESS_NAME_WEBVIEW;
    private static String PROCESS_NAME_FILE_DOWNLOADER;

    private Context mContext;
    /**
     * A ConcurrentHashMap lets Binder threads register while other code reads; a repeat
     * registration replaces the binder stored for that name.
     */
    private Map<String, IAppDetailInterface> interfaceMap = new ConcurrentHashMap<>();
    private List<String> processNameList = new ArrayList<>();

    private static AppDetailInterfaceRegister mInstance;

    public static AppDetailInterfaceRegister getInstance() {
        if (mInstance == null) {
            mInstance = new AppDetailInterfaceRegister();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        String appPkgName = mContext.getPackageName();
        PROCESS_NAME_WEBVIEW = appPkgName + ".webview";
        PROCESS_NAME_FILE_DOWNLOADER = appPkgName + ":filedownloader";
    }

    @Override
    public void register(String processName, IAppDetailInterface appDetailInterface) throws RemoteException {
        Logger.debug(TAG, "register. processName:" + processName + " appDetailInterface:" + appDetailInterface);
        if (TextUtils.equals(PROCESS_NAME_WEBVIEW, processName) || TextUtils.equals(PROCESS_NAME_FILE_DOWNLOADER, processName)) {
            // skip the webview and file downloader processes
            return;
        }
        interfaceMap.put(processName, appDetailInterface);
        // The list keeps only the first position of each name. For example, registering A, B and
        // then A again leaves the list as [A, B], with A's newer binder in the map.
        if (!processNameList.contains(processName)) {
            Logger.debug(TAG, "register. add processName:" + processName);
            processNameList.add(processName);
        } else {
            Logger.debug(TAG, "register. already exist in process name list. processName:" + processName);
        }
    }

    public IAppDetailInterface getFirstInterface() {
        if (!processNameList.isEmpty()) {
            String firstProcessName = processNameList.get(0);
            Logger.info(TAG, "getFirstInterface. firstProcessName:" + firstProcessName);
            return interfaceMap.get(firstProcessName);
        }
        return null;
    }

    public List<IAppDetailInterface> getInterfaces() {
        // A new list of the map's values, in the map's iteration order rather than registration
        // order.
        List<IAppDetailInterface> interfaces = new ArrayList<>();
        for (IAppDetailInterface appDetailInterface : interfaceMap.values()) {
            interfaces.add(appDetailInterface);
        }
        return interfaces;
    }
}
