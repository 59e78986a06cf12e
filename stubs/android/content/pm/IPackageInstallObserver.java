/*
 * Stand-in (not part of the product) for the hidden platform interface that android-all 35 lacks: the observer
 * the app hands to the hidden PackageManager.installPackage, which it reaches by reflection. Where the host has
 * no such method, the app's own failure path runs.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {
    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements IPackageInstallObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
