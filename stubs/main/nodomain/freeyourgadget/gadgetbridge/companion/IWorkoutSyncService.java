/*
 * Stand-in for the workout-sync bound-service interface of the Gadgetbridge companion build (another
 * app, whose AIDL no registry serves). Written by hand in the form aidl generates, with only the
 * calls the app makes: apiVersion, devices, getJob, submitWorkout, cancelJob, forgetJob.
 */
package nodomain.freeyourgadget.gadgetbridge.companion;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

public interface IWorkoutSyncService extends IInterface {
    int getApiVersion() throws RemoteException;

    /** One Bundle a watch: "device", "name", "connected". */
    List<Bundle> getDevices() throws RemoteException;

    /** A job's Bundle: "state" (a TransferState name, or NOT_FOUND) and "error". */
    Bundle getJob(String request, String device) throws RemoteException;

    Bundle submitWorkout(String request, String device, Uri fit) throws RemoteException;

    Bundle cancelJob(String request, String device) throws RemoteException;

    void forgetJob(String request, String device) throws RemoteException;

    abstract class Stub extends Binder implements IWorkoutSyncService {
        private static final String DESCRIPTOR = "nodomain.freeyourgadget.gadgetbridge.companion.IWorkoutSyncService";
        static final int TRANSACTION_getApiVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getDevices = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getJob = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_submitWorkout = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_cancelJob = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_forgetJob = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWorkoutSyncService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWorkoutSyncService) return (IWorkoutSyncService) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < FIRST_CALL_TRANSACTION || code > TRANSACTION_forgetJob) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getApiVersion: {
                    int result = getApiVersion();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getDevices: {
                    List<Bundle> result = getDevices();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_submitWorkout: {
                    String request = data.readString();
                    String device = data.readString();
                    Uri fit = data.readTypedObject(Uri.CREATOR);
                    Bundle result = submitWorkout(request, device, fit);
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case TRANSACTION_forgetJob: {
                    forgetJob(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    String request = data.readString();
                    String device = data.readString();
                    Bundle result = code == TRANSACTION_getJob ? getJob(request, device) : cancelJob(request, device);
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
            }
        }

        private static class Proxy implements IWorkoutSyncService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call and hands back the reply, its exception already rethrown. */
            private Parcel call(int code, String request, String device, Uri fit, boolean args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (args) {
                        data.writeString(request);
                        data.writeString(device);
                    }
                    if (code == TRANSACTION_submitWorkout) data.writeTypedObject(fit, 0);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private Bundle bundle(int code, String request, String device, Uri fit) throws RemoteException {
                Parcel reply = call(code, request, device, fit, true);
                try {
                    return reply.readTypedObject(Bundle.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int getApiVersion() throws RemoteException {
                Parcel reply = call(TRANSACTION_getApiVersion, null, null, null, false);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public List<Bundle> getDevices() throws RemoteException {
                Parcel reply = call(TRANSACTION_getDevices, null, null, null, false);
                try {
                    return reply.createTypedArrayList(Bundle.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Bundle getJob(String request, String device) throws RemoteException {
                return bundle(TRANSACTION_getJob, request, device, null);
            }

            @Override
            public Bundle submitWorkout(String request, String device, Uri fit) throws RemoteException {
                return bundle(TRANSACTION_submitWorkout, request, device, fit);
            }

            @Override
            public Bundle cancelJob(String request, String device) throws RemoteException {
                return bundle(TRANSACTION_cancelJob, request, device, null);
            }

            @Override
            public void forgetJob(String request, String device) throws RemoteException {
                call(TRANSACTION_forgetJob, request, device, null, true).recycle();
            }
        }
    }
}
