// Stand-in for the DecoView library's DecoEvent (not served here): moves the series at an index
// to a value after the delay, animated over the duration (ms). DecoView reads the fields.
package com.hookedonplay.decoviewlib.events;

public class DecoEvent {
    public float value;
    public int index = -1;
    public long duration = 300;
    public long delay = 0;

    private DecoEvent() { }

    public static class Builder {
        private final DecoEvent event = new DecoEvent();

        public Builder(float value) { event.value = value; }
        public Builder setIndex(int index) { event.index = index; return this; }
        public Builder setDuration(long duration) { event.duration = duration; return this; }
        public Builder setDelay(long delay) { event.delay = delay; return this; }
        public DecoEvent build() { return event; }
    }
}
