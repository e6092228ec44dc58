/*
 * Connects callers to an AppMeasurementSdk by wrapping listeners per origin and by forwarding
 * event bundles. Registration in b keeps one wrapper per origin in a concurrent map, so repeat
 * registrations of the same origin return null. Only the origins "fiam" and "clx" get wrappers.
 * Method a fills in a bundle and passes it on under origin "clx" and name "_ae".
 */
package com.google.firebase.analytics.connector;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.internal.zzc;
import com.google.firebase.analytics.connector.internal.zze;
import com.google.firebase.analytics.connector.internal.zzg;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {

    public static volatile AnalyticsConnectorImpl c;
    /**
     * Maps each registered origin to its wrapper object. Entries are only added here, never
     * removed.
     */
    public final ConcurrentHashMap<String, Object> b;
    public final AppMeasurementSdk a;

    public AnalyticsConnectorImpl(AppMeasurementSdk appMeasurement) {
        Preconditions.h(appMeasurement);
        this.a = appMeasurement;
        this.b = new ConcurrentHashMap<String, Object>();
    }

    @KeepForSdk
    @Override
    public final AnalyticsConnectorHandle b(String origin, AnalyticsConnectorListener listener) {
        // Origins listed in zzc.c are refused before the map is consulted.
        if (zzc.c.contains(origin))
            return null;
        // ConcurrentHashMap rejects null values, so the get check adds nothing to containsKey. An
        // empty origin passes this test but then matches neither name, so it yields null.
        if (origin.isEmpty() || !b.containsKey(origin) || b.get(origin) == null) {
            AnalyticsConnectorImpl connector = AnalyticsConnectorImpl.this;
            Object analyticsConnectorListener = null;

            if ("fiam".equals(origin)) {
                analyticsConnectorListener = new zze(connector.a, listener);
            } else if ("clx".equals(origin)) {
                analyticsConnectorListener = new zzg(connector.a, listener);
            }

            // Unknown origins leave the wrapper null, so nothing is stored and null is returned.
            if (analyticsConnectorListener != null) {
                b.put(origin, analyticsConnectorListener);
                return(new AnalyticsConnectorHandle() {
                    @Override
                    public void registerEventNames(@NonNull Set<String> set) {
                    }

                    @Override
                    public void unregister() {
                    }

                    @Override
                    public void unregisterEventNames() {
                    }
                });
            }
            return null;
        }
        return null;
    }

    @KeepForSdk
    @Override
    public final void a(Bundle bundle) {

        boolean blocked = zzc.c.contains("clx");
        if(blocked)
            return;
        // This test depends only on zzc.b, not on the bundle.
        boolean notAppEvent = !zzc.b.contains("_ae");
        if (notAppEvent) {
            // Skip the event when the bundle already carries any of the listed parameters.
            List names = zzc.d;
            // For example, if zzc.d holds a name the bundle already contains, the loop returns and
            // the bundle is left unchanged.
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.get(i);
                if (bundle.containsKey(name)) {
                    return;
                }
            }
            // Writes into the caller's own bundle, so the caller also sees "_r" set to 1.
            bundle.putLong("_r", 1L);
            this.a.a.u("clx", bundle, "_ae");
        }
    }

}
