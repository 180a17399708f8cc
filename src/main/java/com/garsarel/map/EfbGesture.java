/*
 * Marks touch gestures as six empty final classes under one interface, with one shared instance of
 * each as a constant, so a gesture can be matched by identity or instanceof.
 */
package com.garsarel.map;

public interface EfbGesture {

    final class Press implements EfbGesture {
    }

    final class LongPress implements EfbGesture {
    }

    final class Tap implements EfbGesture {
    }

    final class DoubleTap implements EfbGesture {
    }

    final class TripleTap implements EfbGesture {
    }

    final class TwoFingerTap implements EfbGesture {
    }

    EfbGesture PRESS = new Press();
    EfbGesture LONG_PRESS = new LongPress();
    EfbGesture TAP = new Tap();
    EfbGesture DOUBLE_TAP = new DoubleTap();
    EfbGesture TRIPLE_TAP = new TripleTap();
    EfbGesture TWO_FINGER_TAP = new TwoFingerTap();
}
