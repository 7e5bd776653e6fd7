/*
 * Adapts the one-argument Kotlin callback taken by ConfirmDialog to the activity's disclosure
 * answer method, unboxing the Boolean and returning Unit.
 */
package com.talratia.activities;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class NotificationDisclosureHandler extends FunctionReferenceImpl implements Function1 {

  @Override
  public Object invoke(Object obj) {
    handleAnswer((Boolean) obj);
    return Unit.INSTANCE;
  }

  public final void handleAnswer(boolean yes) {
    ((CheckInBaseActivity) receiver).didTapNotificationsProminentDisclosureIndicator(yes);
  }

  NotificationDisclosureHandler(Object obj) {
    // Arity 1, the activity as bound receiver, and the JVM signature of a boolean-to-void method.
    super(1, obj, CheckInBaseActivity.class, "didTapNotificationsProminentDisclosureIndicator",
        "didTapNotificationsProminentDisclosureIndicator(Z)V", 0);
  }
}
