/*
 * Downloads full content for a list of topics from the TP0001 API in batches of up to five,
 * storing topic fields, next-topic links, cached files and questions. run slices the list with
 * getTopicSet and builds a fresh API per batch. It passes each batch to processTopicSet, which
 * calls processNextTopics and then processTopics. Last-modified values stored from one response
 * are read into the API built for the next batch. Progress and a final done or failed message go
 * to an optional Handler. The transaction flag, handler and view must be set before run to take
 * effect.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.API;
import com.meldenor.a.v5.api.TP0001;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.layoutUtils.Refreshable;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

public class TopicsLoader implements Runnable {

    private final static String TAG = "TopicsLoader";

    /**
     * Outcome of the last run; true only when every batch succeeded.
     */
    private boolean success = false;
    /**
     * When true, run wraps all batches in one SQLite transaction on the helper's writable
     * database, committed only on success.
     */
    private boolean transaction = false;
    private Handler handler;
    /**
     * Optional JSON posted with the first request only.
     */
    private ObjectNode submitJsonNode;
    private MyApp myapp;

    private Refreshable.refreshable viewToRefresh = null;


    protected ArrayList<Topic> _topics;
    protected Context _context;
    DatabaseHelper helper;

    /**
     * Batch size; also the divisor used to spread progress across batches.
     */
    int setSize = 5;
    int currentProgress = 0;
    int _topicsPos = 0;
    int currentSet = 0;

    /**
     * gets all topics as JSON objects
     */
    public TopicsLoader(ArrayList<Topic> topics, Context context, DatabaseHelper helper, MyApp myapp){
        _topics = topics;
        _context = context;
        this.helper = helper;
        this.myapp = myapp;
    }

    /**
     * gets all topics as JSON objects
     */
    public TopicsLoader(ArrayList<Topic> topics, ObjectNode submitJsonNode, Context context, DatabaseHelper helper, MyApp myapp){
        this(topics, context, helper, myapp);
        this.submitJsonNode = submitJsonNode;
    }


    public void setTransaction(boolean bool) {
        transaction = bool;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Sends progress 5 first and 99 last. In between, a set handler gets exactly one done or
     * failed message. With no connection it sends failed and returns, so no 99 follows.
     */
    public synchronized void run() {

        updateProgress(5);

        if(!myapp.internetConnection()) {
            if(handler != null) {
                handler.sendEmptyMessage(Constants.failed);
            }
            return;
        }

        boolean ok = true; // ok = false means break
        // The posted data is also a reason to call the API: with an empty topic list and a submit
        // node, one request still goes out carrying only the data.
        String data = (submitJsonNode == null ? "" : submitJsonNode.toString());

        SQLiteDatabase db = null;
        try {
            if(transaction) {
                db = helper.getWritableDatabase();
                db.beginTransaction();
            }

            getAPI();

            // Counters are reset so a second run on the same instance starts from the first topic.
            _topicsPos = 0; // the current record
            currentSet = 0; // the current batch of topics being processed
            // Loops until a batch fails or the topics run out. Example: 12 topics give batches at
            // positions 0, 5 and 10 with sizes 5, 5 and 2, then an empty batch ends the loop.
            while(ok) {
                ArrayList<Topic> topicSet = getTopicSet(_topicsPos);
                if(topicSet.size() == 0 && data.length() == 0) {
                    break; // done - break out of loop
                }

                _topicsPos += topicSet.size(); // get the current record

                TP0001 api = getAPI(); // a new api for each set
                api.setData(data); // set the posted JSON data
                api.setTopics(topicSet); // set the topic ids to be used

                ok = processTopicSet(topicSet, api);
                data = ""; // only the first set submits the data
                currentSet++;
            }
            // A failed batch stops the loop, so later batches are never requested and success is
            // false.
            success = ok; // set the status
            updateUIThread();

            if(transaction && db != null && success) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            MeldenorLog.Log("e", TAG, "run", _context, e);
            success = false;
        } finally {
            // Ending a transaction without setTransactionSuccessful rolls back every batch written
            // in this run.
            if(transaction && db != null) {
                db.endTransaction();
            }

            if(handler != null) {
                Message message = new Message();
                if(success) {
                    message.what = Constants.done;
                } else {
                    message.what = Constants.failed;
                }
                handler.sendMessage(message);
            }
        }

        updateProgress(99);
    }

    /**
     * get the collection of topics to be loaded at a time
     * the set could only go up to a certain number(currently set at 5) @ a time
     * if the entire result set is more than 5, then pull them down batch by batch
     */
    private ArrayList<Topic> getTopicSet(int startPos) {
        // Copies up to setSize topics from startPos. A startPos at or past the end yields an empty
        // list.
        ArrayList<Topic> result = new ArrayList<Topic>(setSize);

        int count = 0;
        while (( (startPos+count) < _topics.size()) && (count < setSize)) {
            result.add(_topics.get(startPos+count));
            count++;
        }
        return result;
    }

    /**
     * Returns false when the result is null or unsuccessful, or when any storing step throws. Data
     * stored before the failure is not undone here.
     */
    private boolean processTopicSet(ArrayList<Topic> topicSet, API api) {

        boolean ok = true;

        try {
            ApiTask apit = new ApiTask(api);
            APIResult result = apit.call();
            if (result != null && result.isSuccess()) {
                JsonNode jsonNode = result.getJson();
                updateProgress(10);

                Iterator<JsonNode> next_topics_iter;
                Iterator<JsonNode> topics_iter;

                //Populate the next topics for each topic
                next_topics_iter = jsonNode.get("next_topics").iterator();
                processNextTopics(next_topics_iter);
                updateProgress(20);

                //Get all the files
                topics_iter = jsonNode.get("topics").iterator();
                int num_of_topics = jsonNode.get("topics").size();
                processTopics(topics_iter, num_of_topics);

                int last_modifed = JsonUtils.toInt(result.getJson().get("last_modified"));
                int last_modifed_progress = JsonUtils.toInt(result.getJson().get("last_modified_progress"));


                /*
                if last_modifieds the old 0 then don't override the setting
                */
                if (last_modifed>0) {
                    // A zero leaves the stored value alone. getAPI sends these values with every
                    // later request.
                    MyApp.sharedPreferenceManager.putSharedPreferencesInt("login", "topics_last_modified",
                        JsonUtils.toInt(jsonNode.get("last_modified")));
                }
                if (last_modifed_progress>0) {
                    MyApp.sharedPreferenceManager.putSharedPreferencesInt("login", "topics_last_modified_progress",
                        JsonUtils.toInt(jsonNode.get("last_modified_progress")));
                }

            } else {
                ok = false;
            }
        } catch (Exception e) {
            ok = false;
            MeldenorLog.Log("e", TAG, "processTopicSet", _context, e);

        }
        return ok;
    }

    /**
     * Each entry names a topic and its follow-ups. The topic's next list is replaced by the topics
     * created or loaded for those ids, then saved.
     */
    private void processNextTopics(Iterator<JsonNode> next_topics_iter) throws SQLException {
        String topic_id;
        Topic topic;
        String next_topic_id;
        Topic next;
        while(next_topics_iter!=null && next_topics_iter.hasNext())
        {
            JsonNode tnode = next_topics_iter.next();
            topic_id = JsonUtils.toString(tnode.get("topic_id"));

            topic = Topic.getOrCreateById(helper, topic_id, false);
            Iterator<JsonNode> next_next_topics_iter = tnode.get("next").iterator();

            ArrayList<Topic> next_topics = new ArrayList<Topic>();
            while(next_next_topics_iter!=null && next_next_topics_iter.hasNext()) {
                JsonNode next_node = next_next_topics_iter.next();
                next_topic_id = JsonUtils.toString(next_node.get("topic_id"));

                next = Topic.getOrCreateById(helper, next_topic_id, true);
                next_topics.add(next);
            }
            topic.setNextTopics(next_topics);
            topic.save();
        }
    }


    /**
     * Saves each returned topic twice. The first save marks the summary ready and priority content
     * not ready. The second comes after the priority files and questions are stored and requests
     * priority-ready. Any exception reaches processTopicSet and fails the batch.
     */
    private void processTopics(Iterator<JsonNode> topics_iter, int num_of_topics) throws Exception {
        int pos=0;

        while(topics_iter!=null && topics_iter.hasNext())
        {
            JsonNode tnode = topics_iter.next();

            // Progress units: one per priority question and file, plus five for the final save.
            // Example: 3 questions and 2 files give 10.
            int num_of_items = tnode.get("priority").get("questions").size() +
                    tnode.get("priority").get("files").size() + 5;



            String topic_id = tnode.get("id").getTextValue();
            Topic topic = Topic.getOrCreateById(helper, topic_id, true);


            MyApp.fileSaver.saveJsonFile(topic.getFileStorageDir(), "topic.json", tnode);

            topic.setName(JsonUtils.toString(tnode.get("name")));
            topic.setDesc(JsonUtils.toString(tnode.get("desc")));
            topic.setUrlIcon(JsonUtils.toString(tnode.get("url_icon")));

            JsonNode myLessonNode = tnode.get("lesson");
            if (myLessonNode != null) {
                String myLessonText = JsonUtils.toString(myLessonNode.get("text"));
                topic.setLesson(myLessonText);
            } else {
                topic.setLesson(null);
            }

            topic.setLast_modified(JsonUtils.toInt(tnode.get("last_modified")));
            topic.setLast_refreshed(new Date());
            topic.setUser_declined_refresh(false);

    		/* Cache files
    		 * 	*/
            Callable<Boolean> icon_task = new CacheFileTask(topic.getUrlIcon(), topic.getFileStorageDir());
            icon_task.call();

            topic.setSummaryReady(true);
            topic.requestPriorityReady(false, null, 0);
            topic.setAllReady(false);
            topic.save();

            Iterator<JsonNode> questions = tnode.get("priority").get("questions").getElements();
            Iterator<JsonNode> files = tnode.get("priority").get("files").getElements();

            int num_of_done = 0;
            JsonNode file;
            while (files.hasNext()) {
                file = files.next();
                Callable<Boolean> image_task = new CacheFileTask(file.getTextValue(), topic.getFileStorageDir());
                image_task.call();
                num_of_done++;
                // Puts 20 before any topic and splits the remaining 80 equally between topics.
                // Example: 2 topics, pos 1, 10 items, 2 files done: 40 + 20 + 40*2/10 = 68.
                updateProgress((int) ((float) pos/num_of_topics * 80F) +  20 + (int) (80F/num_of_topics * num_of_done/num_of_items));
            }

            int number_of_questions_loaded = 0;
            JsonNode questionJson = null;
            Question question;

            try {

                while (questions.hasNext()) {

                    questionJson = questions.next();
                    String question_id  = questionJson.get("id").getTextValue();

                    // Questions without an id are logged and skipped without taking a number, so
                    // numbering runs on from 1 without gaps.
                    if(question_id == null || question_id.length() == 0) {
                        MeldenorLog.Log("e", TAG, "run - got bad id for question:" , _context,
                                "questionJson:" + questionJson.toString());
                        continue;
                    }

                    number_of_questions_loaded++;
                    question = Question.getOrCreateByKey(helper, question_id, false);
                    question.updateWithJson(questionJson, topic, number_of_questions_loaded, true);
                    num_of_done++;

                    updateProgress((int) ((float) pos/num_of_topics * 80F) +  20 + (int) (80F/num_of_topics * num_of_done/num_of_items));
                }

            } catch (Exception e) {
                MeldenorLog.Log("e", TAG, "run - error processing priority questions:" , _context,
                        "questionJson:" + questionJson.toString());
                // Logs the question being handled, then rethrows so the whole batch fails.
                throw e;
            }

            questions = tnode.get("questions").getElements();

            // Non-priority questions continue the numbering after the priority ones. They only
            // update questions already stored, and the first unknown id ends the loop.
            int current_number = number_of_questions_loaded;

            try {

                while (questions.hasNext()) {
                    current_number++;
                    questionJson = questions.next();
                    String question_id  = questionJson.get("id").getTextValue();
                    question = Question.getByKey(helper, question_id);

                    if(question == null) {
                        break;
                    }

                    question.updateWithJson(questionJson, topic, current_number, true);
                    number_of_questions_loaded++;
                }

            } catch (Exception e) {
                MeldenorLog.Log("e", TAG, "run - error processing questions:" , _context,
                        "questionJson:" + questionJson.toString());
                throw e;
            }

            // Counts every question in both arrays, including any skipped or not stored above.
            topic.setNumberOfQuestions(tnode.get("priority").get("questions").size() + tnode.get("questions").size());
            topic.setAuthorMessage(JsonUtils.toString(tnode.get("author_message")));
            topic.setAuthorLink(JsonUtils.toString(tnode.get("author_link")));

            topic.setAd(JsonUtils.toBoolean(tnode.get("ad")));

            topic.setShuffleAnswers(JsonUtils.toBoolean(tnode.get("shuffle_answers")));

            topic.requestPriorityReady(true, helper, 10);
            topic.setFilesLoaded(false);
            topic.setAllReady(false);

            topic.save();

            // Adds the five units reserved in num_of_items, so this topic's share reaches its full
            // 80/num_of_topics.
            num_of_done += 5;
            updateProgress((int) ((float) pos/num_of_topics * 80F) +  20 + (int) (80F/num_of_topics * num_of_done/num_of_items), topic.getName());

            pos++;
        }
    }


    private void updateProgress(int progress)  {
        updateProgress(progress, null);
    }
    private void updateProgress(int progress, String title)  {
        // Example: 12 topics make 3 sets; in set 1, a progress of 20 reports (100 + 20) / 3 = 40,
        // capped at 100.
        int numberOfSets = (int) Math.ceil((float) _topics.size() / setSize ) ;

        if(numberOfSets > 1) {
            int curProg = (currentSet * 100 + progress) / numberOfSets;
            currentProgress = curProg;

            if(currentProgress > 100) {
                currentProgress = 100;
            }
        } else {
            // With a single set, the title is dropped and the value only ever rises, so the bar
            // never moves back.
            title = null;
            if(progress > currentProgress) {
                currentProgress = progress;
            }
        }

        if(handler != null) {
            Message message = new Message();
            message.what = Constants.progress;

            Bundle data = new Bundle();
            data.putInt("progress", currentProgress);
            if(title != null) {
                data.putString("title", title);
            }
            message.setData(data);
            handler.sendMessage(message);
        }

    }

    private void updateUIThread() {
        if(viewToRefresh != null) {
            viewToRefresh.refresh();
        }
    }


    public boolean isSuccess() {
        return success;
    }

    /**
     * Reads both stored last-modified values on every call, so a batch's request carries what the
     * previous batch just stored.
     */
    protected TP0001 getAPI() {
        return new TP0001(myapp, Config.apiUrl, null,
                MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "topics_last_modified"),
                MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "topics_last_modified_progress"), null,
                _context);
    }

    public ArrayList<Topic> get_topics() {
        return _topics;
    }

    public void set_topics(ArrayList<Topic> _topics) {
        this._topics = _topics;
    }

    public Refreshable.refreshable getViewToRefresh() {
        return viewToRefresh;
    }

    public void setViewToRefresh(Refreshable.refreshable viewToRefresh) {
        this.viewToRefresh = viewToRefresh;
    }
}
