/*
 * Callbacks a Button sends to its listeners; Adapter supplies empty bodies so implementers
 * override only what they need.
 */
package com.velnenor.flix.components;

public interface ButtonListener {
    void onPress();

    void onRelease();

    void onClick();

    void onLongPress();

    void onLongLongPress();

    public static abstract class Adapter implements ButtonListener {
        @Override
        public void onPress() {
        }

        @Override
        public void onRelease() {
        }

        @Override
        public void onClick() {
        }

        /**
         * Declared final, so subclasses of Adapter cannot receive long-press callbacks.
         */
        @Override
        public final void onLongPress() {
        }

        @Override
        public final void onLongLongPress() {
        }
    }
}
