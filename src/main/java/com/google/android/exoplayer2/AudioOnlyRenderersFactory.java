package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioTrackSub;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

/**
 * Gives the player one renderer, for audio, whose sink is an {@link AudioTrackSub}; that sink is
 * published in {@link AudioTrackSub#current} so that the service can record what it plays.
 */
public class AudioOnlyRenderersFactory implements RenderersFactory {

    public final Context context;

    public AudioOnlyRenderersFactory(Context context) {
      this.context = context;
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener, AudioRendererEventListener audioRendererEventListener, TextOutput textRendererOutput, MetadataOutput metadataRendererOutput) {
      AudioTrackSub sink = new AudioTrackSub(null, new AudioProcessor[0]);
      AudioTrackSub.current = sink;
      return new Renderer[]{
              new MediaCodecAudioRenderer(context, MediaCodecSelector.DEFAULT, false, eventHandler, audioRendererEventListener, sink),
      };
    }

}
