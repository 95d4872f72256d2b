package com.sonyericsson.home.statistics;

import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;
import com.sonyericsson.storage.NodeManager;

/**
 * This wrapper holds an ActivityInfo together with statistics about that activity.
 */
public class ActivityStats {

    private int mStartCount;
    private long mInstallTime;
    private ActivityInfo mInfo;

    public ActivityStats(final ActivityInfo info) {
        mInfo = info;
    }

    public void registerStart() {
        mStartCount++;
    }

    public void registerInstall(final long time) {
        mInstallTime = time;
    }

    /**
     * @return The number of times that the application that this object represents has been
     *         started.
     */
    public int getStartCount() {
        return mStartCount;
    }

    /**
     * @return Timestamp of when the application that this object represents was installed in
     *         unix time (UTC, milliseconds). 0 if unknown.
     */
    public long getInstallTime() {
        return mInstallTime;
    }

    /**
     * @return The {@link ActivityInfo} object describing the application that this object
     *         represents.
     */
    public ActivityInfo getInfo() {
        return mInfo;
    }

    public static class ActivityStatsFactory extends NodeFactory {

        private static final String KEY_INSTALL_TIME = "install_time";
        private static final String KEY_START_COUNT = "start_count";

        private static final String KEY_START_COUNT_APPTRAY = "start_count_apptray";
        private static final String KEY_START_COUNT_DESKTOP = "start_count_desktop";
        private static final String KEY_START_COUNT_FOLDER = "start_count_folder";
        private static final String KEY_START_COUNT_FIXED_ITEM = "start_count_fixed_item";

        @Override
        public Object fromNode(final Node node) {
            Object object = NodeManager.fromNode(ActivityInfo.class,
                    node.getFirstChild(ActivityInfo.class));
            ActivityStats stats = new ActivityStats((ActivityInfo) object);
            stats.mInstallTime = node.getLong(KEY_INSTALL_TIME, 0);

            int startCount = node.getInt(KEY_START_COUNT, -1);
            if (startCount == -1) {
                startCount = node.getInt(KEY_START_COUNT_APPTRAY, 0); // App drawer
                startCount += node.getInt(KEY_START_COUNT_DESKTOP, 0); // Desktop
                startCount += node.getInt(KEY_START_COUNT_FIXED_ITEM, 0); // Docks & widgets
                startCount += node.getInt(KEY_START_COUNT_FOLDER, 0); // Folders
            }
            stats.mStartCount = startCount;

            return stats;
        }

        @Override
        public Node toNode(final Object object) {
            ActivityStats stats = (ActivityStats) object;
            Node node = new Node();
            node.put(KEY_INSTALL_TIME, stats.mInstallTime);
            node.put(KEY_START_COUNT, stats.mStartCount);
            node.addChild(ActivityInfo.class, NodeManager.toNode(stats.mInfo));
            return node;
        }
    }
}
