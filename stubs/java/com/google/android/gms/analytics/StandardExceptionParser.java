// Stand-in for the analytics SDK's exception parser (the analytics service cannot be had here):
// describes a throwable by its class, message, first frame and thread.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        StringBuilder sb = new StringBuilder(t.getClass().getSimpleName());
        if (t.getMessage() != null) {
            sb.append(" (").append(t.getMessage()).append(')');
        }
        StackTraceElement[] trace = t.getStackTrace();
        if (trace.length > 0) {
            sb.append(" @").append(trace[0].getClassName()).append(':').append(trace[0].getLineNumber());
        }
        return sb.append(" {").append(threadName).append('}').toString();
    }
}
