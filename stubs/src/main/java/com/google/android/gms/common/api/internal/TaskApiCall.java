// Stand-in for Play services' TaskApiCall (play-services-base), because Google Play services is not on this host.
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class TaskApiCall<A, ResultT> {
    private final Feature[] features;

    protected TaskApiCall(Feature[] features) {
        this.features = features;
    }

    public static <A, ResultT> Builder<A, ResultT> builder() {
        return new Builder<>();
    }

    public abstract void doExecute(A client, TaskCompletionSource<ResultT> source) throws RemoteException;

    public final Feature[] getFeatures() {
        return features;
    }

    public static final class Builder<A, ResultT> {
        private RemoteCall<A, TaskCompletionSource<ResultT>> execute;
        private Feature[] features = new Feature[0];

        public Builder<A, ResultT> run(RemoteCall<A, TaskCompletionSource<ResultT>> execute) {
            this.execute = execute;
            return this;
        }

        public Builder<A, ResultT> setFeatures(Feature... features) {
            this.features = features;
            return this;
        }

        public Builder<A, ResultT> setAutoResolveMissingFeatures(boolean autoResolveMissingFeatures) {
            // No Play services here to install a missing feature: a call lacking one always fails.
            return this;
        }

        /**
         * Does not check that run was called, unlike Play services, which rejects a missing call
         * with IllegalArgumentException; here a null call fails only when doExecute runs.
         */
        public TaskApiCall<A, ResultT> build() {
            RemoteCall<A, TaskCompletionSource<ResultT>> call = execute;
            return new TaskApiCall<A, ResultT>(features) {
                @Override
                public void doExecute(A client, TaskCompletionSource<ResultT> source) throws RemoteException {
                    call.accept(client, source);
                }
            };
        }
    }
}
