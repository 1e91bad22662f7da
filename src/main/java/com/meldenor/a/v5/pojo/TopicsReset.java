/*
 * Loads all topics through the helper and, one at a time, reloads each, clears its
 * declined-refresh flag and saves it back.
 */
package com.meldenor.a.v5.pojo;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.List;

public class TopicsReset implements Runnable {

    DatabaseHelper helper;

    final String TAG = "TopicsReset";

    public TopicsReset(DatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {

        List<Topic> topics = Topic.getAllTopics(helper);

        // A null list leaves every topic untouched.
        if(topics != null) {
            for(Topic topic: topics) {
                resetTopic(topic);
            }
        }

    }

    /**
     * A SQLException is logged and only skips this topic, so the loop moves on to the next one.
     */
    private void resetTopic(Topic topic) {

        // refresh to get latest values of the topic,
        // then save with the declined-refresh flag cleared
        try {
            topic.refresh();
            topic.setUser_declined_refresh(false);
            topic.save();
        } catch (SQLException e) {
            MeldenorLog.Log("e", TAG, "checkTopic", null, e);
        }

    }
}
