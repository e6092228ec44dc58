package app.db;

import app.data.ChannelRepository;
import tw.com.privaza.taiwanradio.controller.RadioService;

/**
 * Sets the music volume back to the first element of volumes.
 */
public final class VolumeRestoreTask implements Runnable {
    public final RadioService.AudioFocusListener2 service;
    public final int[] volumes;

    public VolumeRestoreTask(RadioService.AudioFocusListener2 service, int[] volumes) {
        this.service = service;
        this.volumes = volumes;
    }

    @Override
    public final void run() {
        // An empty volumes array throws ArrayIndexOutOfBoundsException here.
        ChannelRepository.setVolume(service.radioService.getApplicationContext(), volumes[0]);
    }
}
