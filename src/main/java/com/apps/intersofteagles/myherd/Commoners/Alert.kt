package com.apps.intersofteagles.myherd.Commoners

import android.content.Context

/**
 * Context.alert for callers that pass the context first.
 */
fun alert(context: Context, title: String, message: String, positiveText: String, positiveAction: () -> Unit) =
        context.alert(title, message, positiveText, positiveAction)
