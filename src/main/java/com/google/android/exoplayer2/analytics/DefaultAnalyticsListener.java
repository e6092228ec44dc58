/*
 * Declares an abstract, deprecated AnalyticsListener whose 36 callback methods each override the
 * interface's own default and hand their arguments, unchanged and in declared order, to that
 * default through AnalyticsListener.super. It keeps no fields and requires no call order. A
 * subclass overrides only the callbacks it cares about, and every other callback keeps the
 * interface default.
 */
package com.google.android.exoplayer2.analytics;

import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;

/**
 * Forwards every callback to the default implementation of {@link AnalyticsListener}.
 */
@Deprecated
public abstract class DefaultAnalyticsListener implements AnalyticsListener {

  /**
   * The AnalyticsListener.super.A form calls the interface's default body, not a method of this
   * class. Java allows it only because AnalyticsListener is a direct superinterface, so dropping
   * the implements clause would break every forwarding call here.
   */
  @Override
  public void A(AnalyticsListener.EventTime eventTime) {
    AnalyticsListener.super.A(eventTime);
  }

  @Override
  public void B(AnalyticsListener.EventTime eventTime, int value) {
    AnalyticsListener.super.B(eventTime, value);
  }

  /**
   * C, c and d share the same three-parameter signature but stay separate callbacks. Each one
   * forwards only to its own default, so a slip in the method name would send the event to the
   * wrong default without any compile error.
   */
  @Override
  public void C(AnalyticsListener.EventTime eventTime,
      MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
    AnalyticsListener.super.C(eventTime, loadEventInfo, mediaLoadData);
  }

  @Override
  public void D(AnalyticsListener.EventTime eventTime, Surface surface) {
    AnalyticsListener.super.D(eventTime, surface);
  }

  /**
   * E and p also share a signature, taking a track type and DecoderCounters, and each passes the
   * counters object on as it arrived.
   */
  @Override
  public void E(AnalyticsListener.EventTime eventTime, int trackType,
      DecoderCounters decoderCounters) {
    AnalyticsListener.super.E(eventTime, trackType, decoderCounters);
  }

  @Override
  public void F(AnalyticsListener.EventTime eventTime) {
    AnalyticsListener.super.F(eventTime);
  }

  @Override
  public void G(AnalyticsListener.EventTime eventTime) {
    AnalyticsListener.super.G(eventTime);
  }

  @Override
  public void H(AnalyticsListener.EventTime eventTime, int value) {
    AnalyticsListener.super.H(eventTime, value);
  }

  @Override
  public void I(AnalyticsListener.EventTime eventTime, ExoPlaybackException error) {
    AnalyticsListener.super.I(eventTime, error);
  }

  /**
   * J and w both take only a MediaLoadData after the event time. Neither checks it for null before
   * forwarding.
   */
  @Override
  public void J(AnalyticsListener.EventTime eventTime, MediaSourceEventListener.MediaLoadData mediaLoadData) {
    AnalyticsListener.super.J(eventTime, mediaLoadData);
  }

  /**
   * a and n have identical parameter lists of one int and two longs, so only their names tell them
   * apart. Swapping first and second here would go unnoticed by the compiler.
   */
  @Override
  public void a(AnalyticsListener.EventTime eventTime, int value, long first, long second) {
    AnalyticsListener.super.a(eventTime, value, first, second);
  }

  /**
   * Width, height and rotation are all ints and pass in declared order, so reordering them would
   * silently exchange values. The float ratio goes through without conversion.
   */
  @Override
  public void b(
      AnalyticsListener.EventTime eventTime,
      int width,
      int height,
      int unappliedRotationDegrees,
      float pixelWidthHeightRatio) {
    AnalyticsListener.super.b(eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
  }

  @Override
  public void c(AnalyticsListener.EventTime eventTime,
      MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
    AnalyticsListener.super.c(eventTime, loadEventInfo, mediaLoadData);
  }

  @Override
  public void d(AnalyticsListener.EventTime eventTime,
      MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
    AnalyticsListener.super.d(eventTime, loadEventInfo, mediaLoadData);
  }

  @Override
  public void e(AnalyticsListener.EventTime eventTime, int trackType,
      Format format) {
    AnalyticsListener.super.e(eventTime, trackType, format);
  }

  @Override
  public void f(AnalyticsListener.EventTime eventTime, int value, String name, long duration) {
    AnalyticsListener.super.f(eventTime, value, name, duration);
  }

  @Override
  public void g(AnalyticsListener.EventTime eventTime, int value) {
    AnalyticsListener.super.g(eventTime, value);
  }

  @Override
  public void h(AnalyticsListener.EventTime eventTime, Exception error) {
    AnalyticsListener.super.h(eventTime, error);
  }

  @Override
  public void i(AnalyticsListener.EventTime eventTime) {
    AnalyticsListener.super.i(eventTime);
  }

  @Override
  public void j(AnalyticsListener.EventTime eventTime) {
    AnalyticsListener.super.j(eventTime);
  }

  @Override
  public void k(AnalyticsListener.EventTime eventTime, int value) {
    AnalyticsListener.super.k(eventTime, value);
  }

  @Override
  public void l(AnalyticsListener.EventTime eventTime, PlaybackParameters playbackParameters) {
    AnalyticsListener.super.l(eventTime, playbackParameters);
  }

  @Override
  public void m(AnalyticsListener.EventTime eventTime, boolean value) {
    AnalyticsListener.super.m(eventTime, value);
  }

  @Override
  public void n(AnalyticsListener.EventTime eventTime, int value, long first, long second) {
    AnalyticsListener.super.n(eventTime, value, first, second);
  }

  /**
   * The IOException and the wasCanceled flag go through exactly as given, even when the error is
   * null. Nothing here decides whether the load counts as failed.
   */
  @Override
  public void o(AnalyticsListener.EventTime eventTime,
      MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData,
      IOException error, boolean wasCanceled) {
    AnalyticsListener.super.o(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
  }

  @Override
  public void p(AnalyticsListener.EventTime eventTime, int trackType,
      DecoderCounters decoderCounters) {
    AnalyticsListener.super.p(eventTime, trackType, decoderCounters);
  }

  @Override
  public void q(AnalyticsListener.EventTime eventTime, Metadata metadata) {
    AnalyticsListener.super.q(eventTime, metadata);
  }

  /**
   * playWhenReady and playbackState are forwarded together and untouched, so no state transition
   * is checked or filtered at this layer.
   */
  @Override
  public void r(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int playbackState) {
    AnalyticsListener.super.r(eventTime, playWhenReady, playbackState);
  }

  @Override
  public void s(AnalyticsListener.EventTime eventTime) {
    AnalyticsListener.super.s(eventTime);
  }

  @Override
  public void t(AnalyticsListener.EventTime eventTime) {
    AnalyticsListener.super.t(eventTime);
  }

  @Override
  public void u(
      AnalyticsListener.EventTime eventTime,
      float volume) {
    AnalyticsListener.super.u(eventTime, volume);
  }

  @Override
  public void v(
      AnalyticsListener.EventTime eventTime,
      TrackGroupArray trackGroups,
      TrackSelectionArray trackSelections) {
    AnalyticsListener.super.v(eventTime, trackGroups, trackSelections);
  }

  @Override
  public void w(AnalyticsListener.EventTime eventTime, MediaSourceEventListener.MediaLoadData mediaLoadData) {
    AnalyticsListener.super.w(eventTime, mediaLoadData);
  }

  /**
   * x takes width and height as two ints in that order, the same order used in b.
   */
  @Override
  public void x(AnalyticsListener.EventTime eventTime, int width, int height) {
    AnalyticsListener.super.x(eventTime, width, height);
  }

  @Override
  public void y(AnalyticsListener.EventTime eventTime, boolean value) {
    AnalyticsListener.super.y(eventTime, value);
  }

  /**
   * Like the other methods, z adds no work of its own. A subclass that overrides it and calls
   * super.z therefore gets the interface default with the reason and position it received.
   */
  @Override
  public void z(AnalyticsListener.EventTime eventTime, int reason, long newPosition) {
    AnalyticsListener.super.z(eventTime, reason, newPosition);
  }
}
