/*
 * Runs one pass of the owning GaussFilter over a single channel of a ColorProcessor on its own
 * thread: the channel is taken out as a ByteProcessor, handed to the outer filterPass, then
 * written back into the colour image with setChannel.
 */
package com.zenrilin.ImageFilter;

import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

    // Filters one channel of a color image in its own thread
    class ChannelThread extends Thread {
        final ColorProcessor cp;
        final int index;
        final GaussFilter outer;

        ChannelThread(GaussFilter outer, ColorProcessor processor, int index) {
            super();
            this.outer = outer;
            this.cp = processor;
            this.index = index;
        }

        @Override
        public void run() {
            ByteProcessor bp = cp.getChannel(this.index, null);
            outer.filterPass(bp);
            cp.setChannel(this.index, bp);
        }
    }
