package com.velnenor.flix.util;

/**
 * Contains a value shared between several clients. There are several ways to combine the values
 * from different clients. The one used here is to and them all together in a boolean sense.
 * This means the shared boolean will be true if all clients have set their respective boolean
 * to true.
 */
public final class SharedBoolean {

    private static final int MODE_OR = 0;
    private static final int MODE_AND = 1;

    private final int mMode;
    private Object[] mClients;
    private boolean[] mValues;
    private int mNbrClients;

    public SharedBoolean() {
        mMode = MODE_AND;
        mClients = new Object[4];
        mValues = new boolean[4];
    }

    /**
     * In AND mode with no clients the result is true; in OR mode it is false.
     */
    public final synchronized boolean get() {
        switch (mMode) {
            case MODE_OR:
                for (int i = 0; i < mNbrClients; i++) {
                    if (mValues[i]) {
                        return true;
                    }
                }
                return false;
            case MODE_AND:
                for (int i = 0; i < mNbrClients; i++) {
                    if (!mValues[i]) {
                        return false;
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Reuses the first slot whose client is null, and appends only when there is none. Returns the
     * combined value after the change.
     */
    public final synchronized boolean set(boolean value) {
        for (int i = 0; i < mNbrClients; i++) {
            if (mClients[i] == null) {
                // Recycle empty client
                mValues[i] = value;
                return get();
            }
        }

        ensureCapacity(mNbrClients + 1);

        mClients[mNbrClients] = null;
        mValues[mNbrClients] = value;
        mNbrClients++;

        return get();
    }

    private synchronized void ensureCapacity(int capacity) {
        int oldCapacity = mClients.length;
        if (capacity > oldCapacity) {
            // Grows by half plus 3, or to the requested size if that is larger: 4 becomes 9, and 9
            // becomes 16.
            int newCapacity = Math.max(capacity, oldCapacity * 3 / 2 + 3);
            Object[] oldClients = mClients;
            boolean[] oldValues = mValues;
            mClients = new Object[newCapacity];
            mValues = new boolean[newCapacity];
            // Copies only the used prefix; the remaining slots stay null and false.
            System.arraycopy(oldClients, 0, mClients, 0, mNbrClients);
            System.arraycopy(oldValues, 0, mValues, 0, mNbrClients);
        }
    }
}
