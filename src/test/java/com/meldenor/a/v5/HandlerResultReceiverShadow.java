package com.meldenor.a.v5;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * The host's part: ResultReceiver.send delivers on the receiver's Handler, as Android does. Robolectric's own shadow
 * calls onReceiveResult on the sending thread; this one, configured in robolectric.properties, takes its place and
 * shadows nothing, so the framework's send runs.
 */
@Implements(ResultReceiver.class)
public class HandlerResultReceiverShadow {
}
