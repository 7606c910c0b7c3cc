/*
 * Static one-line wrappers that give callers a single entry point to newer Android APIs. They
 * cover notification channel creation, lookup and setup under fixed channel ids, a one-shot
 * vibration waveform, receiver registration with a flags argument, configuration color mode,
 * canvas clip-out, a StrictMode detector and an autofill setting on a TextInputLayout. No method
 * keeps state, and each forwards its arguments straight to the platform or library call.
 */
package com.zalrozo.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.StrictMode;
import android.os.VibrationEffect;

import com.google.android.material.textfield.TextInputLayout;

import android.content.BroadcastReceiver;

public abstract class AndroidCompat {

  public static void setMessageDescription(NotificationChannel ch) {
    ch.setDescription("新消息通知");
  }

  public static void enableChannelVibration(NotificationChannel ch) {
    ch.enableVibration(true);
  }

  public static void setSilentChannelDescription(NotificationChannel ch) {
    ch.setDescription("只显示消息通知，不播放系统提示音");
  }

  /**
   * Arguments arrive as importance, id, name and are reordered into the constructor's id, name,
   * importance order, so callers must use this method's order, not the constructor's.
   */
  public static NotificationChannel createChannel(int importance, String channelId, String name) {
    return new NotificationChannel(channelId, name, importance);
  }

  /**
   * The lookup key is fixed, so it must match the id the silent channel was created under.
   */
  public static NotificationChannel getSilentChannel(NotificationManager nm) {
    return nm.getNotificationChannel("zalleria_messages_silent");
  }

  public static NotificationChannel createAvailabilityChannel(String description) {
    return new NotificationChannel("com.google.android.gms.availability", description, NotificationManager.IMPORTANCE_HIGH);
  }

  /**
   * A repeat index of -1 plays the pattern once instead of looping it.
   */
  public static VibrationEffect createVibrationEffect(long[] pattern) {
    return VibrationEffect.createWaveform(pattern, -1);
  }

  public static void setSilentNoVibrationDescription(NotificationChannel ch) {
    ch.setDescription("只显示消息通知，不播放系统提示音且不振动");
  }

  public static void registerReceiverWithFlags(Context context, BroadcastReceiver receiver, IntentFilter filter) {
    context.registerReceiver(receiver, filter, 2);
  }

  public static void setColorMode(Configuration cfg, int colorMode) {
    cfg.colorMode = colorMode;
  }

  public static void clipCanvasOutRect(Canvas canvas, RectF rect) {
    canvas.clipOutRect(rect);
  }

  public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
    builder.detectUnbufferedIo();
  }

  public static void setAutofillImportant(TextInputLayout layout) {
    layout.setImportantForAutofill(1);
  }

  /**
   * Uses the same fixed id that createAvailabilityChannel gives its channel.
   */
  public static NotificationChannel getAvailabilityChannel(NotificationManager nm) {
    return nm.getNotificationChannel("com.google.android.gms.availability");
  }

  /**
   * Passing null for both the sound URI and the audio attributes leaves the channel with no sound.
   */
  public static void disableChannelSound(NotificationChannel ch) {
    ch.setSound(null, null);
  }
}
