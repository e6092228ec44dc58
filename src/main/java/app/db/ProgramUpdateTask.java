package app.db;

import app.data.ChannelRepository;
import tw.com.privaza.taiwanradio.controller.RadioService;

/**
 * Refreshes one channel, using only the first element of ids.
 */
public final class ProgramUpdateTask implements Runnable {
    public final RadioService.AudioFocusListener2 service;
    public final int[] ids;

    public ProgramUpdateTask(RadioService.AudioFocusListener2 service, int[] ids) {
        this.service = service;
        this.ids = ids;
    }

    @Override
    public final void run() {
        RadioService.AudioFocusListener2 service = this.service;
        int[] ids = this.ids;
        // An empty ids array throws ArrayIndexOutOfBoundsException here.
        ChannelRepository.setVolume(service.radioService.getApplicationContext(), ids[0]);
    }
}
