/*
 * Syncs ribbons, their topic links and missions from one ribbons API response into the local
 * database, then fetches topic content that is not yet ready. run calls RB0001 through ApiTask
 * and, unless embedded contents are being built, saves missions and loads the topics they need. It
 * then stores the advertised topic count and rewrites the ribbontopic table: every row is flagged
 * for removal, the flag is cleared for each link still in the response, and the rest are deleted.
 * Content downloads go through TopicsLoader instances from getTopicsLoader. If a ResultReceiver is
 * set first, it is told as each stage completes.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.RB0001;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class RibbonsLoader {

    ArrayList<Topic> topics;
    MyApp myapp;

    protected Context _context;
    protected DatabaseHelper helper;
    private Handler handler;
    /**
     * Optional stage listener; while null, run sends no notifications.
     */
    ResultReceiver receiver;

    final public static String TAG = "RibbonsLoader";


    public RibbonsLoader(Context context, DatabaseHelper helper, MyApp myapp)
    {
        this.myapp = myapp;
        _context = context;
        this.helper = helper;
    }

    /**
     * Returns false without changing anything when there is no connection or the API call fails,
     * and false on a database error. Otherwise returns true once the ribbon sync and the follow-up
     * topic loads finish. Synchronized, so overlapping calls on one instance run one after
     * another.
     */
    synchronized public Boolean run() {

        if(!myapp.internetConnection()) {
            return false;
        }

        RB0001 api = new RB0001(myapp, Config.apiUrl, _context);
        ApiTask apit = new ApiTask(api);
        APIResult result = apit.call();
        if (result == null || !result.isSuccess()) {
            return false;
        }

        JsonNode jsonNode = result.getJson();

        /*
            update missions and load the topics they need
        */
        if (!Config.creatingEmbeddedContents) {

            // Missions are saved before getTopicIdsToLoad is queried, so the query sees the
            // missions and topic mission ids just written.
            JsonNode missionsNode = jsonNode.get("missions");
            if (missionsNode != null) {
                updateMissions(missionsNode);
            }

            // A null list is treated like an empty one: no loader runs and no mission-topics
            // notification is sent.
            ArrayList<String> topicIdsToLoad = Mission.getTopicIdsToLoad(helper, 999);

            topics = new ArrayList<Topic>();
            Topic t;
            if (topicIdsToLoad!=null) {
                for (String topicId : topicIdsToLoad) {
                    t = Topic.getOrCreateById(helper, topicId, true);
                    t.checkIfInDate(helper, _context, false);
                    topics.add(t);
                }
            }

            if ( topics.size() > 0 ) {
                //execute the topics loader
                TopicsLoader tl = getTopicsLoader(topics);
                // Blocks until every listed topic is fetched, in batches of up to five, before the
                // ribbon sync begins.
                tl.run();
                if (receiver!=null) {
                    receiver.send(Constants.serviceResultMissionTopicsLoaded, Bundle.EMPTY);
                }
            }
        } //if (!Config.creatingEmbeddedContents)



        /*
            store the total number of topics
        */
        try {
            String log_name = "totalTopics";

            // A missing number_of_topics field makes get return null, and the resulting exception
            // lands in the catch below. The count is then not stored and the run goes on.
            int number_of_topics = jsonNode.get("number_of_topics").getIntValue();
            MyApp.sharedPreferenceManager.putSharedPreferencesInt("login", log_name,
                number_of_topics);

            if (receiver!=null) {
                receiver.send(Constants.serviceResultAvailableTopicsUpdated, Bundle.EMPTY);
            }

        } catch(Exception e) {
            MeldenorLog.Log("e", TAG, "run: getting number_of_topics", _context, e);
        }


        /*
            make ribbon_topics flagged to remove, for now...
        */

        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // Mark phase: links found in the response clear this flag below, and whatever is still
            // flagged at the end is deleted. If this update fails, run returns false with nothing
            // else changed.
            final String sql = "update ribbontopic set removing = 1";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            MeldenorLog.Log("e", TAG, "run initial db update", _context, e);
            return false;
        }

        try {
            Dao<Ribbon, String> ribbonDao = helper.getRibbonDao();
            Dao<RibbonTopic, String> ribbonTopicDao = helper.getRibbonTopicDao();

            Iterator<JsonNode> iter = jsonNode.get("ribbons").getElements();

            //ribbon loop.  only the first ribbon is processed.

            Boolean first_ribbon = true;
            // ribbonCount is raised before the first-ribbon check, so it reaches 2 when a second
            // ribbon exists. Only its zero check after the loop uses it.
            int ribbonCount = 0;
            int ribbonTopicCount;
            while(iter!=null && iter.hasNext())
            {
                ribbonCount++;
                if (!first_ribbon) {
                    break;
                }
                first_ribbon = false;

                JsonNode rib = iter.next();

                String ribbonIdFromJson = rib.get("id").getTextValue();
                boolean ribbonDeleted = rib.get("deleted").getBooleanValue();

                Ribbon ribbon = ribbonDao.queryForId(ribbonIdFromJson);
                // A deleted ribbon unknown locally is skipped with its topics. A known one is
                // deleted, but its topic entries are still walked below.
                if (ribbonDeleted) {
                    if (ribbon==null) {
                        continue;
                    }
                    ribbon.delete();
                } else {
                    if (ribbon==null) {
                        ribbon = new Ribbon(ribbonIdFromJson);
                        ribbon.setDao(ribbonDao);
                    }
                    ribbon.setName(rib.get("name").getTextValue());
                    ribbon.setPosition(rib.get("position").getIntValue());
                    ribbon.save();
                }


                //topic loop for this ribbon
                ribbonTopicCount = 0;
                Iterator<JsonNode> topics_iter = rib.get("topics").getElements();

                QueryBuilder<RibbonTopic,String> query_ribbon_topic = ribbonTopicDao.queryBuilder();

                while (topics_iter!=null && topics_iter.hasNext()) {
                    ribbonTopicCount++;
                    JsonNode tnode = topics_iter.next();

                    String topicIdFromJson = tnode.get("id").getTextValue();
                    Topic topic = Topic.getOrCreateById(helper, topicIdFromJson, false);
                    topic.save();

                    boolean topicDeleted = tnode.get("deleted").getBooleanValue();

                    RibbonTopic ribbonTopic;
                    // Finds the existing link for this ribbon and topic pair, using the one
                    // builder made for this ribbon.
                    query_ribbon_topic.where().eq("ribbon_id",ribbon.getId())
                            .and().eq("topic_id", topic.getId());

                    ribbonTopic = ribbonTopicDao.queryForFirst(query_ribbon_topic.prepare());
                    // A deleted topic keeps or regains the removal flag, so the sweep at the end
                    // deletes its link. No link is created for it.
                    if (topicDeleted) {
                        if (ribbonTopic!=null) {
                            ribbonTopic.setRemoving(true);
                            ribbonTopic.save();
                        }
                        continue;
                    }

                    boolean updated = false;
                    if (ribbonTopic==null) {
                        // Link ids join both ids with an underscore, e.g. ribbon r1 and topic t7
                        // give r1_t7.
                        ribbonTopic = new RibbonTopic(ribbon.getId()+"_"+topic.getId());
                        ribbonTopic.setDao(ribbonTopicDao);
                        ribbonTopic.setRibbon(ribbon);
                        ribbonTopic.setTopic(topic);
                        updated = true;
                    }

                    // updated collects every reason to write: a new link, a changed position, or
                    // the flag left by the mark phase. An otherwise unchanged link is still saved
                    // so its flag is cleared; without that save it would be deleted at the end.
                    if (ribbonTopic.getPosition()!=tnode.get("position").getIntValue()) {
                        updated = true;
                        ribbonTopic.setPosition(tnode.get("position").getIntValue());
                    }
                    if (ribbonTopic.getRemoving()) {
                        updated = true;
                        ribbonTopic.setRemoving(false);
                    }

                    if (updated) {
                        ribbonTopic.save();
                    }
                } //topics_iter!=null && topics_iter.hasNext()

                if (ribbonTopicCount==0) {
                    MeldenorLog.Log("e", TAG, "no ribbon topics", _context,
                            "ribbonTopicCount:" + ribbonTopicCount);
                }

            } //while iter ribbons

            if (ribbonCount==0) {
                MeldenorLog.Log("e", TAG, "no ribbons", _context, "ribbonCount:" + ribbonCount);
            }


            /* deal with the topics of any ribbontopics not flagged for removal */

            Iterator<RibbonTopic> ribbonTopics;
            // Reads every link and skips the still-flagged ones. Each other link whose topic is
            // not priority-ready gets its own one-topic loader run.
            QueryBuilder<RibbonTopic,String> query_all_ribbon_topics = ribbonTopicDao.queryBuilder();

            ribbonTopics = ribbonTopicDao.query(query_all_ribbon_topics.prepare()).iterator();

            RibbonTopic ribbonTopic;
            Topic topic;
            while(ribbonTopics.hasNext()) {
                ribbonTopic = ribbonTopics.next();
                topic = ribbonTopic.getTopic();

                /*
                if the topic is currently flagged to be removed then also there is no need to fetch stuff for it.
                if the topic is not ready i.e. all of its priority elements are downloaded, then init a load for it
                */
                if (ribbonTopic.getRemoving()) {
                    continue;
                }
                if (!topic.isPriorityReady()) {

                    topics = new ArrayList<Topic>();
                    topics.add(topic);

                    //execute the topics loader
                    TopicsLoader tl = getTopicsLoader(topics);
                    tl.run();
                }
            }

            /* now remove ribbontopics flagged to be removed and not already removed */
            final String sql = "delete from ribbontopic where removing = 1";
            // Sweep phase: removes links flagged at the start and never refreshed, including those
            // of ribbons absent from the response or after the first.
            db.execSQL(sql);

        } catch (SQLException c) {
            MeldenorLog.Log(c);
            return false;
        }

        if (receiver!=null) {
            receiver.send(Constants.serviceResultRibbonsLoaded, Bundle.EMPTY);
        }

        return true;
    }

    /**
     * Protected factory, so a subclass can supply a different loader for both load paths in run.
     */
    protected TopicsLoader getTopicsLoader(ArrayList<Topic> topics) {
        return new TopicsLoader(topics, _context, helper, myapp);
    }

    /**
     * Saves each mission from its JSON and points every topic listed under it at that mission,
     * then fetches all seen missions with one MissionLoader. A failed topic save is logged and the
     * loop goes on. An empty or missing missions array runs no loader and sends no notification.
     */
    private void updateMissions(JsonNode missionsNode) {

        ArrayList<String> missionIds = new ArrayList<String>();

        Iterator<JsonNode> iter;

        if (missionsNode!=null) {
            iter = missionsNode.getElements();
            while(iter!=null && iter.hasNext())
            {
                JsonNode missionNode = iter.next();
                String missionId = missionNode.get("id").getTextValue();
                missionIds.add(missionId);

                Mission mission = Mission.getOrCreateById(helper, missionId, false);
                mission.updateFromJson(missionNode, helper);

                JsonNode topicsNode = missionNode.get("topics");
                if (topicsNode!=null) {

                    Iterator<JsonNode> topicsIter = topicsNode.getElements();
                    while(topicsIter!=null && topicsIter.hasNext())
                    {
                        JsonNode topicNode = topicsIter.next();

                        String topicId = topicNode.get("id").getTextValue();
                        Topic topic = Topic.getOrCreateById(helper, topicId, false);
                        topic.setMissionId(mission.getId());
                        try {
                            topic.save();
                        } catch (SQLException e) {
                            MeldenorLog.Log("e", TAG, "updateMissions", null, e);
                        }
                    }
                }

            }
        }

        if ( missionIds.size() > 0 ) {

            MissionLoader ml = new MissionLoader(missionIds, myapp, _context, helper);

            ml.run();

            if (receiver!=null) {
                receiver.send(Constants.serviceResultMissionsLoaded, Bundle.EMPTY);
            }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    public ResultReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(ResultReceiver receiver) {
        this.receiver = receiver;
    }
}
