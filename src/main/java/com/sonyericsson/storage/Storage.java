package com.sonyericsson.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Xml;

import com.sonyericsson.util.LogUtil;
import com.sonyericsson.util.Worker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The storage class is used for writing and reading xml data
 * under the application directory on the phone.
 * Files are compressed with gzip and encoded using UTF-8.
 *
 *  The whole directory will be deleted when application is un-installed.
 *  The directory is only accessible by the application.
 *
 *  Write operations can be done synchronously or asynchronously, roots are read asynchronously.
 *  Write operations take a Root object as parameter and this is serialized into
 *  a file named after the Root.
 *
 *  Read operations just take the name of the Root file. And this must match one of the
 *  files from the corresponding write operation.
 *
 */
public class Storage {
    /**
     * Every task in this class goes through Worker.obtain with this one value.
     */
    private static final String LOG_TAG = "Storage";

    private static final String CHARACTER_ENCODING = "UTF-8";
    private static final String FILE_EXTENSION = ".xml.gz";
    /**
     * Writes go to a file with this suffix first and are renamed onto the FILE_EXTENSION name only
     * after a successful write, so a failed write leaves the previous file in place.
     */
    private static final String TMP_EXTENSION = ".xml.gz.tmp";
    private static final int THREAD_PRIORITY = 1;

    protected static final String FILE_BITMAP_EXTENSION = "";

    private static final String DIRECTORY_BITMAP = "img";


    /**
     * Removes a bitmap from the storage.
     * @param context The current context.
     * @param name The name of the bitmap.
     */
    public static void removeBitmap(Context context, String name) {
        // File.delete also returns false when the file does not exist, so removing a missing
        // bitmap is reported too.
        File bitmapFolder = context.getDir(DIRECTORY_BITMAP, Context.MODE_PRIVATE);
        File bitmapFile = new File(bitmapFolder, name + FILE_BITMAP_EXTENSION);
        if (!bitmapFile.delete()) {
            LogUtil.reportEvent("Failed to remove bitmap from storage", null);
        }
    }

    /**
     * Writes Bitmap to storage asynchronously in compressed PNG format or
     * synchronously if flag is set to false.
     * @param name Storage name of this Bitmap.
     * @param bitmap Bitmap to be saved.
     * @param asynchronous If true Bitmap is saved asynchronously.
     */
    public static void write(Context context, String name, Bitmap bitmap, boolean asynchronous) {
        WriteBitmapTask task = new WriteBitmapTask(context, name, bitmap);
        if (asynchronous) {
            Worker worker = Worker.obtain(THREAD_PRIORITY);
            worker.postTask(task);
        } else {
            // The synchronous path runs both phases on the calling thread, so the file is renamed
            // into place before this method returns.
            task.execute();
            task.postExecute();
        }
    }

    /**
     * To be able to write towards the storage asynchronous
     * this method needs to be called from the same thread as the
     * rest of the storage logic, see
     * {@link Worker#obtain(int)}
     * @param context
     * @param root The root to write.
     * @param asynchronous if true the result of the write will be stored on the disk at some point
     *
     */
    public static void write(Context context, Root root, boolean asynchronous) {
        WriteRootTask task = new WriteRootTask(context, root, null);
        if (asynchronous) {
            Worker worker = Worker.obtain(THREAD_PRIORITY);
            worker.postTask(task);
        } else {
            task.execute();
            task.postExecute();
        }
    }

    /**
     * To be able to write towards the storage asynchronous
     * this method needs to be called from the same thread as the
     * rest of the storage logic, see
     * {@link Worker#obtain(int)}
     * @param context
     * @param root The root to write.
     */
    public static void write(Context context, Root root, OnWriteCompletedCallback callback) {
        // This overload is always asynchronous, even when callback is null.
        WriteRootTask task = new WriteRootTask(context, root, callback);
        Worker worker = Worker.obtain(THREAD_PRIORITY);

        // Only tasks with a callback are indexed, so sWriteCallbackTasks never holds a task whose
        // mCallbacks is null.
        if (callback != null) {
            ArrayList<WriteRootTask> callbackTasks = sWriteCallbackTasks.get(root.getName());
            if (callbackTasks == null) {
                callbackTasks = new ArrayList<WriteRootTask>();
                sWriteCallbackTasks.put(root.getName(), callbackTasks);
            }
            callbackTasks.add(task);
        }
        worker.postTask(task);
    }

    /**
     * Removes a callback for the the specified root. If the callback have been called for a task,
     * it is not affected.
     * @param rootName The name of the root.
     * @param callback The callback to remove.
     */
    public static void removeCallback(String rootName, OnWriteCompletedCallback callback) {
        ArrayList<WriteRootTask> callbackTasks = sWriteCallbackTasks.get(rootName);
        if (callbackTasks != null && callback != null) {
            LinkedList<WriteRootTask> emptyTasks = new LinkedList<WriteRootTask>();
            LinkedList<OnWriteCompletedCallback> callbackList = new LinkedList<OnWriteCompletedCallback>();
            callbackList.add(callback);
            for (WriteRootTask writeTask : callbackTasks) {
                // removeAll drops every occurrence of the callback, so a callback registered twice
                // on one task is removed in one call.
                writeTask.mCallbacks.removeAll(callbackList);
                if (writeTask.mCallbacks.isEmpty()) {
                    // Emptied tasks get a null list and leave the index, which keeps the rule that
                    // indexed tasks always have callbacks.
                    writeTask.mCallbacks = null;
                    emptyTasks.add(writeTask);
                }
            }
            callbackTasks.removeAll(emptyTasks);
            // The map entry goes away with its last task, so a lookup returning null means no
            // pending callbacks for that root.
            if (callbackTasks.isEmpty()) {
                sWriteCallbackTasks.remove(rootName);
            }
        }
    }

    /**
     * To be able to read asynchronously from storage
     * this method needs to be called from the same thread as the
     * rest of the storage logic, see
     * {@link Worker#obtain(int)}
     * @param context
     * @param rootName The name of the root to read.
     * @return a handle that can be used to cancel the read operation
     *
     */
    public static Object readRoot(Context context, String rootName, OnReadCompletedCallback listener) {
        Worker worker = Worker.obtain(THREAD_PRIORITY);
        ReadRootTask task = new ReadRootTask(context, rootName, listener);
        worker.postTask(task);
        // The returned task is the handle; cancelReadRoot casts it back to Worker.Task, so only
        // values from this method may be passed there.
        return task;
    }

    /**
     * Stop a read operation
     * @param handle get from the
     * {@link Storage#readRoot(Context, String, OnReadCompletedCallback)}
     * call
     *
     */
    public static void cancelReadRoot(Object handle) {
        Worker worker = Worker.obtain(THREAD_PRIORITY);
        worker.cancelTask((Worker.Task) handle);
    }

    /**
     * Listener interface for callbacks of finished read operations
     */
    public interface OnReadCompletedCallback {
        public void onReadCompleted(Root resultRoot);
    }

    /**
     * Listener interface for callbacks of finished write operations
     */
    public interface OnWriteCompletedCallback {
        public void onWriteCompleted(Root writtenRoot);
    }


    /**
     * Synchronous read of specified bitmap from storage.
     * @param context The current context.
     * @param name Name of bitmap specified in storage.
     * @throws IOException
     */
    public static Bitmap readBitmapSync(Context context, String name) throws IOException {
        InputStream stream = null;
        try {
            File bitmapFolder = context.getDir(DIRECTORY_BITMAP, Context.MODE_PRIVATE);
            File bitmapFile = new File(bitmapFolder, name + FILE_BITMAP_EXTENSION);
            stream = new FileInputStream(bitmapFile);
            // decodeStream returns null for data it cannot decode, so callers must handle a null
            // Bitmap as well as an IOException.
            return BitmapFactory.decodeStream(stream);
        } finally {
            closeStream(stream, name);
        }

    }

    /**
     * Asynchronous delete of a root from storage.
     * @param context The current context.
     * @param rootName Name of root specified in storage.
     */
    public static void deleteRoot(Context context, String rootName) {
        Worker worker = Worker.obtain(THREAD_PRIORITY);
        DeleteRootTask deleteRootTask = new DeleteRootTask(context, rootName);
        worker.postTask(deleteRootTask);
    }

    /**
     * Asserts that all data associated with the file stream of this
     * file descriptor is written to disk.
     *
     * @param stream the stream to flush and sync
     * @return whether the sync was successfully completed
     */
    public static boolean fsync(FileOutputStream stream) {
        // A null stream counts as success.
        if (stream != null) {
            try {
                stream.getFD().sync();
            }  catch (IOException ignore) {
                // If we cannot sync then it is likely a disk corruption but we cannot
                // anything apart from leaving the write in an unknown state
                return false;
            }
        }
        return true;
    }

    /*
     * List of async tasks that have a callback registered for the root/write task.
     */
    private static HashMap<String, ArrayList<WriteRootTask>> sWriteCallbackTasks =
        new HashMap<String, ArrayList<WriteRootTask>>();

    private static class DeleteRootTask extends Worker.Task {

        private final Context mContext;
        private final String mRootName;

        private DeleteRootTask(Context context, String rootName) {
            super("Delete root - " + rootName);
            mRootName = rootName;
            mContext = context;
        }

        @Override
        public void execute() {
            // Only the final file is deleted; a leftover TMP_EXTENSION file for the same root
            // stays.
            mContext.deleteFile(mRootName + FILE_EXTENSION);
        }

        @Override
        public void postExecute() {

        }
    }

    private static class ReadRootTask extends Worker.Task {

        private Root mRoot;
        private final Context mContext;
        private final OnReadCompletedCallback mCallback;
        private final String mName;

        private ReadRootTask(Context context, String name, OnReadCompletedCallback callback) {
            super("Read root - " + name);
            mContext = context;
            mName = name;
            mCallback = callback;
        }

        @Override
        public void execute() {
            XmlPullParser parser = Xml.newPullParser();
            FileInputStream rootInputStream = null;
            BufferedInputStream bufferedInStream = null;
            GZIPInputStream gzipInStream = null;

            try {
                rootInputStream = mContext.openFileInput(mName + FILE_EXTENSION);
                bufferedInStream = new BufferedInputStream(rootInputStream);
                // The GZIPInputStream constructor reads the gzip header, so a file that is not
                // gzip fails here with an IOException.
                gzipInStream = new GZIPInputStream(bufferedInStream);
                parser.setInput(gzipInStream, CHARACTER_ENCODING);

                int eventType = parser.getEventType();
                if (eventType != XmlPullParser.START_DOCUMENT) {
                    throw new XmlPullParserException("Not at the start of document");
                }
                mRoot = Root.fromXml(parser);
                // Any content after the root element is rejected, so a partly valid file yields
                // null rather than a partial root.
                if (parser.next() != XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Not at the end of document");
                }
            } catch (FileNotFoundException e) {
                mRoot = null;
            } catch (IOException e) {
                Log.e(LOG_TAG, "I/O error when reading: " + mName);
                mRoot = null;
            } catch (XmlPullParserException e) {
                Log.e(LOG_TAG, "XML parsing error: " +  mName);
                mRoot = null;
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, "Failed to read root: " +  mName);
                mRoot = null;
            } finally {
                // Each stream is closed on its own so the ones already opened are closed even when
                // a later wrapper constructor threw.
                closeStream(gzipInStream, mName);
                closeStream(bufferedInStream, mName);
                closeStream(rootInputStream, mName);
            }

        }

        @Override
        public void postExecute() {
            if (mCallback != null) {
                mCallback.onReadCompleted(mRoot);
            }
        }
    }

    /**
     * Writes bitmap from memory to storage. It does not compare bitmaps, if a file exists in storage, it
     * is always overwritten.
     * @Param bitmap Bitmap to be written to storage.
     */
    private static class WriteBitmapTask extends Worker.Task {

        private final Context mContext;
        private final Bitmap mBitmap;
        private final String mName;
        private boolean mWriteOk = false;

        /**
         * WriteBitmapTask constructor.
         * @param context Current context.
         * @param name Name of the file to stream to.
         * @param bitmap Bitmap to be saved in storage.
         */
        private WriteBitmapTask(Context context, String name, Bitmap bitmap) {
            super("Write bitmap - " + name);
            mContext = context;
            mName = name;
            mBitmap = bitmap;
        }

        @Override
        public void execute() {
            FileOutputStream fileOut = null;
            BufferedOutputStream bufferedOut = null;

            try {
                File bitmapFolder = mContext.getDir(DIRECTORY_BITMAP, Context.MODE_PRIVATE);
                File tmpFile = new File(bitmapFolder, mName + FILE_BITMAP_EXTENSION + TMP_EXTENSION);
                fileOut = new FileOutputStream(tmpFile);
                bufferedOut = new BufferedOutputStream(fileOut);
                // PNG is lossless, so the quality argument 100 is ignored. mWriteOk takes
                // compress's result, and a false result skips the rename.
                mWriteOk = mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOut);
            } catch (IOException e) {
                LogUtil.reportError(LOG_TAG, "Write bitmap failed!", e);
            } finally {
                // The buffered stream is closed before the file stream so its buffered bytes reach
                // the file; postExecute renames only after this close.
                closeStream(bufferedOut, mName);
                closeStream(fileOut, mName);
            }
        }

        @Override
        public void postExecute() {
            if (mWriteOk) {
                File bitmapFolder = mContext.getDir(DIRECTORY_BITMAP, Context.MODE_PRIVATE);
                File bitmapFile = new File(bitmapFolder, mName + FILE_BITMAP_EXTENSION);
                File tmpFile = new File(bitmapFolder, mName + FILE_BITMAP_EXTENSION + TMP_EXTENSION);
                if (!tmpFile.renameTo(bitmapFile)) {
                    LogUtil.reportError(LOG_TAG, "Failed to rename file during write bitmap!");
                }
            }
        }
    }

    /**
     * Task for asynchronous write operations.
     */
    private static class WriteRootTask extends Worker.Task {

        private final Root mRoot;
        private final Context mContext;
        private ArrayList<OnWriteCompletedCallback> mCallbacks = null;
        private boolean mWriteOk = false;

        /**
         * WriteRootTask constructor.
         * @param context Current context.
         * @param root Root to be saved in storage.
         * @param callback Callback to be notified after write done/overwritten.
         */
        private WriteRootTask(Context context, Root root, OnWriteCompletedCallback callback) {
            super("Write root - " + root.getName());
            mContext = context;
            mRoot = root;
            if (callback != null) {
                if (mCallbacks == null) {
                    mCallbacks = new ArrayList<OnWriteCompletedCallback>();
                }
                mCallbacks.add(callback);
            }
        }

        /**
         * Two write tasks for the same root name override each other, whatever their content; only
         * the root name is compared.
         */
        @Override
        public boolean overrides(Worker.Task another) {
            boolean override = false;
            if (another instanceof WriteRootTask) {
                WriteRootTask otherWriteRoot = (WriteRootTask) another;
                Root otherRoot = otherWriteRoot.mRoot;
                if (mRoot.getName().equals(otherRoot.getName())) {
                    override = true;
                }
            }
            return override;
        }

        @Override
        public void override(Worker.Task another) {
            /* When overriding tasks all callbacks should be collected in
             * a single task.
             */
            if (another instanceof WriteRootTask) {
                // This list exists whenever the other task has callbacks, because only
                // write(Context, Root, OnWriteCompletedCallback) creates tasks with callbacks and
                // it registers them.
                ArrayList<WriteRootTask> callbackTasks = sWriteCallbackTasks.get(mRoot.getName());

                WriteRootTask writeTask = (WriteRootTask) another;

                if (writeTask.mCallbacks != null) {
                    if (mCallbacks == null) {
                        mCallbacks = new ArrayList<OnWriteCompletedCallback>();
                    }
                    mCallbacks.addAll(writeTask.mCallbacks);
                    // Callbacks move to this task so none are lost with the overridden task.
                    // Clearing them keeps the index rule that listed tasks have callbacks.
                    writeTask.mCallbacks = null;

                    callbackTasks.remove(writeTask);
                    if (!callbackTasks.contains(this)) {
                        // The index now points at the surviving task, so removeCallback still
                        // reaches the moved callbacks.
                        callbackTasks.add(this);
                    }
                }
            }
        }

        @Override
        public void execute() {
            FileOutputStream fileOut = null;
            BufferedOutputStream bufferedOut = null;
            GZIPOutputStream gzipOut = null;

            XmlSerializer serializer = Xml.newSerializer();
            try{
                // Output goes to the temporary name; postExecute renames it over the final .xml.gz
                // file only when mWriteOk is set.
                fileOut = mContext.openFileOutput(mRoot.getName() + TMP_EXTENSION, Context.MODE_PRIVATE);
                bufferedOut = new BufferedOutputStream(fileOut);
                gzipOut = new GZIPOutputStream(bufferedOut);
                serializer.setOutput(gzipOut, CHARACTER_ENCODING);
                serializer.startDocument(CHARACTER_ENCODING, true);

                mRoot.toXml(serializer);

                serializer.endDocument();

                // finish writes the gzip trailer and flush pushes the buffered bytes down to
                // fileOut; both must come before fsync or the synced file would be truncated.
                gzipOut.finish();
                gzipOut.flush();
                fsync(fileOut);
                // Set only after every step above completes without an IOException; the result of
                // fsync does not affect it.
                mWriteOk = true;
            } catch (IOException e) {
                LogUtil.reportError(LOG_TAG, "Write root failed", e);
            } finally {
                String rootName = mRoot.getName();
                closeStream(gzipOut, rootName);
                closeStream(bufferedOut, rootName);
                closeStream(fileOut, rootName);
            }
        }

        @Override
        public void postExecute() {
            if (mWriteOk) {
                File file = mContext.getFileStreamPath(mRoot.getName() + FILE_EXTENSION);
                File tmpFile = mContext.getFileStreamPath(mRoot.getName() + TMP_EXTENSION);
                // renameTo replaces the old file in one step, so readers see either the old or the
                // new content.
                if (!tmpFile.renameTo(file)) {
                    LogUtil.reportError(LOG_TAG, "Rename file during write root failed");
                }
            }

            // Clean up callback tasks.
            ArrayList<WriteRootTask> callbackTasks = sWriteCallbackTasks.get(mRoot.getName());
            if (callbackTasks != null) {
                callbackTasks.remove(this);
                if (callbackTasks.isEmpty()) {
                    sWriteCallbackTasks.remove(mRoot.getName());
                }
            }

            if (mCallbacks != null) {
                for (OnWriteCompletedCallback callback : mCallbacks) {
                    // Callbacks run even when the write failed; they receive the root that was
                    // meant to be written.
                    callback.onWriteCompleted(mRoot);
                }
            }
        }
    }

    /**
     * Close failures are reported but not thrown, so a finally block can close every stream in
     * turn.
     */
    private static void closeStream(Closeable stream, String dataIdentifier) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            LogUtil.reportError(LOG_TAG, "Failed to close stream " + dataIdentifier);
        }
    }
}
