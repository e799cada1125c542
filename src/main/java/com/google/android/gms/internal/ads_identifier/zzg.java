/*
 * Client-side Binder proxy for the advertising ID service interface. Each method builds a request
 * parcel that starts with the interface token, sends it under a transaction code (1, 2 or 6),
 * checks the reply for a remote exception and then reads its single value.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzg extends zza implements zze {
    zzg(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel parcel = transactAndReadException(1, obtainAndWriteInterfaceToken());
        String id = parcel.readString();
        // The reply is recycled only after its string has been read, because reading from a
        // recycled parcel is not allowed.
        parcel.recycle();
        return id;
    }

    @Override
    public final boolean zzb(boolean value) throws RemoteException {
        Parcel parcel = obtainAndWriteInterfaceToken();
        zzc.zza(parcel, value);
        Parcel reply = transactAndReadException(2, parcel);
        boolean result = zzc.zza(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final boolean zzc() throws RemoteException {
        Parcel parcel = transactAndReadException(6, obtainAndWriteInterfaceToken());
        boolean result = zzc.zza(parcel);
        parcel.recycle();
        return result;
    }
}
